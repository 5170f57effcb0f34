/*
 * Turns local "close_edition" broadcasts into CloseEdition events on the events stream.
 * Registration happens in the constructor, so it listens from creation until onDestroy, which
 * completes the stream and then unregisters.
 */
package fi.selbenix.editions.reader

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.UUID

internal class ExternalEventReceiver(context: Context) {
    /**
     * A PublishSubject does not replay, so subscribers see only events sent after they subscribe.
     */
    private val eventPublisher = PublishSubject.create<ExternalEvent>()
    val events: Observable<ExternalEvent> = eventPublisher

    private val localBroadcastManager = LocalBroadcastManager.getInstance(context)
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent ?: return
            when(intent.action) {
                "close_edition" -> {
                    // A missing extra gives null rather than an empty set, so consumers must treat
                    // null separately from an empty set.
                    val uuids = intent.getStringArrayExtra("uuids_to_close")?.map {
                        UUID.fromString(it)
                    }?.toSet()
                    eventPublisher.onNext(ExternalEvent.CloseEdition(uuids))
                }
            }
        }
    }

    init {
        localBroadcastManager.registerReceiver(broadcastReceiver, IntentFilter("close_edition"))
    }
    fun onDestroy() {
        // The stream is completed first, so subscribers get onComplete even though no further
        // broadcasts will arrive.
        eventPublisher.onComplete()
        localBroadcastManager.unregisterReceiver(broadcastReceiver)
    }
}
