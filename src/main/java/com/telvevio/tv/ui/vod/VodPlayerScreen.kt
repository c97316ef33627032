/*
 * Plays one PlayRequest full screen using the player held by model.playback. Effects keyed on
 * request.key prime resume, take focus, start playback and poll position and duration every 500
 * ms. Other effects hide the controls after idle time and apply pending seeks. When playback ends,
 * an effect saves progress and moves to the next request or exits. Key presses reach the focused
 * root Box. Left and Right move a pending seek target, and OK retries after an error or toggles
 * play and pause. ScrubBar and formatClock draw the position, and formatRuntime makes the short
 * runtime label used by the hero.
 */
package com.telvevio.tv.ui.vod

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telvevio.tv.ui.TimeFormat
import com.telvevio.tv.ui.player.VideoSurface
import com.telvevio.tv.ui.theme.Sable
import com.telvevio.tv.ui.vod.PlayRequest
import com.telvevio.tv.ui.vod.VodViewModel
import java.time.Instant
import kotlinx.coroutines.delay
import okhttp3.internal.format

/** Round play-arrow badge shown over the paused frame. */
@Composable
fun PausedBadge(modifier: Modifier) {
    // An 84 dp translucent black circle with a 46 dp white arrow. The caller places it through
    // modifier.
    Box(
        modifier
            .size(84.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.55f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Filled.PlayArrow, contentDescription = "Paused", tint = Color.White, modifier = Modifier.size(46.dp))
    }
}

/**
 * Playback progress bar: the played fraction of [durationMs], plus a marker at the pending seek
 * target when there is one.
 */
@Composable
fun ScrubBar(positionMs: Long, seekTargetMs: Long?, durationMs: Long) {
    // Fractions are clamped to 0..1 and stay 0 while the duration is unknown (0). Example: 90 000
    // of 3 600 000 ms gives 0.025, and a position past the duration fills the bar.
    val played = if (durationMs > 0L) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    // The marker stays hidden while the duration is unknown, even if a target is set.
    val target = if (durationMs > 0L && seekTargetMs != null) (seekTargetMs.toFloat() / durationMs).coerceIn(0f, 1f) else null
    BoxWithConstraints(Modifier.fillMaxWidth().height(22.dp)) {
        Box(Modifier.align(Alignment.CenterStart).fillMaxWidth().height(4.dp).background(Sable.SurfaceRaised, RoundedCornerShape(2.dp)))
        // BoxWithConstraints supplies maxWidth, which is scaled by the played fraction.
        Box(Modifier.align(Alignment.CenterStart).width(maxWidth * played).height(4.dp).background(Sable.Accent, RoundedCornerShape(2.dp)))
        if (target != null) {
            // Shifted left by 2 dp, half the 4 dp marker width, so the marker is centred on the
            // target point.
            Box(Modifier.align(Alignment.CenterStart).offset(x = maxWidth * target - 2.dp).width(4.dp).height(16.dp).background(Sable.TextPrimary, RoundedCornerShape(2.dp)))
        }
    }
}

/**
 * Full-screen VOD player: video surface, error / buffering / paused states and a fading
 * controls overlay. Left/Right move a pending seek target that is applied after a short pause.
 */
@Composable
fun VodPlayerScreen(
    request: PlayRequest,
    model: VodViewModel,
    now: Instant,
    fmt: TimeFormat,
    onNext: (PlayRequest) -> Unit,
    onExit: () -> Unit,
) {
    // player is used directly for position, duration, seek, play and pause. pb.state supplies
    // isPlaying, buffering, error and ended.
    val pb = model.playback
    val player = pb.player
    val state by pb.state.collectAsStateWithLifecycle()
    val focus = remember { FocusRequester() }
    // Starts at the request's start offset, so the bar and clock show it before the first poll.
    var positionMs by remember { mutableLongStateOf(request.startMs) }
    var durationMs by remember { mutableLongStateOf(0L) }
    // Pending seek target while the user skips; null when no seek is pending.
    var seekTargetMs by remember { mutableStateOf<Long?>(null) }
    var ctrlVisible by remember { mutableStateOf(true) }
    // Bumped on every handled press. It is used only as a key that restarts the hide timer.
    var interactTick by remember { mutableIntStateOf(0) }

    // Moves the pending seek target by [deltaMs], clamped to the known duration.
    fun seekBy(deltaMs: Long) {
        // Builds on the pending target while there is one. Example: with no target and the player
        // at 65 000 ms, Right gives 75 000, and a second Right before the seek is applied gives 85
        // 000. Left from 5 000 floors at 0. With the duration unknown, only that 0 floor applies.
        seekTargetMs = ((seekTargetMs ?: player.currentPosition) + deltaMs)
            .coerceIn(0L, if (durationMs > 0L) durationMs else Long.MAX_VALUE)
        interactTick++
    }

    // Runs once per request. requestFocus is wrapped in runCatching because it throws when the
    // requester is not yet attached to a node.
    LaunchedEffect(request.key) {
        model.primeResume(request)
        runCatching { focus.requestFocus() }
    }
    // The polling loop lasts until the key changes or the screen leaves composition, which cancels
    // it at delay. durationMs keeps its last value while the player reports no positive duration.
    LaunchedEffect(request.key) {
        model.play(request)
        while (true) {
            positionMs = player.currentPosition
            if (player.duration > 0L) durationMs = player.duration
            delay(500)
        }
    }
    // Controls stay up while paused or seeking and hide a few seconds after the last interaction.
    LaunchedEffect(interactTick, state.isPlaying, seekTargetMs) {
        ctrlVisible = true
        // Example: while playing with no pending seek, the controls hide after 4 s. Any new tick,
        // a pause or a seek restarts the effect and shows them again.
        if (state.isPlaying && seekTargetMs == null) {
            delay(4000)
            ctrlVisible = false
        }
    }
    // Each change of seekTargetMs cancels the previous wait, so rapid presses seek once, 700 ms
    // after the last one.
    LaunchedEffect(seekTargetMs) {
        val target = seekTargetMs ?: return@LaunchedEffect
        delay(700)
        player.seekTo(target)
        // Clearing the target restarts this effect, which returns at once on null, and lets the
        // hide timer run again.
        seekTargetMs = null
    }
    LaunchedEffect(state.ended) {
        // Runs whenever ended changes. A false value, including on first composition, does
        // nothing.
        if (!state.ended) return@LaunchedEffect
        model.saveProgress(request)
        val next = model.nextAfter(request)
        // Progress is saved first. A null from nextAfter ends the session.
        if (next != null) onNext(next) else onExit()
    }
    BackHandler {
        // Dropping the target cancels a seek still waiting in the effect above before progress is
        // saved and the screen exits.
        seekTargetMs = null
        model.saveProgress(request)
        onExit()
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focus)
            .onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Only key-down events are handled. Other keys, Back among them, return false and
                // are not consumed here.
                when (e.key) {
                    // Each press moves the target by 10 s.
                    Key.DirectionLeft -> { seekBy(-10_000L); true }
                    Key.DirectionRight -> { seekBy(10_000L); true }
                    Key.DirectionCenter, Key.Enter -> {
                        interactTick++
                        when {
                            // After an error, OK replays the same request instead of toggling
                            // play.
                            state.error != null -> model.play(request)
                            state.isPlaying -> player.pause()
                            else -> player.play()
                        }
                        true
                    }
                    else -> false
                }
            }
            .focusable(),
    ) {
        VideoSurface(player, false, Modifier.fillMaxSize())
        // Error outranks buffering. The paused badge shows only while the controls are up and no
        // seek is pending.
        if (state.error != null) {
            Column(
                Modifier.align(Alignment.Center).clip(RoundedCornerShape(16.dp)).background(Sable.Surface.copy(alpha = 0.92f)).padding(horizontal = 32.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("This video can't be played right now", color = Sable.TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text("Press OK to retry · Back to exit", color = Sable.TextSecondary, fontSize = 13.sp)
            }
        } else if (state.buffering) {
            CircularProgressIndicator(Modifier.size(48.dp).align(Alignment.Center), color = Sable.Accent)
        } else if (!state.isPlaying && ctrlVisible && seekTargetMs == null) {
            PausedBadge(Modifier.align(Alignment.Center))
        }
        AnimatedVisibility(
            visible = ctrlVisible,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Box(Modifier.fillMaxSize()) {
                Text(
                    fmt.time(now),
                    color = Sable.TextPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Light,
                    modifier = Modifier.align(Alignment.TopEnd).padding(top = 26.dp, end = 48.dp),
                )
                Column(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.Black.copy(alpha = 0.6f)).padding(horizontal = 48.dp, vertical = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    ScrubBar(positionMs, seekTargetMs, durationMs)
                    // Shows the pending target instead of the polled position while seeking.
                    // Example: 75 000 of 5 400 000 ms reads 1:15 / 1:30:00.
                    Text("${formatClock(seekTargetMs ?: positionMs)} / ${formatClock(durationMs)}", color = Sable.TextSecondary, fontSize = 13.sp)
                }
            }
        }
    }
}

/** Formats a position as h:mm:ss, or m:ss under an hour. */
private fun formatClock(ms: Long): String {
    // Negative input floors to 0, and integer division drops the milliseconds, so 59 999 ms reads
    // 0:59. Example: 3 725 000 ms is 3725 s, giving 1 hour, 2 minutes and 5 seconds, which reads
    // 1:02:05.
    val totalSec = ms.coerceAtLeast(0L) / 1000
    val hours = totalSec / 3600
    val minutes = totalSec % 3600 / 60
    val seconds = totalSec % 60
    // The hours field appears only from one hour up. Minutes stay unpadded below that, so 125 000
    // ms reads 2:05.
    return if (hours > 0L) {
        String.format("%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format("%d:%02d", minutes, seconds)
    }
}

/** Formats a runtime in minutes as "1h 30m", "2h" or "45m"; null for missing or non-positive values. */
fun formatRuntime(minutes: Int?): String? {
    // Null, zero and negative inputs return null, so the meta row leaves the runtime out.
    val total = minutes?.takeIf { it > 0 } ?: return null
    val hours = total / 60
    val rest = total % 60
    // Example: 90 gives 1h 30m, 120 gives 2h and 45 gives 45m.
    return when {
        hours == 0 -> "${rest}m"
        rest == 0 -> "${hours}h"
        else -> "${hours}h ${rest}m"
    }
}
