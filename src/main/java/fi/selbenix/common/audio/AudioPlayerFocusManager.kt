/*
 * Requests media audio focus and passes focus changes and, below Android S, phone call state
 * changes to one Listener as lose and gain callbacks. requestAudioFocus builds a fresh request,
 * stores it, and only on a grant starts call-state listening and calls onDidGetFocus.
 * abandonAudioFocus stops call-state listening and gives up the stored request. The stored request
 * is the only state the two methods share. Calling abandon before any request only stops
 * call-state listening.
 */
package fi.selbenix.common.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

public class AudioPlayerFocusManager(context: Context, private val listener: Listener) {

    public interface Listener {
        public fun onDidGetFocus()
        public fun onDidLoseFocus(reason: LossReason)
        public fun onDidGainFocus(focusGranted: Boolean)
    }

    public enum class LossReason {
        PHONE_RING, PHONE_OFFHOOK, FOCUS, FOCUS_TRANSIENT,
    }

    private val audioManager: AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val telephonyManager: TelephonyManager =
        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    private var audioFocusRequest: AudioFocusRequest? = null

    /**
     * A system gain reports focusGranted true, while a call going idle reports false, so the
     * listener can tell which source restored playback; other codes are ignored.
     */
    private val audioFocusChangeListener =
        AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> listener.onDidGainFocus(true)
                AudioManager.AUDIOFOCUS_LOSS -> listener.onDidLoseFocus(LossReason.FOCUS)
                // Both transient kinds map to FOCUS_TRANSIENT; with setWillPauseWhenDucked(true)
                // the app is told about ducking instead of being lowered in volume by the system.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, ->
                    listener.onDidLoseFocus(LossReason.FOCUS_TRANSIENT)

                // silence lint
                else -> {}
            }
        }

    /**
     * This listener is registered only below Android S. Ringing and off-hook report a loss, and
     * idle reports a gain.
     */
    @Suppress("DEPRECATION")
    private val phoneStateListener: PhoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            when (state) {
                TelephonyManager.CALL_STATE_RINGING ->
                    listener.onDidLoseFocus(LossReason.PHONE_RING)
                TelephonyManager.CALL_STATE_OFFHOOK ->
                    listener.onDidLoseFocus(LossReason.PHONE_OFFHOOK)
                TelephonyManager.CALL_STATE_IDLE -> listener.onDidGainFocus(false)
            }
        }
    }

    @Suppress("DEPRECATION")
    public fun abandonAudioFocus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        }

        // Does nothing if requestAudioFocus was never called; the stored request is kept, so a
        // second abandon passes the same request again.
        audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
    }

    @Suppress("DEPRECATION")
    public fun requestAudioFocus(): Boolean {
        val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).run {
            val audioAttributes = AudioAttributes.Builder().apply {
                setUsage(AudioAttributes.USAGE_MEDIA)
                setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            }.build()

            setAudioAttributes(audioAttributes)
            setWillPauseWhenDucked(true)
            setOnAudioFocusChangeListener(audioFocusChangeListener)

            build()
        }

        // Stored before the result is known, so a denied request can still be abandoned.
        audioFocusRequest = focusRequest

        val didGainFocus = audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (didGainFocus) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            }

            // A denial triggers no callback; the caller sees it only through the return value.
            listener.onDidGetFocus()
        }

        return didGainFocus
    }
}
