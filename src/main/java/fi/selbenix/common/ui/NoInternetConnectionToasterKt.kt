/*
 * Runs an action when there is no context or a connection is available; otherwise it shows a long
 * toast with the given message and runs the alternative action.
 */
package fi.selbenix.common.ui

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import fi.selbenix.common.R
import fi.selbenix.common.networking.NetworkStateProvider

fun runIfInternet(
    context: Context?,
    @StringRes fallBackMessageId: Int = R.string.ui_richie_no_internet_connection,
    run: () -> Unit,
    runElse: () -> Unit,
) = when {
    context == null -> run()
    NetworkStateProvider.isInternetConnectionAvailable(context) -> run()
    else -> {
        Toast.makeText(
            context,
            fallBackMessageId,
            Toast.LENGTH_LONG,
        ).show()
        runElse()
    }
}
