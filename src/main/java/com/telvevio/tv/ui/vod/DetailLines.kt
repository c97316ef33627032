package com.telvevio.tv.ui.vod

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvevio.tv.ui.components.SableButton
import com.telvevio.tv.ui.theme.Sable

@Composable
internal fun Credits(director: String?, cast: String?) {
    TextPairContent(2, "Director", director)()
    TextPairContent(2, "Cast", cast)()
}

/** "[label]  [value]" on one line; nothing when [value] is null. */
@Composable
internal fun CreditLine(label: String?, value: String?) {
    if (value == null) return
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label.orEmpty(), color = Sable.TextMuted, fontSize = 13.sp)
        Text(value, color = Sable.TextSecondary, fontSize = 13.sp, maxLines = 2)
    }
}

/** Small spinner with [text]. */
@Composable
internal fun LoadingLine(text: String? = null) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(16.dp), color = Sable.Accent, strokeWidth = 2.dp)
        Text(text ?: "Loading details\u2026", color = Sable.TextSecondary, fontSize = 13.sp)
    }
}

@Composable
internal fun SeasonChip(label: String, selected: Boolean, onClick: () -> Unit) {
    SableButton(label, onClick, Modifier, null, selected)
}
