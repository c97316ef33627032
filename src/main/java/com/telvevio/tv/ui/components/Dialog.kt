/*
 * Building blocks for dialogs: DialogCard is the panel, the text composables set the type scale
 * inside it, and Buttons lays out the actions and moves focus to the first one. Every colour comes
 * from Sable, so the parts follow the theme together. A dialog is a DialogCard whose content calls
 * these in order, top to bottom.
 */
package com.telvevio.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvevio.tv.ui.theme.Sable
import com.telvevio.tv.update.focusAfterDelay

/** The dialog card: a raised 600 dp panel with 22 dp corners, its parts stacked 12 dp apart. */
@Composable
fun DialogCard(content: @Composable ColumnScope.() -> Unit) {
    // One shape serves shadow, clip and border, so all three follow the same 22 dp corners.
    val shape = RoundedCornerShape(22.dp)
    // Shadow comes before clip so it is drawn outside the rounded edge; padding comes last so the
    // content sits inside the 1 dp border.
    Column(
        modifier = Modifier
            .width(600.dp)
            .shadow(32.dp, shape)
            .clip(shape)
            .background(Sable.Surface)
            .border(1.dp, Sable.Line, shape)
            .padding(horizontal = 36.dp, vertical = 30.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

@Composable
fun Eyebrow(text: String) {
    Text(text, color = Sable.Accent, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
}

@Composable
fun Title(text: String) {
    Text(text, color = Sable.TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun Notes(text: String) {
    Text(text, color = Sable.TextSecondary, fontSize = 14.sp, lineHeight = 20.sp, maxLines = 12, overflow = TextOverflow.Ellipsis)
}

@Composable
fun Body(text: String, dim: Boolean = false) {
    Text(text, color = if (dim) Sable.TextMuted else Sable.TextSecondary, fontSize = 15.sp, lineHeight = 22.sp)
}

/** The button row; the modifier handed to [content] marks the button that takes focus when the row appears. */
@Composable
fun Buttons(content: @Composable (first: Modifier) -> Unit) {
    // Remembered so the same requester survives recomposition and stays attached to the marked
    // button.
    val first = remember { FocusRequester() }
    Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        content(Modifier.focusRequester(first))
    }
    // Keyed on Unit, so focus is requested once when the row enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { focusAfterDelay(first) }
}
