// Stand-in for the AppNexus (Xandr) mobile SDK, which is not served: the base of its ad views.
package com.appnexus.opensdk;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class AdView extends FrameLayout {
    private AdListener adListener;

    protected AdView(Context context) {
        super(context);
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public abstract boolean loadAd();
}
