// Stand-in for the AppNexus (Xandr) mobile SDK, which is not served. There is no ad server: a
// load fills the view with an empty creative of the first allowed size (or fails when no size is
// allowed or no inventory is set), reported to the listener on the main thread.
package com.appnexus.opensdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class BannerAdView extends AdView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ArrayList<AdSize> adSizes = new ArrayList<>();
    private int memberId;
    private String inventoryCode;
    private int autoRefreshInterval = 30000;
    private boolean loadsInBackground = true;
    private int creativeWidth;
    private int creativeHeight;

    public BannerAdView(Context context) {
        super(context);
    }

    public void setInventoryCodeAndMemberID(int memberId, String inventoryCode) {
        this.memberId = memberId;
        this.inventoryCode = inventoryCode;
    }

    public void setAdSizes(ArrayList<AdSize> adSizes) {
        this.adSizes = new ArrayList<>(adSizes);
    }

    public int getAutoRefreshInterval() {
        return autoRefreshInterval;
    }

    public void setAutoRefreshInterval(int autoRefreshInterval) {
        this.autoRefreshInterval = autoRefreshInterval;
    }

    public void setLoadsInBackground(boolean loadsInBackground) {
        this.loadsInBackground = loadsInBackground;
    }

    public int getCreativeWidth() {
        return creativeWidth;
    }

    public int getCreativeHeight() {
        return creativeHeight;
    }

    @Override
    public boolean loadAd() {
        final boolean valid = inventoryCode != null && memberId > 0 && !adSizes.isEmpty();
        handler.post(() -> {
            AdListener listener = getAdListener();
            if (valid) {
                creativeWidth = adSizes.get(0).width();
                creativeHeight = adSizes.get(0).height();
                if (listener != null) listener.onAdLoaded(this);
            } else if (listener != null) {
                listener.onAdRequestFailed(this, adSizes.isEmpty() ? ResultCode.UNABLE_TO_FILL : ResultCode.INVALID_REQUEST);
            }
        });
        return valid;
    }
}
