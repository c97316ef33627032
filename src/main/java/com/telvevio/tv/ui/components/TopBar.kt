package com.telvevio.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvevio.tv.ui.UpdateStatus
import com.telvevio.tv.ui.theme.Sable

/** The library refresh status for the screen's top bar; null where no status is shown. */
internal val LocalUpdateStatus = compositionLocalOf<UpdateStatus?> { null }

/** The refresh status as a small pill: its stage, and the percentage when known. */
@Composable
internal fun UpdatePill(status: UpdateStatus, modifier: Modifier = Modifier) {
    // The percentage truncates, so 0.456 shows " 45%". A null fraction shows the stage alone.
    val percent = status.fraction?.let { " ${(it * 100).toInt()}%" }.orEmpty()
    // A failed refresh is shown in the Live colour instead of the secondary text colour.
    Text(
        status.stage + percent,
        color = if (status.failed) Sable.Live else Sable.TextSecondary,
        fontSize = 12.sp,
        modifier = modifier.clip(RoundedCornerShape(50)).background(Sable.Surface).padding(horizontal = 12.dp, vertical = 4.dp),
    )
}
