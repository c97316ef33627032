/*
 * Draws one key hint as two 12 sp texts 6 dp apart, the key in semibold primary and its action
 * muted; a null part shows as an empty text.
 */
package com.telvevio.tv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvevio.tv.ui.theme.Sable

/** Key hint: the [key] name, then what it does. */
@Composable
fun Help(key: String?, text: String?) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(key.orEmpty(), color = Sable.TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Text(text.orEmpty(), color = Sable.TextMuted, fontSize = 12.sp)
    }
}
