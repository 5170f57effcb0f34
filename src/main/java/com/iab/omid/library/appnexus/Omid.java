/*
 * Entry point for activating the bundled OMID library and checking which API versions it supports.
 * A caller's version is compatible when its major number matches that of the built-in
 * "1.2.5-Appnexus". Only the first compatible activation sets the shared flag and initializes four
 * library components with the application context. Later calls return true without initializing
 * again.
 */
package com.iab.omid.library.appnexus;

import android.content.Context;

import com.iab.omid.library.appnexus.b.b;
import com.iab.omid.library.appnexus.b.c;
import com.iab.omid.library.appnexus.d.e;

public final class Omid {
    /**
     * Shared state; its field a records whether activation has already run, and isActive reads it.
     */
    public static final a_2 INSTANCE = new a_2();

    public static boolean activateWithOmidApiVersion(String version, Context context) {
        a_2 omidState = INSTANCE;
        Context applicationContext = context.getApplicationContext();
        e.a((Object) version, "Version cannot be null");
        // The format needs three dot-separated digit groups and allows any suffix: "1.0.3-beta"
        // passes, while "1.0" throws IllegalArgumentException.
        if (!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+.*")) {
            throw new IllegalArgumentException("Invalid version format : ".concat(String.valueOf(version)));
        }
        e.a(applicationContext, "Application Context cannot be null");
        String str2 = "1.2.5-Appnexus";
        e.a((Object) str2, "Version cannot be null");
        if (!str2.matches("[0-9]+\\.[0-9]+\\.[0-9]+.*")) {
            throw new IllegalArgumentException("Invalid version format : ".concat(String.valueOf(str2)));
        }
        // Major is the text before the first dot: "1.2.5-Appnexus" splits to "1", giving 1.
        int libraryMajor = Integer.parseInt(str2.split("\\.", 2)[0]);
        e.a((Object) version, "Version cannot be null");
        if (!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+.*")) {
            throw new IllegalArgumentException("Invalid version format : ".concat(String.valueOf(version)));
        }
        // A caller version such as "2.0.0" gives major 2, which differs from 1, so this returns
        // false and nothing is activated.
        if (libraryMajor != Integer.parseInt(version.split("\\.", 2)[0])) {
            return false;
        }
        // The guard makes the initialization run once, and it sets the flag before the component
        // calls.
        if (!omidState.a) {
            omidState.a = true;
            com.iab.omid.library.appnexus.b.e.a().a(applicationContext);
            b.a().a(applicationContext);
            com.iab.omid.library.appnexus.d.b.a(applicationContext);
            c.a().a(applicationContext);
        }
        return true;
    }

    public static String getVersion() {
        return "1.2.5-Appnexus";
    }

    public static boolean isActive() {
        return INSTANCE.a;
    }

    /**
     * Applies the same format and major-version check as activation but changes no state.
     */
    public static boolean isCompatibleWithOmidApiVersion(String version) {
        String str = "1.2.5-Appnexus";
        e.a((Object) str, "Version cannot be null");
        if (!str.matches("[0-9]+\\.[0-9]+\\.[0-9]+.*")) {
            throw new IllegalArgumentException("Invalid version format : ".concat(String.valueOf(str)));
        }
        int libraryMajor = Integer.parseInt(str.split("\\.", 2)[0]);
        e.a((Object) version, "Version cannot be null");
        if (!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+.*")) {
            throw new IllegalArgumentException("Invalid version format : ".concat(String.valueOf(version)));
        }
        if (libraryMajor != Integer.parseInt(version.split("\\.", 2)[0])) {
            return false;
        }
        return true;
    }
}
