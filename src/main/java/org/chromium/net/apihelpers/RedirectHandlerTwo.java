package org.chromium.net.apihelpers;

import androidx.media3.common.util.ListenerSet$Event;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import com.google.android.material.textfield.TextInputLayout$LengthCounter;

import org.chromium.net.UrlResponseInfo;

/** Redirect handler that delegates to {@link RedirectHandlers}; as a listener event it only null-checks the listener. */
public final /* synthetic */ class RedirectHandlerTwo implements ListenerSet$Event, TextInputLayout$LengthCounter, RedirectHandler {
  public final /* synthetic */ boolean shouldFollowRedirect(UrlResponseInfo info, String newLocationUrl) {
    return RedirectHandlers.lambdaShouldFollowRedirect1(info, newLocationUrl);
  }
  /**
   * The cast rejects any object that is not an AnalyticsListener and getClass rejects null, so a
   * bad listener fails here; nothing else is done with it.
   */
  public final /* synthetic */ void invoke(Object listener) {
    ((AnalyticsListener) listener).getClass();
  }
}
