/*
 * Restarts the UI at LaunchActivity in a fresh task, either unconditionally or when an activity is
 * recreated or the app state isn't Ok.
 */
package fi.selbenix.maggio.library

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import fi.selbenix.maggio.library.ui.LaunchActivity

fun startLaunchActivity(context: Context) {
    val intent = Intent(context, LaunchActivity::class.java)
    intent.setFlags(
        intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
    )
    context.startActivity(intent)
}

fun startLaunchActivityIfNeeded(activity: Activity, savedInstanceState: Bundle?) {
    // A non-null bundle means the system recreated this activity, so it finishes after starting
    // the launch screen.
    if (savedInstanceState != null || Provider.static.standaloneState.state.value != AppState.Ok) {
        startLaunchActivity(activity)
        activity.finish()
    }
}
