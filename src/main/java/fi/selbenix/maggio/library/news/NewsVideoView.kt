/*
 * A FrameLayout that plays one news video inline, muted at first, and swaps to fallback still
 * images when playback fails. Scroll changes, window attach and detach, the host lifecycle's start
 * and resume, app foreground and container appear all route through forwardVisibilityState, which
 * plays or pauses from on-screen visibility. App background, container disappear and the host's
 * pause and stop call pause directly. Autoplay is skipped when system animations are off or touch
 * exploration is on, and a centred play button is offered instead. Unmuting needs audio focus, and
 * losing focus mutes again. Callers load with loadVideo, reset with recycle for reuse, and call
 * release when the view is dropped.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.audio.AudioPlayerFocusManager
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.n3k.DisplayItem
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.BlurHashDecoder
import io.reactivex.Single

import java.net.URL

/**
 * The view registers itself as scroll, player and audio-focus listener; of the Player.Listener
 * overrides below, only onPlayerError acts.
 */
class NewsVideoView(context: Context) : FrameLayout(context), ViewTreeObserver.OnScrollChangedListener, Player.Listener, ContainerVisibilityAwareView, AudioPlayerFocusManager.Listener {
    private val playerView: PlayerView = PlayerView(context).apply {
        // With auto-show off, the controller, and so the volume button placed inside it, does not
        // pop up by itself when playback changes state.
        controllerAutoShow = false
    }
    /**
     * One player lives for the whole view and is reused across loadVideo and recycle calls; only
     * release frees it.
     */
    private val exoPlayer: ExoPlayer = ExoPlayer.Builder(context).build()
    private val audioFocusManager: AudioPlayerFocusManager = AudioPlayerFocusManager(context, this)
    private var loop: Boolean = false
    private val localeContext = Provider.static.localeContext
    internal val fallbackImageView: ImageView = ImageView(context).apply {
        visibility = View.GONE
        scaleType = ImageView.ScaleType.CENTER_CROP
    }
    /**
     * Shown only by forwardVisibilityState when autoplay is off; a tap plays and play() hides the
     * button again.
     */
    private val customPlayButton = ImageButton(context).apply {
        setImageDrawable(ContextCompat.getDrawable(context, android.R.drawable.ic_media_play))

        layoutParams = LayoutParams(
            Helpers.convertDpToPixels(context, 50).toInt(),
            Helpers.convertDpToPixels(context, 50).toInt()
        ).apply {
            gravity = Gravity.CENTER
        }
        setColorFilter(Color.WHITE)

        val gradientDrawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // A half-transparent grey circle keeps the white icon readable over any video frame.
            setColor(Color.argb(128, 128, 128, 128))
        }

        background = gradientDrawable
        setOnClickListener {
            play()
        }
        visibility = View.GONE
        contentDescription = localeContext.getString(R.string.ui_accessibility_news_video_play)
    }
    private val volumeButton = ImageButton(context).apply {
        setImageResource(R.drawable.video_volume_off)
        layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            // These margins are raw pixels, while the play button's size is converted from dp.
            setMargins(16, 16, 0, 0)
        }

        setColorFilter(Color.WHITE)
        background = null
    }

    /**
     * Stays null until the first loadVideo; loadFallback treats null as having no images and stays
     * in video mode.
     */
    private var fallbackImagesManager: FallbackImagesManager? = null

    private val picasso: Single<Picasso> = Provider.picasso.single.map { it.picasso }
    /**
     * Tags Picasso requests so cancel() can drop in-flight fallback loads; a new token follows
     * each cancel so later loads use a different tag.
     */
    private var cancelToken: CancelToken = CancelToken()

    /**
     * Image mode hides both the player and the play button; Video mode shows the player but leaves
     * the play button's visibility to forwardVisibilityState.
     */
    internal var mode: Mode = Mode.Video
        set(value) {
            field = value
            when (value) {
                Mode.Video -> {
                    playerView.visibility = View.VISIBLE
                    fallbackImageView.visibility = View.GONE
                }
                Mode.Image -> {
                    customPlayButton.visibility = View.GONE
                    playerView.visibility = View.GONE
                    fallbackImageView.visibility = View.VISIBLE
                }
            }
        }

    sealed interface Mode {
        data object Video : Mode
        data object Image : Mode
    }

    private val appLifecycle = ApplicationLifecycle(object : ApplicationLifecycle.Callbacks {
        override fun onAppToForeground() {
            forwardVisibilityState()
        }

        override fun onAppToBackground() {
            pause()
        }
    })
    /**
     * Starts true, so visibility rests on the on-screen rectangle alone until a container reports
     * onContainerDisappear.
     */
    private var containerIsVisible = true

    init {
        addView(playerView)
        // The volume button goes into the PlayerView's own controller layout, so it shows and
        // hides together with the playback controls.
        val controller = playerView.findViewById<FrameLayout>(androidx.media3.ui.R.id.exo_controller)
        addView(fallbackImageView)
        addView(customPlayButton)
        controller.addView(volumeButton)

        playerView.player = exoPlayer

        // Needed so onPlayerError reaches loadFallback.
        exoPlayer.addListener(this)

        volumeButton.setOnClickListener {
            // Toggle mute; unmuting requires audio focus
            if (exoPlayer.volume == 0f) {
                // If focus is refused the click does nothing and the video stays muted at volume
                // 0.
                if (audioFocusManager.requestAudioFocus()) {
                    unmute()
                }
            } else {
                mute()
            }
        }
    }

    /**
     * Shows the next unused fallback image; when none remain, it returns to video mode. A drawable
     * is shown at once; a URL switches to Image mode only when Picasso succeeds.
     */
    private fun loadFallback() {
        val fallbackImage = fallbackImagesManager?.nextImage()

        if (fallbackImage == null) {
            mode = Mode.Video
            return
        }

        when (val content = fallbackImage.content) {
            is DisplayItem.FallbackImage.ImageContent.Image -> {
                fallbackImageView.setImageDrawable(content.image)
                mode = Mode.Image
            }
            is DisplayItem.FallbackImage.ImageContent.URL -> {
                // The load runs once the Picasso instance is available from the provider.
                picasso.success { picasso ->
                    picasso.load(content.url.toString())
                        .tag(cancelToken)
                        .config(Bitmap.Config.RGB_565)
                        .into(
                            fallbackImageView,
                            object : Callback {
                                override fun onSuccess() {
                                    mode = Mode.Image
                                }
                                override fun onError(e: Exception?) {
                                    // On a failed download the blurhash, if present, is decoded at
                                    // a size taken from the view's current width and height
                                    // against 32 by 32.
                                    fallbackImage.blurhash?.let { blurhash ->
                                        val aspectFill = IntSize(width, height).aspectFill(IntSize(32, 32))
                                        val decodedImage = BlurHashDecoder.decode(
                                            blurhash,
                                            aspectFill.width,
                                            aspectFill.height,
                                        )
                                        if (decodedImage != null) {
                                            fallbackImageView.setImageBitmap(decodedImage)
                                            mode = Mode.Image
                                            return
                                        }
                                    }
                                    // Tries the next image. With three URL images that fail and
                                    // carry no blurhash, this tries images one, two and three,
                                    // then nextImage returns null and the view falls back to video
                                    // mode.
                                    loadFallback()
                                }
                            }
                        )
                }
            }
        }
    }

    private fun pause() {
        // Clearing playWhenReady pauses but keeps the prepared media and position, so a later play
        // resumes where it stopped.
        exoPlayer.playWhenReady = false
    }

    private fun play() {
        customPlayButton.visibility = View.GONE
        exoPlayer.playWhenReady = true
    }

    /**
     * Plays only when visible and autoplay is allowed. The play button is only ever shown here,
     * never hidden, so it stays up after scrolling away until play() or Image mode hides it.
     */
    private fun forwardVisibilityState() {
        if (this.isVisible() && shouldAutoplay()) {
            play()
        } else {
            pause()
        }
        if (this.isVisible() && !shouldAutoplay() && mode == Mode.Video) {
            customPlayButton.visibility = View.VISIBLE
        }
    }

    private fun mute() {
        exoPlayer.volume = 0f
        volumeButton.setImageResource(R.drawable.video_volume_off)
    }

    private fun unmute() {
        exoPlayer.volume = 1f
        volumeButton.setImageResource(R.drawable.video_volume_on)
    }

    /**
     * Blocks until Picasso is available, then cancels tagged loads and stops and empties the
     * player so no earlier video or image can land after a new load.
     */
    fun cancel() {
        cancelToken.cancel()
        picasso.blockingGet().cancelTag(cancelToken)
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
        cancelToken = CancelToken()
    }

    fun loadVideo(url: URL, loop: Boolean, fallbackImages: List<DisplayItem.FallbackImage>?) {
        this.cancel()
        this.loop = loop
        // A fresh manager restarts at the first fallback image for each video.
        this.fallbackImagesManager = FallbackImagesManager(fallbackImages)

        val mediaItem = MediaItem.fromUri(url.toString())

        exoPlayer.setMediaItem(mediaItem)
        exoPlayer.prepare()
        // REPEAT_MODE_ONE replays the single item endlessly; with OFF playback stops at the end.
        exoPlayer.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF

        // Every new video starts silent, whatever the previous one's volume was.
        mute()

        // Starts playing straight away only if the view is visible and autoplay is allowed.
        this.forwardVisibilityState()
    }

    override fun onScrollChanged() {
        forwardVisibilityState()
    }

    private fun shouldAutoplay(): Boolean {
        // Read on every call, so a settings change takes effect at the next scroll or lifecycle
        // event.
        val systemAnimationDuration = Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f)
        val accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        val touchExplorationIsEnabled = accessibilityManager.isTouchExplorationEnabled

        // For example, an animator scale of 0.5 with touch exploration off allows autoplay; a
        // scale of 0 or touch exploration on blocks it.
        return systemAnimationDuration != 0.0f && !touchExplorationIsEnabled
    }

    private fun isVisible(): Boolean {
        val globalVisibleRect = Rect()
        // Any partly visible area counts; getGlobalVisibleRect returns false only when no part of
        // the view is visible on screen.
        val globallyVisible = getGlobalVisibleRect(globalVisibleRect)
        return globallyVisible && containerIsVisible
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        appLifecycle.startListeningForApplicationLifecycleCallbacks()
        viewTreeObserver.addOnScrollChangedListener(this)
        // Adding the observer replays start and resume to it if the owner is already there;
        // without a lifecycle owner this step is skipped.
        findViewTreeLifecycleOwner()?.lifecycle?.addObserver(lifecycle)
        forwardVisibilityState()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        appLifecycle.stopListeningForApplicationLifecycleCallbacks()
        viewTreeObserver.removeOnScrollChangedListener(this)
        findViewTreeLifecycleOwner()?.lifecycle?.removeObserver(lifecycle)
        forwardVisibilityState()
    }

    /** Frees the player for good, once the view is no longer kept for reuse. */
    fun release() {
        exoPlayer.release()
    }

    /**
     * Resets the view to defaults for reuse but keeps the player; the next loadVideo sets loop,
     * fallbacks and media again.
     */
    fun recycle() {
        cancel()
        this.mode = Mode.Video
        this.containerIsVisible = true
        this.loop = false
    }

    override fun onContainerAppear() {
        containerIsVisible = true
        forwardVisibilityState()
    }

    /**
     * Pauses directly, since with containerIsVisible false forwardVisibilityState would pause
     * anyway.
     */
    override fun onContainerDisappear() {
        containerIsVisible = false
        pause()
    }

    /**
     * Ties playback to the host lifecycle; the pause and stop handlers pause without checking
     * visibility.
     */
    private val lifecycle = object: DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            forwardVisibilityState()
        }

        override fun onResume(owner: LifecycleOwner) {
            forwardVisibilityState()
        }

        override fun onPause(owner: LifecycleOwner) {
            pause()
        }

        override fun onStop(owner: LifecycleOwner) {
            pause()
        }
    }

    /**
     * Hands out fallback images in list order, once each, with no wrap-around.
     */
    inner class FallbackImagesManager(private val fallbackImages: List<DisplayItem.FallbackImage>?) {
        private var currentImageIndex: Int = 0

        private fun hasImages(): Boolean {
            // With two images, indexes 0 and 1 pass, index 2 fails; a null list acts as size 0.
            if (this.currentImageIndex >= (this.fallbackImages?.size ?: 0)) {
                return false
            }
            return true
        }

        fun nextImage(): DisplayItem.FallbackImage? {
            if (!hasImages()) {
                return null
            }
            val image = this.fallbackImages?.getOrNull(this.currentImageIndex) ?: return null
            // Advanced only after a successful fetch, so the same image is never handed out twice.
            this.currentImageIndex++
            return image
        }
    }

    /**
     * Any kind of focus loss mutes; the reason is ignored and focus is only asked for again by the
     * volume button.
     */
    override fun onDidLoseFocus(reason: AudioPlayerFocusManager.LossReason) {
        mute()
    }

    override fun onDidGainFocus(focusGranted: Boolean) {}

    override fun onDidGetFocus() {}

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {}

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}

    override fun onTracksChanged(tracks: Tracks) {}

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {}

    override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) {}

    override fun onIsLoadingChanged(isLoading: Boolean) {}

    @Deprecated("Deprecated in Java")
    override fun onLoadingChanged(isLoading: Boolean) {}

    /**
     * The end of playback takes no action here; looping comes from repeatMode set in loadVideo.
     */
    override fun onPlaybackStateChanged(@Player.State state: Int) {}

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, @Player.PlayWhenReadyChangeReason reason: Int) {}

    @Suppress("DEPRECATION")
    @Deprecated("Deprecated in Java")
    override fun onPlayerStateChanged(playWhenReady: Boolean, @Player.State playbackState: Int) {}

    override fun onPlaybackSuppressionReasonChanged(@Player.PlaybackSuppressionReason playbackSuppressionReason: Int) {}

    override fun onIsPlayingChanged(isPlaying: Boolean) {}

    override fun onRepeatModeChanged(repeatMode: Int) {}

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

    /**
     * Each playback error moves on to the next fallback image, so the video is not retried.
     */
    override fun onPlayerError(error: PlaybackException) {
        loadFallback()
    }

    override fun onPlayerErrorChanged(error: PlaybackException?) {}

    @Deprecated("Deprecated in Java")
    override fun onPositionDiscontinuity(reason: Int) {}

    override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {}

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}

    override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) {}

    override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long) {}

    override fun onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs: Long) {}

    override fun onAudioSessionIdChanged(audioSessionId: Int) {}

    override fun onAudioAttributesChanged(audioAttributes: AudioAttributes) {}

    /**
     * The volume icon is set directly in mute and unmute, so this callback has nothing to sync.
     */
    override fun onVolumeChanged(volume: Float) {}

    override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) {}

    override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) {}

    override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) {}

    override fun onVideoSizeChanged(videoSize: VideoSize) {}

    override fun onSurfaceSizeChanged(width: Int, height: Int) {}

    override fun onRenderedFirstFrame() {}

    @Suppress("DEPRECATION")
    @Deprecated("Deprecated in Java")
    override fun onCues(cues: List<Cue>) {}

    override fun onCues(cueGroup: CueGroup) {}

    override fun onMetadata(metadata: Metadata) {}

    /**
     * Individual callbacks above handle events, so the batched form is left empty.
     */
    override fun onEvents(player: Player, events: Player.Events) {}

    override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {}

    override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {}
}
