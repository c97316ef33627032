/*
 * Lays out the Premium reminder card as a 600dp rounded column with three text lines and a row of
 * buttons. Each click is wrapped in GatedAction with the shared armed state and its own id: 1, 2
 * or 3. The Go Premium button carries the FocusRequester, so the caller passes the same focus and
 * armed objects to armAfterDelays. The trial button appears only when trialOpen is true, and the
 * price and trial days come from state.info.
 */
package com.telvevio.tv.premium

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvevio.tv.ui.components.SableButton
import com.telvevio.tv.ui.guide.GatedAction
import com.telvevio.tv.ui.theme.Sable

/**
 * Body of the Premium reminder dialog: headline, price text and the
 * "Go Premium" / optional trial / "Not now" buttons.
 */
@Composable
internal fun PremiumNagDialogContent(
    state: PremiumState,
    focus: FocusRequester,
    onGoPremium: () -> Unit,
    trialOpen: Boolean,
    onTrial: () -> Unit,
    onDismiss: () -> Unit,
    armed: MutableState<Any?>,
) {
    // One shape is shared by shadow, clip and border, so all three follow the same 22dp corners.
    val shape = RoundedCornerShape(22.dp)

    // Shadow comes before clip so it is drawn outside the rounded edge. Background and border come
    // after the clip, and padding comes last so it insets only the content.
    Column(
        modifier = Modifier
            .width(600.dp)
            .shadow(32.dp, shape)
            .clip(shape)
            .background(Sable.Surface)
            .border(1.dp, Sable.Line, shape)
            .padding(horizontal = 36.dp, vertical = 30.dp),

        verticalArrangement = Arrangement.spacedBy(
            space = 12.dp
        )
    ) {
        Text(
            text = "SABLE PREMIUM",
            color = Sable.Accent,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp,
        )
        Text(
            text = "Enjoying Sable Player?",
            color = Sable.TextPrimary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )
        // The price is inserted from state.info.price as given; nothing here formats it.
        Text(
            text = "Sable Player is made by one independent developer. "
                    + "Go Premium for ${state.info.price}, once, to remove these "
                    + "reminders and the watermark and to support future updates.",

            color = Sable.TextSecondary,
            fontSize = 15.sp,
            lineHeight = 22.sp,
        )
        // spacedBy also adds a gap on each side of this Spacer: 12 + 6 + 12 gives 30dp between the
        // text and the buttons.
        Spacer(modifier = Modifier.height(6.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The primary action is the focus target requested in armAfterDelays.
            val onGo: () -> Unit = remember(onGoPremium) { { GatedAction(onGoPremium, armed, 1)() } }
            // This is the only button given the focusRequester, so a focus request lands here.
            SableButton(
                "Go Premium",
                onGo,
                modifier = Modifier.focusRequester(focus),
                primary = true,
            )
            // When trialOpen is false the row holds two buttons, and Not now directly follows Go
            // Premium.
            if (trialOpen) {
                // Keyed on onTrial, so a new trial callback replaces the wrapper; id 2 marks this
                // path.
                val onTry: () -> Unit = remember(onTrial) { { GatedAction(onTrial, armed, 2)() } }
                SableButton("Try free for ${state.info.trialDays} days", onTry)
            }

            // Dismiss uses id 3 and the same armed state as the other two buttons.
            val onNotNow: () -> Unit = remember(onDismiss) { { GatedAction(onDismiss, armed, 3)() } }
            SableButton("Not now", onNotNow)
        }
    }
}
