/*
 * A Runnable that holds a selector and two arguments. Selector 0 reports a slot-ad flight as not
 * displayed through AdManager.dispatchSlotAdDidNotAppear. Any other selector writes or clears the
 * cached SDK version for the Sentry options observer.
 */
package fi.selbenix.ads;

import io.sentry.cache.CacheUtils;
import io.sentry.cache.PersistingOptionsObserver;
import io.sentry.protocol.SdkVersion;

public final /* synthetic */ class AdManager$$ExternalSyntheticLambda8 implements Runnable {
    public final /* synthetic */ int classId;
    public final /* synthetic */ Object arg$0;
    public final /* synthetic */ Object arg$1;

    /**
     * The selector sits between the two arguments, the same order as the other two-argument
     * Runnable.
     */
    public /* synthetic */ AdManager$$ExternalSyntheticLambda8(Object obj, int i, Object obj2) {
        this.classId = i;
        this.arg$0 = obj;
        this.arg$1 = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            case 0:
                AdManager.dispatchSlotAdDidNotAppear((AdManager) this.arg$0, (SlotAdFlight) this.arg$1);
                return;
            default:
                PersistingOptionsObserver persistingOptionsObserver2 = (PersistingOptionsObserver) this.arg$0;
                SdkVersion sdkVersion = (SdkVersion) this.arg$1;
                // A null SdkVersion deletes sdk-version.json from .options-cache rather than
                // storing a null entry.
                if (sdkVersion == null) {
                    CacheUtils.delete(persistingOptionsObserver2.options, ".options-cache", "sdk-version.json");
                    return;
                } else {
                    persistingOptionsObserver2.store(sdkVersion, "sdk-version.json");
                    return;
                }
        }
    }
}
