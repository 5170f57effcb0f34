/*
 * A Runnable that holds a selector and two arguments. Selector 0 reports a slot-ad flight as
 * displayed through AdManager.dispatchSlotAdDidAppear. Any other selector writes or clears a
 * cached string value for the Sentry options observer.
 */
package fi.selbenix.ads;

import io.sentry.cache.CacheUtils;
import io.sentry.cache.PersistingOptionsObserver;

public final /* synthetic */ class AdManager$$ExternalSyntheticLambda7 implements Runnable {
    public final /* synthetic */ int classId;
    public final /* synthetic */ Object arg$0;
    public final /* synthetic */ Object arg$1;

    /**
     * The selector sits between the two arguments here, unlike the three-argument Runnables.
     */
    public /* synthetic */ AdManager$$ExternalSyntheticLambda7(Object obj, int i, Object obj2) {
        this.classId = i;
        this.arg$0 = obj;
        this.arg$1 = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            case 0:
                AdManager.dispatchSlotAdDidAppear((AdManager) this.arg$0, (SlotAdFlight) this.arg$1);
                return;
            default:
                PersistingOptionsObserver persistingOptionsObserver2 = (PersistingOptionsObserver) this.arg$0;
                String str = (String) this.arg$1;
                // A null value deletes the cached proguard-uuid.json from .options-cache instead
                // of storing an empty entry.
                if (str == null) {
                    CacheUtils.delete(persistingOptionsObserver2.options, ".options-cache", "proguard-uuid.json");
                    return;
                } else {
                    persistingOptionsObserver2.store(str, "proguard-uuid.json");
                    return;
                }
        }
    }
}
