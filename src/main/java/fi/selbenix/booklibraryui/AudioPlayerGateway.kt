package fi.selbenix.booklibraryui

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** The audio player of the book library, seen from outside through its playback [state]. */
class AudioPlayerGateway {
    /** [title] is null when nothing is loaded; positions are in milliseconds. */
    data class PlaybackState(val title: String?, val isPlaying: Boolean, val positionMs: Long, val durationMs: Long) {
        companion object {
            val IDLE = PlaybackState(null, false, 0, 0)
        }
    }

    private val stateSubject = BehaviorSubject.createDefault(PlaybackState.IDLE)

    /** The current state first, then every change. */
    val state: Observable<PlaybackState> = stateSubject
}
