/*
 * Shows short pill-shaped messages: rememberToast keeps one ToastState for the screen, and
 * ToastHost draws its message and starts the clearing timer.
 */
package com.telvevio.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvevio.tv.ui.theme.Sable

/**
 * Remembered, so the state and its current message survive recomposition.
 */
@Composable
fun rememberToast(): ToastState = remember { ToastState() }

/** Shows the current toast message as a pill until [clearMessageAfterDelay] clears it. */
@Composable
fun ToastHost(state: ToastState, modifier: Modifier = Modifier) {
    // Keyed on token, so each new value cancels the running timer and starts a fresh one; it sits
    // above the return so it runs even while no message is shown.
    LaunchedEffect(state.token) { state.clearMessageAfterDelay() }
    // With no message the host draws nothing.
    val message = state.message ?: return
    val shape = RoundedCornerShape(percent = 50)
    Text(
        message,
        modifier = modifier
            .shadow(16.dp, shape)
            .clip(shape)
            .background(Sable.SurfaceRaised)
            .border(1.dp, Sable.Line, shape)
            .padding(horizontal = 22.dp, vertical = 11.dp),
        color = Sable.TextPrimary,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** The free tier's corner mark. */
@Composable
fun FreeWatermark(modifier: Modifier = Modifier) {
    // Drawn in muted text at 70% alpha so it stays faint over the content.
    Text("Sable Player · Free", modifier = modifier, color = Sable.TextMuted.copy(alpha = 0.7f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}
