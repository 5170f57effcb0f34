/*
 * Sends an in-process local broadcast asking editions to close, using the same action and extra
 * name that ExternalEventReceiver listens for.
 */
package fi.selbenix.editions.internal.util

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.UUID

internal class EditionExternalEventBroadcaster(context: Context) {

    private val localBroadcastManager = LocalBroadcastManager.getInstance(context)

    fun sendCloseEdition(uuids: Set<UUID>) {
        val intent = Intent("close_edition")
        // An empty set attaches no extra, which the receiver turns into a null uuid set.
        if (uuids.isNotEmpty()) {
            intent.putExtra("uuids_to_close", Array(uuids.size) {
                uuids.elementAt(it).toString()
            })
        }
        localBroadcastManager.sendBroadcast(intent)
    }
}
