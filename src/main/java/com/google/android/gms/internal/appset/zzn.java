/*
 * Factory that builds the app set API client. It turns its arguments into a zzd client for the
 * Google Play services API machinery.
 */
package com.google.android.gms.internal.appset;

import android.content.Context;
import android.os.Looper;

import androidx.compose.foundation.text.modifiers.LayoutUtilsKt;

import com.google.android.gms.common.api.Api$ApiOptions$NoOptions;
import com.google.android.gms.common.api.Api$Client;
import com.google.android.gms.common.api.internal.zabq;
import com.google.android.gms.common.internal.ClientSettings;

public final class zzn extends LayoutUtilsKt {
    @Override
    public final Api$Client buildClient$1(Context context, Looper looper, ClientSettings clientSettings, Object apiOptions, zabq connectedListener, zabq connectionFailedListener) {
        // Any options object other than NoOptions fails this cast with ClassCastException.
        Api$ApiOptions$NoOptions apiOptions2 = (Api$ApiOptions$NoOptions) apiOptions;
        // Context, looper, settings and both listeners pass straight to zzd along with the fixed
        // 300.
        return new zzd(context, looper, 300, clientSettings, connectedListener, connectionFailedListener);
    }
}
