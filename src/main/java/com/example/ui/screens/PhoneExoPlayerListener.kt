/*
 * Player listener for the phone ExoPlayer. It mirrors play state into Compose and reports
 * readiness and buffering. It seeks once to a saved start position, shows controls with the final
 * position when playback ends, and passes the code name of any playback error to
 * onFallbackToEmbed.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class PhoneExoPlayerListener(
    private val onReady: () -> Unit,
    private val isPlaying: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer,
    private val onBuffering: (Boolean) -> Unit,
    private val initialPositionMs: Long,
    private val onProgressChanged: (Long, Long) -> Unit,
    private val didSeekInitial: MutableState<Boolean>,
    private val showControls: MutableState<Boolean>,
    private val onFallbackToEmbed: (String) -> Unit,
) : Player.Listener {

    override fun onIsPlayingChanged(isPlayingNow: Boolean) {
        isPlaying.value = isPlayingNow
        if (isPlayingNow) onReady()
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_READY -> {
                // The seek happens once and only for starts past 5 s. For example, 60000 ms into a
                // 600000 ms item seeks, while 595000 ms falls in the last 10 s and is skipped. An
                // unknown duration, clamped to 0, still allows the seek.
                if (!didSeekInitial.value && initialPositionMs > 5000L) {
                    didSeekInitial.value = true
                    val duration = exoPlayer.duration.coerceAtLeast(0L)
                    if (duration == 0L || initialPositionMs < duration - 10000L) {
                        exoPlayer.seekTo(initialPositionMs)
                    }
                }
                onReady()
            }
            // Buffering is reported only when the player is not playing.
            Player.STATE_BUFFERING -> if (!exoPlayer.isPlaying) onBuffering(true)
            Player.STATE_ENDED -> {
                onBuffering(false)
                showControls.value = true
                onProgressChanged(exoPlayer.currentPosition.coerceAtLeast(0L), exoPlayer.duration.coerceAtLeast(0L))
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        onFallbackToEmbed(error.errorCodeName)
    }
}
