package org.chromium.net.apihelpers;

import androidx.media3.common.util.ListenerSet$Event;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import org.chromium.net.UrlResponseInfo;

/** Redirect handler that delegates to {@link RedirectHandlers}; as a listener event it only null-checks the listener. */
public final /* synthetic */ class RedirectHandlerOne implements ListenerSet$Event, RedirectHandler {
  public final /* synthetic */ boolean shouldFollowRedirect(UrlResponseInfo info, String newLocationUrl) {
    return RedirectHandlers.lambdaShouldFollowRedirect0(info, newLocationUrl);
  }
  /**
   * The cast throws ClassCastException for any object that is not an AnalyticsListener, and
   * getClass throws NullPointerException on null; no listener method runs.
   */
  public final /* synthetic */ void invoke(Object listener) {
    ((AnalyticsListener) listener).getClass();
  }
}
