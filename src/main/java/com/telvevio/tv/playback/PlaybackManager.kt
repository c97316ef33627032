/*
 * Builds one process-wide ExoPlayer with an HTTP data source and custom buffer limits, and mirrors
 * its listener callbacks into a StateFlow of PlaybackState that the UI can collect. Callers get
 * the shared instance through get, then call play or retune to load a URL, or stop to clear it.
 * currentUrl records the loaded stream, so a repeated request for the same healthy stream only
 * resumes it. Player errors become short user-facing messages, except falling behind the live
 * window, which is recovered silently. play and stop replace the whole state snapshot, while
 * listener callbacks change only their own fields.
 */
package com.telvevio.tv.playback

import android.content.Context
import android.content.ContextWrapper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import java.io.File
import kotlin.io.deleteRecursively
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.sequences.filterIsInstance
import kotlin.sequences.firstOrNull
import kotlin.sequences.generateSequence

/**
 * Single app-wide wrapper around the ExoPlayer instance and its observable [PlaybackState].
 */
class PlaybackManager(context: Context) {

    companion object {
        @Volatile
        private var instance: PlaybackManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized stops two threads from both constructing one. Only
         * the application context reaches the constructor, so the wrapper passed in is not kept.
         */
        fun get(context: ContextWrapper): PlaybackManager =
            instance ?: synchronized(this) {
                instance ?: PlaybackManager(context.applicationContext).also { instance = it }
            }
    }

    val player: ExoPlayer

    private val _state = MutableStateFlow(PlaybackState())
    val state: StateFlow<PlaybackState> = _state.asStateFlow()

    /**
     * Set by play and cleared by stop. It decides whether play may skip reloading, and it names
     * the stream in error logs.
     */
    var currentUrl: String? = null
        private set

    init {
        // Clear any leftover "timeshift" cache directory.
        File(context.cacheDir, "timeshift").deleteRecursively()

        val userAgent = "TelveVio/0.2 (Android)"

        // DefaultDataSource serves file, asset and content URIs itself and hands http(s) URIs to
        // the wrapped HTTP factory configured below.
        val dataSourceFactory = DefaultDataSource.Factory(
            context,
            DefaultHttpDataSource.Factory().apply {
                setUserAgent(userAgent)
                // Without this, DefaultHttpDataSource rejects redirects that switch between http
                // and https.
                setAllowCrossProtocolRedirects(true)
                setConnectTimeoutMs(15_000)
                setReadTimeoutMs(20_000)
            }
        )
        val mediaSourceFactory = DefaultMediaSourceFactory(
            dataSourceFactory,
            DefaultExtractorsFactory()
        )

        player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                        /* minBufferMs = */ 15_000,
                        /* maxBufferMs = */ 50_000,
                        /* bufferForPlaybackMs = */ 1_500,
                        /* bufferForPlaybackAfterRebufferMs = */ 3_000
                    )
                    .build()
            )
            .build()
            .apply {
                videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
            }

        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Both flags come from the same state value, so for example STATE_READY clears
                // both buffering and ended.
                _state.update {
                    it.copy(
                        buffering = playbackState == Player.STATE_BUFFERING,
                        ended = playbackState == Player.STATE_ENDED
                    )
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                _state.update {
                    // An error message survives a pause, but it is cleared once playback actually
                    // runs again, so a recovered stream drops its message.
                    it.copy(isPlaying = isPlaying, error = if (isPlaying) null else it.error)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Fell behind the live window: re-anchor at the default position and re-prepare.
                if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    // C.TIME_UNSET seeks to the item's default position, which is the live edge
                    // for live streams. The early return keeps this case out of the error state.
                    player.seekTo(player.currentMediaItemIndex, C.TIME_UNSET)
                    player.prepare()
                    return
                }
                android.util.Log.e("TelveVio", "Playback failed for $currentUrl", error)
                // Walks the cause chain starting at error itself and takes the first HTTP status
                // failure. For example, a wrapped 403 becomes "Stream refused by provider (HTTP
                // 403)".
                val invalidResponse = generateSequence<Throwable>(error) { it.cause }
                    .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
                    .firstOrNull()
                // If no HTTP status is found in the chain, the message falls back to grouping by
                // the player's own error code.
                val message = invalidResponse?.let {
                    when (it.responseCode) {
                        401, 403 -> "Stream refused by provider (HTTP ${it.responseCode})"
                        404 -> "Stream not found (HTTP 404)"
                        429, 458, 509 -> "Provider connection limit reached (HTTP ${it.responseCode})"
                        else -> "Stream unavailable (HTTP ${it.responseCode})"
                    }
                } ?: when (error.errorCode) {
                    PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
                    PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
                    PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ->
                        "This device can't decode this video (${error.errorCodeName})"
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                        "Can't reach the stream server"
                    PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
                    PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
                    PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED ->
                        "Unsupported stream format (${error.errorCodeName})"
                    else -> "Stream unavailable (${error.errorCodeName})"
                }
                // buffering is cleared so a spinner does not hang after a failure. isPlaying is
                // left to onIsPlayingChanged.
                _state.update { it.copy(error = message, buffering = false) }
            }
        })
    }

    /**
     * Loads and starts a stream at [startPositionMs]. With [force] the stream is reloaded even if
     * the same URL is already loaded.
     */
    fun play(startPositionMs: Long, url: String, force: Boolean) {
        // Same source already loaded → just (re)start, never remount.
        if (!force && url == currentUrl && player.playerError == null &&
            player.playbackState != Player.STATE_IDLE
        ) {
            // Resuming needs no error and a non-idle player, because an errored or stopped player
            // must be prepared again before it can play.
            player.play()
            return
        }

        currentUrl = url
        // Starts a fresh buffering snapshot before callbacks arrive, which drops any earlier error
        // or ended flag.
        _state.value = PlaybackState(buffering = true)

        player.run {
            // Replace the queue with this single item.
            setMediaItem(MediaItem.fromUri(url), startPositionMs)
            prepare()
            // Playback begins on its own once the bufferForPlayback threshold is met.
            playWhenReady = true
        }
    }

    /** Tunes the preview to [url]; the same stream already loaded is not reloaded. */
    fun retune(startMs: Long, url: String) = play(startMs, url, force = false)

    /** Stops playback and forgets the stream, so nothing is resumed on return to the app. */
    fun stop() {
        // With currentUrl cleared, a later play of the same URL always takes the full load path.
        currentUrl = null
        player.stop()
        // Resets the state directly to its defaults instead of relying on listener callbacks to
        // clear each field.
        _state.value = PlaybackState()
    }
}
