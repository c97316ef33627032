package com.telvevio.tv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvevio.tv.ui.theme.Sable

val PlayerPlum = Color(0xFFB48EF0)
val PlayerMuted = Sable.TextSecondary
val playerBodyStyle = TextStyle(color = Sable.TextPrimary, fontSize = 16.sp)
val playerBadgeStyle = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold)

/** Full-screen frame with a [title] above the [content]. */
@Composable
fun PlayerChrome(title: String, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(Sable.BackgroundGradient).padding(horizontal = 48.dp, vertical = 26.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(title, color = Sable.TextPrimary, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
        content()
    }
}
