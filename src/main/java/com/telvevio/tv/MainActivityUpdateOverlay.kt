/*
 * Two small pieces of the update UI: an OK button that hands its click to the update view model's
 * closeDialog, and a rounded banner that shows a message string. The banner reads `message.value`
 * during composition, so assigning a new string redraws it.
 */
package com.telvevio.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvevio.tv.ui.components.SableButton
import com.telvevio.tv.ui.theme.Sable
import com.telvevio.tv.update.UpdateViewModel

/**
 * The caller supplies the modifier, so placement is decided where the overlay is used. A click
 * only calls `closeDialog`.
 */
@Composable
fun MainActivityUpdateOverlay(
    update: UpdateViewModel,
    modifier: Modifier,
) {
    SableButton("OK", onClick = update::closeDialog, modifier = modifier, primary = true)
}

// Pill-shaped message banner with a raised surface and an accent outline.
@Composable
fun MainActivityUpdateMessage(
    message: MutableState<String>,
) {
    // Fifty percent rounding makes each end a half circle, whatever the text length.
    val shape = RoundedCornerShape(percent = 50)
    // Modifier order matters here: the shadow and clip use the shape before the background is
    // painted, the border is drawn over the fill, and the padding comes last so the text is inset
    // inside the pill.
    Text(
        message.value,
        modifier = Modifier
            .shadow(16.dp, shape)
            .clip(shape)
            .background(Sable.SurfaceRaised)
            .border(1.dp, Sable.Accent.copy(alpha = 0.5f), shape)
            .padding(horizontal = 22.dp, vertical = 11.dp),
        color = Sable.TextPrimary,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
