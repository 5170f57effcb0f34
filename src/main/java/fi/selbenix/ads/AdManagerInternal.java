package fi.selbenix.ads;

import java.io.File;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What ad views and slot ads reach through AdManager.getInstance(); AdManager is the one
 * implementation, a test may inject another.
 */
public abstract class AdManagerInternal {
    public abstract RichieMraidEventProcessor getEventProcessor();

    public abstract Executor getExecutor();

    public abstract boolean copyMraid(String serverCode, File outDir);

    public abstract void addAnalyticsEvent(String name, JSONArray namePath, JSONObject parameters);

    public abstract void addErrorAnalyticsEvent(JSONArray namePath, JSONObject parameters);

    public abstract void registerAdViewWithSlotAd(AdView adView, SlotAdFlight slotAdFlight);
}
