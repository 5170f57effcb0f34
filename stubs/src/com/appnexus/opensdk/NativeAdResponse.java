// Stand-in for the AppNexus (Xandr) mobile SDK, which is not served: a native ad (never made by
// the stand-in).
package com.appnexus.opensdk;

public interface NativeAdResponse {
}
