package com.telvevio.tv.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvevio.tv.ui.components.SableButton
import com.telvevio.tv.data.Source
import com.telvevio.tv.data.SourceType
import com.telvevio.tv.ui.guide.SetStateAction
import com.telvevio.tv.ui.guide.SetFixedStateAction
import com.telvevio.tv.ui.player.PlayerChrome
import com.telvevio.tv.ui.theme.Sable

/**
 * The source editor: an M3U playlist (with an optional guide URL) or an Xtream Codes login. Save
 * hands the source on only when the fields its type needs are filled; [onBack] is null when there
 * is no screen to go back to.
 */
@Composable
fun SourcesScreen(source: Source, onSave: (Source) -> Unit, onBack: (() -> Unit)?) {
    val type = remember { mutableStateOf<Any?>(source.type) }
    val playlist = remember { mutableStateOf<Any?>(source.playlistUrl) }
    val epg = remember { mutableStateOf<Any?>(source.epgUrl) }
    val server = remember { mutableStateOf<Any?>(source.server) }
    val username = remember { mutableStateOf<Any?>(source.username) }
    val password = remember { mutableStateOf<Any?>(source.password) }
    var refusal by remember { mutableStateOf<String?>(null) }
    PlayerChrome(title = "Sources") {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                SableButton("M3U playlist", { SetFixedStateAction(8, type)() }, primary = type.value == SourceType.M3U)
                SableButton("Xtream Codes", { SetFixedStateAction(7, type)() }, primary = type.value == SourceType.XTREAM)
            }
            if (type.value == SourceType.M3U) {
                SourceField("Playlist URL", playlist, 4)
                SourceField("Guide URL (optional)", epg, 5)
            } else {
                SourceField("Server", server, 6)
                SourceField("Username", username, 7)
                SourceField("Password", password, 8, PasswordVisualTransformation())
            }
            refusal?.let { Text(it, color = Sable.Live, fontSize = 14.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                SableButton("Save", {
                    val edited = Source(
                        type.value as SourceType, playlist.value as String, epg.value as String,
                        server.value as String, username.value as String, password.value as String,
                    )
                    refusal = when {
                        edited.isConfigured -> null
                        edited.type == SourceType.M3U -> "Enter the playlist URL"
                        else -> "Enter the server, username and password"
                    }
                    if (refusal == null) onSave(edited)
                }, primary = true)
                if (onBack != null) SableButton("Cancel", onBack)
            }
        }
    }
}

@Composable
private fun SourceField(label: String, state: MutableState<Any?>, classId: Int, visual: VisualTransformation = VisualTransformation.None) {
    val shape = RoundedCornerShape(12.dp)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = Sable.TextSecondary, fontSize = 13.sp)
        BasicTextField(
            value = state.value as String,
            onValueChange = { SetStateAction(classId, state)(it) },
            singleLine = true,
            visualTransformation = visual,
            textStyle = TextStyle(color = Sable.TextPrimary, fontSize = 18.sp),
            cursorBrush = SolidColor(Sable.Accent),
            modifier = Modifier
                .width(640.dp)
                .clip(shape)
                .background(Sable.Surface)
                .border(1.dp, Sable.Line, shape)
                .padding(horizontal = 18.dp, vertical = 12.dp),
        )
    }
}
