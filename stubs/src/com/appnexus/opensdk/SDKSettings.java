// Stand-in for the AppNexus (Xandr) mobile SDK, which is not served: global SDK settings.
package com.appnexus.opensdk;

public final class SDKSettings {
    private static volatile boolean useHttps;

    private SDKSettings() {
    }

    public static void useHttps(boolean enabled) {
        useHttps = enabled;
    }
}
