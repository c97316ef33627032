package com.telvevio.tv.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telvevio.tv.ui.theme.Sable
import com.telvevio.tv.ui.vod.FocusFrame

/** Channel result: logo on a plain tile, number and name, and the programme on air. */
@Composable
fun ChannelResultCard(hit: ChannelHit, isFavorite: Boolean, onWatch: () -> Unit) {
    val channel = hit.row.channel
    FocusFrame(220.dp, 150.dp, {}, onWatch) { focused ->
        Column(Modifier.fillMaxSize().padding(12.dp)) {
            Box(
                Modifier.fillMaxWidth().height(64.dp).clip(RoundedCornerShape(8.dp)).background(Sable.SurfaceRaised),
                contentAlignment = Alignment.Center,
            ) {
                if (channel.logoUrl != null) {
                    AsyncImage(channel.logoUrl, channel.name, Modifier.fillMaxSize().padding(8.dp), contentScale = ContentScale.Fit)
                }
            }
            Text(
                (if (isFavorite) "★ " else "") + "${channel.number}  ${channel.name}",
                modifier = Modifier.padding(top = 8.dp),
                color = if (focused) Sable.TextPrimary else Sable.TextSecondary,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // A programme match is marked in the accent, since the name itself may not hold the query.
            hit.nowTitle?.let {
                Text(
                    it,
                    color = if (hit.matchedOnProgram) Sable.Accent else Sable.TextMuted,
                    fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
