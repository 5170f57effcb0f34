/*
 * A Runnable that holds a selector and three arguments, so one class can serve two unrelated
 * deferred calls. Selector 0 passes an AdManager, a server code and an ad folder to
 * AdManager.dispatchLocalCopyStarted. Any other selector forwards an (index, period id) pair and
 * load data to the media analytics collector's downstream-format callback.
 */
package fi.selbenix.ads;

import android.util.Pair;

import androidx.media3.exoplayer.MediaSourceList$ForwardingEventListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource$MediaPeriodId;

import java.io.File;

public final /* synthetic */ class AdManager$$ExternalSyntheticLambda10
        implements Runnable {

    public final /* synthetic */ int classId;
    public final /* synthetic */ Object arg$0;
    public final /* synthetic */ Object arg$1;
    public final /* synthetic */ Object arg$2;

    public /* synthetic */ AdManager$$ExternalSyntheticLambda10(Object obj, Object obj2, Object obj3, int i) {
        this.classId = i;
        this.arg$0 = obj;
        this.arg$1 = obj2;
        this.arg$2 = obj3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Any classId other than 0 takes the default branch. The creator must pass arguments whose
        // types match the branch chosen, or the casts throw ClassCastException when run.
        switch (this.classId) {
            case 0:
                AdManager.dispatchLocalCopyStarted((AdManager) this.arg$0, (String) this.arg$1, (File) this.arg$2);
                return;
            default:
                DefaultAnalyticsCollector eventListener = ((MediaSourceList$ForwardingEventListener) this.arg$0).this$0.eventListener;
                Pair pair = (Pair) this.arg$1;
                // pair.first is unboxed to an int, so a null first element throws
                // NullPointerException here.
                eventListener.onDownstreamFormatChanged(((Integer) pair.first).intValue(), (MediaSource$MediaPeriodId) pair.second, (MediaLoadData) this.arg$2);
                return;
        }
    }
}
