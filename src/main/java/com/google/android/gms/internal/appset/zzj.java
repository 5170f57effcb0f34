/*
 * Runnable that clears a stored app set ID once it has gone unused too long. It reads the
 * last-used timestamp from the zzl manager's preferences. If a timestamp exists and has passed, it
 * removes the ID and the timestamp with synchronous commits and logs each removal that fails under
 * the "AppSet" tag.
 */
package com.google.android.gms.internal.appset;

import android.content.Context;

import androidx.collection.ArraySetKt;

public final class zzj implements Runnable {
    /**
     * Manager whose context supplies both preference stores; set once by the constructor.
     */
    public final zzl zza;

    public zzj(zzl manager) {
        this.zza = manager;
    }

    @Override
    public final void run() {
        long expirationTime;
        zzl manager = this.zza;
        Context context = manager.zzb;
        long lastUsedTime = zzl.zzf(context).getLong("app_set_id_last_used_time", -1L);

        // -1 is the default when no timestamp is stored, so expirationTime stays -1 and run
        // returns without clearing anything.
        if (lastUsedTime != -1) {
            // The app set ID expires 390 days after it was last used.
            expirationTime = lastUsedTime + 33696000000L;
        } else {
            expirationTime = -1;
        }

        // Example: last used at 1,000,000,000,000 ms gives an expiry of 1,033,696,000,000, and the
        // ID is cleared only once the clock is strictly past that.
        if (expirationTime == -1 || System.currentTimeMillis() <= expirationTime) {
            return;
        }
        Context context2 = manager.zzb;
        // commit() writes synchronously and returns false on failure; a failed removal is only
        // logged, and the timestamp removal still runs.
        if (!zzl.zzf(context2).edit().remove("app_set_id").commit()) {
            String packageName = String.valueOf(context2.getPackageName());
            if (packageName.length() != 0) {
                ArraySetKt.e("AppSet", "Failed to clear app set ID generated for App ".concat(packageName));
            } else {
                ArraySetKt.e("AppSet", new String("Failed to clear app set ID generated for App "));
            }
        }
        if (!context2.getSharedPreferences("app_set_id_storage", 0).edit().remove("app_set_id_last_used_time").commit() ) {
            String packageName2 = String.valueOf(context2.getPackageName());
            if (packageName2.length() != 0) {
                ArraySetKt.e("AppSet", "Failed to clear app set ID last used time for App ".concat(packageName2));
            } else {
                ArraySetKt.e("AppSet", new String("Failed to clear app set ID last used time for App "));
            }
        }
    }
}
