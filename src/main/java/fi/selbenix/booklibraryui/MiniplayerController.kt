package fi.selbenix.booklibraryui

import android.view.View
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding

/** Shows the audio player's state in a miniplayer view. */
class MiniplayerController(private val binding: BooklibraryuiMiniplayerBinding) {
    data class Config(val progressBarPosition: ProgressBarPosition) {
        enum class ProgressBarPosition { TOP, BOTTOM }
    }

    /** Puts the progress bar above or below the player's row. */
    fun applyConfiguration(config: Config) {
        val root = binding.root
        root.removeView(binding.booklibraryuiMiniplayerProgress)
        root.addView(binding.booklibraryuiMiniplayerProgress, if (config.progressBarPosition == Config.ProgressBarPosition.TOP) 0 else root.childCount)
    }

    /** Hidden while nothing is loaded; otherwise the title, the play/pause icon and the progress. */
    fun onPlaybackStateChanged(state: AudioPlayerGateway.PlaybackState) {
        binding.root.visibility = if (state.title == null) View.GONE else View.VISIBLE
        binding.booklibraryuiMiniplayerTitle.text = state.title
        binding.booklibraryuiMiniplayerPlayPause.setImageResource(
            if (state.isPlaying) R.drawable.booklibraryui_pause else R.drawable.booklibraryui_play
        )
        binding.booklibraryuiMiniplayerProgress.max = state.durationMs.coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
        binding.booklibraryuiMiniplayerProgress.progress = state.positionMs.coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
    }
}
