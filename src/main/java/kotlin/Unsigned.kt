package kotlin

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.network.NetworkHeaders
import coil3.network.NetworkRequest
import coil3.network.NetworkResponse
import coil3.network.SourceResponseBody
import coil3.network.internal.readByteString
import coil3.size.checkNonNegative
import com.telvevio.tv.data.Channel
import com.telvevio.tv.data.GuideRow
import com.telvevio.tv.data.LivePrefs
import com.telvevio.tv.data.Program
import com.telvevio.tv.data.RefreshPrefs
import com.telvevio.tv.data.Source
import com.telvevio.tv.data.SourceType
import com.telvevio.tv.data.categoryName
import com.telvevio.tv.ui.ChannelFilter
import com.telvevio.tv.ui.GuideUiState
import com.telvevio.tv.ui.LibraryInfo
import com.telvevio.tv.ui.TimeFormat
import com.telvevio.tv.ui.UpdateStatus
import com.telvevio.tv.ui.player.VideoSurface
import com.telvevio.tv.ui.theme.Sable
import com.telvevio.tv.ui.vod.PlayRequest
import com.telvevio.tv.ui.vod.VodViewModel
import java.io.Closeable
import java.io.FileNotFoundException
import java.io.IOException
import java.io.Reader
import java.io.StringWriter
import java.math.RoundingMode
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.delay
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.unboxState
import okhttp3.Headers
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.internal.format
import okhttp3.internal.isSensitiveHeader
import okio.Buffer
import okio.ByteString
import okio.FileSystem
import okio.Path

/**
 * A filter row in the groups panel. The whole row is the click target.
 */
@Composable
fun GroupItem(
    glyph: String?,
    label: String,
    count: Int?,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Focused row fills with the Sable accent gradient; the selected (unfocused) row gets a
    // SurfaceRaised fill; everything else is plain text.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val fg = when {
        focused -> Sable.OnAccent
        selected -> Sable.Accent
        else -> Sable.TextPrimary
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(
                when {
                    focused -> Sable.AccentGradient
                    selected -> SolidColor(Sable.SurfaceRaised)
                    else -> SolidColor(Color.Transparent)
                },
            )
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Favorites star stays gold except on the focused row, where it uses the accent
        // foreground.
        Text(glyph ?: "", color = if (glyph == "★" && !focused) Sable.Gold else fg, fontSize = 14.sp, modifier = Modifier.width(16.dp))
        Text(label, color = fg, fontSize = 14.sp, fontWeight = if (selected || focused) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        if (count != null) {
            Text(count.toString(), color = if (focused) Sable.OnAccent.copy(alpha = 0.7f) else Sable.TextMuted, fontSize = 12.sp)
        }
    }
}

/**
 * Channel-group panel on a solid, elevated Sable surface: All / Favorites / per-group pickers with
 * counts, applied to the channel list beside it. The current row is focused on entry.
 */
@Composable
fun GroupsPanel(
    state: GuideUiState,
    onPick: (ChannelFilter) -> Unit,
    onClose: () -> Unit,
    onManage: () -> Unit,
    modifier: Modifier,
) {
    val allRows = state.allRows
    val items = remember(allRows) {
        buildList {
            add(ChannelFilter.All)
            add(ChannelFilter.Favorites)
            state.groups.forEach { add(ChannelFilter.Group(it)) }
        }
    }
    val counts = remember(allRows, state.favorites) {
        items.associateWith { f ->
            when (f) {
                ChannelFilter.All -> allRows.size
                ChannelFilter.Favorites -> allRows.count { state.isFavorite(it) }
                is ChannelFilter.Group -> allRows.count { it.channel.categoryName() == f.name }
            }
        }
    }
    // A filter that is no longer in the list falls back to the first row (All).
    val current = items.indexOf(state.filter).coerceAtLeast(0)
    // Starts scrolled two rows above the current one so it is not pinned to the top edge.
    val groupsState = rememberLazyListState(initialFirstVisibleItemIndex = (current - 2).coerceAtLeast(0))

    // Carried by the current row so focus lands there when the panel opens.
    val groupFocus = remember { FocusRequester() }

    BackHandler(onBack = onClose)
    // requestFocus throws when the requester is not attached, for example when the current row is
    // not composed yet; that case is ignored.
    LaunchedEffect(Unit) { runCatching { groupFocus.requestFocus() } }

    Column(
        modifier = modifier
            .width(320.dp)
            .fillMaxHeight()
            .shadow(24.dp)
            .background(Sable.Surface)
            // Back closes the panel.
            .onPreviewKeyEvent { ev ->
                if (ev.key == Key.Back && ev.type == KeyEventType.KeyUp) {
                    onClose()
                    true
                } else {
                    false
                }
            }
            .padding(top = 36.dp),
    ) {
        Text(
            "CHANNEL GROUPS",
            color = Sable.Accent,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp,
            modifier = Modifier.padding(start = 28.dp, bottom = 12.dp),
        )

        LazyColumn(
            state = groupsState,
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Group keys get a "g:" prefix so a group name cannot clash with the class-name keys
            // of All and Favorites.
            itemsIndexed(items, key = { _, f -> if (f is ChannelFilter.Group) "g:${f.name}" else f::class.simpleName.orEmpty() }) { idx, f ->
                val isCurrent = idx == current
                GroupItem(
                    glyph = if (f == ChannelFilter.Favorites) "★" else null,
                    label = when (f) {
                        ChannelFilter.All -> "All Channels"
                        ChannelFilter.Favorites -> "Favorites"
                        is ChannelFilter.Group -> f.name
                    },
                    count = counts[f],
                    selected = isCurrent,
                    onClick = { onPick(f) },
                    modifier = if (isCurrent) Modifier.focusRequester(groupFocus) else Modifier,
                )
            }
            item(key = "manage") {
                GroupItem(glyph = null, label = "Manage groups", count = null, selected = false, onClick = onManage)
            }
        }
    }
}

/** Accent section heading in the settings list. */
@Composable
fun Heading(text: String) {
    Text(text, color = Sable.Accent, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp, modifier = Modifier.padding(top = 16.dp, bottom = 2.dp))
}

/** Round play-arrow badge shown over the paused frame. */
@Composable
fun PausedBadge(modifier: Modifier) {
    Box(
        modifier
            .size(84.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.55f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Filled.PlayArrow, contentDescription = "Paused", tint = Color.White, modifier = Modifier.size(46.dp))
    }
}

/**
 * Playback progress bar: the played fraction of [durationMs], plus a marker at the pending seek
 * target when there is one.
 */
@Composable
fun ScrubBar(positionMs: Long, seekTargetMs: Long?, durationMs: Long) {
    // A zero or unknown duration shows nothing played; fractions are clamped to 0..1.
    val played = if (durationMs > 0L) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    val target = if (durationMs > 0L && seekTargetMs != null) (seekTargetMs.toFloat() / durationMs).coerceIn(0f, 1f) else null
    BoxWithConstraints(Modifier.fillMaxWidth().height(22.dp)) {
        Box(Modifier.align(Alignment.CenterStart).fillMaxWidth().height(4.dp).background(Sable.SurfaceRaised, RoundedCornerShape(2.dp)))
        Box(Modifier.align(Alignment.CenterStart).width(maxWidth * played).height(4.dp).background(Sable.Accent, RoundedCornerShape(2.dp)))
        if (target != null) {
            // Shifted by half of the 4 dp marker width so it is centred on the target.
            Box(Modifier.align(Alignment.CenterStart).offset(x = maxWidth * target - 2.dp).width(4.dp).height(16.dp).background(Sable.TextPrimary, RoundedCornerShape(2.dp)))
        }
    }
}

/**
 * One settings row: a label, its value on the right and, while focused, an optional hint below
 * the value.
 */
@Composable
fun SettingRow(
    label: String,
    value: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    trailing: String? = null,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Row(
        modifier = modifier
            .width(640.dp)
            .height(54.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (focused) Sable.AccentGradient else SolidColor(Sable.Surface))
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = if (focused) Sable.OnAccent else Sable.TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(200.dp))
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.End) {
            Text(value, color = if (focused) Sable.OnAccent else Sable.TextSecondary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (trailing != null && focused) {
                Text(trailing, color = Sable.OnAccent.copy(alpha = 0.7f), fontSize = 11.sp)
            }
        }
        Text("  \u203a", color = if (focused) Sable.OnAccent else Sable.TextMuted, fontSize = 18.sp)
    }
}

/**
 * Full-screen settings list on the app backdrop, with the clock in the top-right corner.
 */
@Composable
fun SettingsScreen(
    source: Source,
    livePrefs: LivePrefs,
    now: Instant,
    fmt: TimeFormat,
    onLivePrefs: (LivePrefs) -> Unit,
    onProvider: () -> Unit,
    onManage: (String) -> Unit,
    onClearSearch: () -> Unit,
    query: String?,
    onSearch: (() -> Unit)?,
    versionText: String?,
    onUpdate: (() -> Unit)?,
    refreshPrefs: RefreshPrefs?,
    library: LibraryInfo?,
    updateStatus: UpdateStatus?,
    onRefresh: ((RefreshPrefs) -> Unit)?,
    onCheckUpdates: (() -> Unit)?,
    onInstall: (() -> Unit)?,
) {
    val firstRowFocus = remember { FocusRequester() }
    // The first row may not be attached yet on the first frames, so focus is retried up to 5 times
    // 120 ms apart, stopping at the first success.
    LaunchedEffect(Unit) {
        repeat(5) {
            delay(120)
            if (runCatching { firstRowFocus.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }
    val providerLabel = when {
        !source.isConfigured -> "Not set up"
        // Only the host part is shown: trailing slashes and the scheme are removed. For example,
        // "example.com:8080/" shows as "example.com:8080".
        source.type == SourceType.XTREAM -> "Xtream Codes · ${source.server.trim().trimEnd('/').let { if (it.startsWith("http://") || it.startsWith("https://")) it else "http://$it" }.substringAfter("://")}"
        else -> "M3U playlist"
    }
    Box(
        modifier = Modifier.fillMaxSize().background(Sable.BackgroundGradient),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            fmt.time(now),
            color = Sable.TextPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Light,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 26.dp, end = 48.dp),
        )
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(start = 48.dp),
            contentPadding = PaddingValues(top = 40.dp, bottom = 80.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            item { Heading("Provider") }
            item { SettingRow("Playlist", providerLabel, onProvider, modifier = Modifier.focusRequester(firstRowFocus)) }
            item { SettingRow("Channels", "Groups, favorites and hidden channels", { onManage("channels") }) }
            item { Heading("Search") }
            if (query != null && onSearch != null) item { SettingRow("Search", query, onSearch) }
            item { SettingRow("Search history", "Clear recent searches", onClearSearch) }
            if (library != null && refreshPrefs != null && onRefresh != null) {
                item { Heading("Library") }
                item { SettingRow("Refresh library", "Last updated ${ago(library.refreshedAtMs, now)}", { onRefresh(refreshPrefs) }) }
            }
            item { Heading("About") }
            item {
                SettingRow(
                    "Update",
                    versionText.orEmpty(),
                    { if (updateStatus is UpdateStatus.ReadyToInstall) onInstall?.invoke() else onCheckUpdates?.invoke() },
                    trailing = if (updateStatus is UpdateStatus.ReadyToInstall) "Press OK to install" else "Press OK to check for updates",
                )
            }
        }
    }
}

/**
 * Full-screen VOD player: video surface, error / buffering / paused states and a fading
 * controls overlay. Left/Right move a pending seek target that is applied after a short pause.
 */
@Composable
fun VodPlayerScreen(
    request: PlayRequest,
    model: VodViewModel,
    now: Instant,
    fmt: TimeFormat,
    onNext: (PlayRequest) -> Unit,
    onExit: () -> Unit,
) {
    val pb = model.playback
    val player = pb.player
    val state by pb.state.collectAsStateWithLifecycle()
    val focus = remember { FocusRequester() }
    var positionMs by remember { mutableLongStateOf(request.startMs) }
    var durationMs by remember { mutableLongStateOf(0L) }
    // Pending seek target while the user skips; null when no seek is pending.
    var seekTargetMs by remember { mutableStateOf<Long?>(null) }
    var ctrlVisible by remember { mutableStateOf(true) }
    var interactTick by remember { mutableIntStateOf(0) }

    // Moves the pending seek target by [deltaMs], clamped to the known duration.
    fun seekBy(deltaMs: Long) {
        // Skips add to the pending target rather than the live position, so repeated presses
        // accumulate. While the duration is still 0, the upper bound is open.
        seekTargetMs = ((seekTargetMs ?: player.currentPosition) + deltaMs)
            .coerceIn(0L, if (durationMs > 0L) durationMs else Long.MAX_VALUE)
        // Bumping the tick restarts the auto-hide timer.
        interactTick++
    }

    LaunchedEffect(request.key) {
        model.primeResume(request)
        runCatching { focus.requestFocus() }
    }
    LaunchedEffect(request.key) {
        model.play(request)
        // Polls the player every 500 ms for as long as this request is shown; a new request.key
        // cancels the loop.
        while (true) {
            positionMs = player.currentPosition
            // The duration is kept only once the player reports a positive value, so the last
            // known duration survives an unknown one.
            if (player.duration > 0L) durationMs = player.duration
            delay(500)
        }
    }
    // Controls stay up while paused or seeking and hide a few seconds after the last interaction.
    LaunchedEffect(interactTick, state.isPlaying, seekTargetMs) {
        ctrlVisible = true
        if (state.isPlaying && seekTargetMs == null) {
            delay(4000)
            ctrlVisible = false
        }
    }
    // Each new target cancels the previous wait, so the seek runs 700 ms after the last key press.
    // Clearing the target restarts this effect, which then returns at once.
    LaunchedEffect(seekTargetMs) {
        val target = seekTargetMs ?: return@LaunchedEffect
        delay(700)
        player.seekTo(target)
        seekTargetMs = null
    }
    // On end, playback moves on to the next item when there is one, otherwise it leaves the
    // player.
    LaunchedEffect(state.ended) {
        if (!state.ended) return@LaunchedEffect
        val next = model.nextAfter(request)
        if (next != null) onNext(next) else onExit()
    }
    BackHandler {
        // The pending seek is dropped before progress is saved.
        seekTargetMs = null
        model.saveProgress(request)
        onExit()
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focus)
            .onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                when (e.key) {
                    Key.DirectionLeft -> { seekBy(-10_000L); true }
                    Key.DirectionRight -> { seekBy(10_000L); true }
                    Key.DirectionCenter, Key.Enter -> {
                        interactTick++
                        when {
                            // While an error is shown, OK retries the same request instead of
                            // toggling playback.
                            state.error != null -> model.play(request)
                            state.isPlaying -> player.pause()
                            else -> player.play()
                        }
                        true
                    }
                    else -> false
                }
            }
            .focusable(),
    ) {
        VideoSurface(player, false, Modifier.fillMaxSize())
        if (state.error != null) {
            Column(
                Modifier.align(Alignment.Center).clip(RoundedCornerShape(16.dp)).background(Sable.Surface.copy(alpha = 0.92f)).padding(horizontal = 32.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("This video can't be played right now", color = Sable.TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text("Press OK to retry · Back to exit", color = Sable.TextSecondary, fontSize = 13.sp)
            }
        } else if (state.buffering) {
            CircularProgressIndicator(Modifier.size(48.dp).align(Alignment.Center), color = Sable.Accent)
        } else if (!state.isPlaying && ctrlVisible && seekTargetMs == null) {
            PausedBadge(Modifier.align(Alignment.Center))
        }
        AnimatedVisibility(
            visible = ctrlVisible,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Box(Modifier.fillMaxSize()) {
                Text(
                    fmt.time(now),
                    color = Sable.TextPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Light,
                    modifier = Modifier.align(Alignment.TopEnd).padding(top = 26.dp, end = 48.dp),
                )
                Column(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.Black.copy(alpha = 0.6f)).padding(horizontal = 48.dp, vertical = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    ScrubBar(positionMs, seekTargetMs, durationMs)
                    Text("${formatClock(seekTargetMs ?: positionMs)} / ${formatClock(durationMs)}", color = Sable.TextSecondary, fontSize = 13.sp)
                }
            }
        }
    }
}

/** Relative age of a timestamp, e.g. "12 min ago"; "never" for a missing time. */
private fun ago(millis: Long, now: Instant): String {
    // A zero or negative timestamp means never refreshed.
    if (millis <= 0L) return "never"
    val minutes = (now.toEpochMilli() - millis) / 60000
    return when {
        minutes < 1L -> "just now"
        minutes < 60L -> "$minutes min ago"
        // Hours are shown up to 48 hours, so "47 h ago" comes before "2 days ago". Timestamps in
        // the future give negative minutes and show "just now".
        minutes < 2880L -> "${minutes / 60} h ago"
        else -> "${minutes / 1440} days ago"
    }
}

/** Formats a position as h:mm:ss, or m:ss under an hour. */
private fun formatClock(ms: Long): String {
    // Negative positions show as 0:00. For example, 3 725 000 ms formats as "1:02:05" and 65 000
    // ms as "1:05".
    val totalSec = ms.coerceAtLeast(0L) / 1000
    val hours = totalSec / 3600
    val minutes = totalSec % 3600 / 60
    val seconds = totalSec % 60
    return if (hours > 0L) {
        String.format("%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format("%d:%02d", minutes, seconds)
    }
}

fun Response.toNetworkResponse(): NetworkResponse {
    // Header names are grouped case-insensitively under their lower-case form.
    val headers = LinkedHashMap<String, MutableList<String>>()
    for ((name, value) in this.headers) {
        // Repeated headers keep their arrival order under one lower-case name.
        headers.getOrPut(name.lowercase()) { ArrayList() }.add(value)
    }
    return NetworkResponse(
        code,
        sentRequestAtMillis,
        receivedResponseAtMillis,
        NetworkHeaders(headers.toMap()),
        body?.source()?.let { SourceResponseBody(it) },
        this,
    )
}

suspend fun NetworkRequest.toRequest(): Request {
    val request = Request.Builder()
    request.url(url)
    // The whole body is read into memory before the request is built.
    request.method(method, body?.readByteString()?.toRequestBody())
    val headerBuilder = Headers.Builder()
    for ((name, values) in headers.asMap()) {
        for (value in values) {
            // Header values are added without the ASCII check that Headers.Builder.add applies.
            headerBuilder.addUnsafeNonAscii(name, value)
        }
    }
    request.headers(headerBuilder.build())
    return request.build()
}

/**
 * Writes the trie node for byteStrings[fromIndex, toIndex) at [byteStringOffset] into [node];
 * child nodes are written after it and addressed relative to [nodeOffset].
 */
fun buildTrieRecursive(
    nodeOffset: Long,
    node: Buffer,
    byteStringOffset: Int,
    byteStrings: ArrayList<ByteString>,
    fromIndex: Int,
    toIndex: Int,
    indexes: ArrayList<Int>,
) {
    // Expects byteStrings[fromIndex, toIndex) sorted and sharing their first byteStringOffset
    // bytes, so equal bytes at this offset form contiguous runs.
    require(fromIndex < toIndex)
    for (i in fromIndex until toIndex) {
        require(byteStrings[i].size >= byteStringOffset)
    }
    var start = fromIndex
    var from = byteStrings[start]
    val to = byteStrings[toIndex - 1]
    var prefixIndex = -1
    // A string that ends exactly here is a prefix of the others, so it sorts first; it is recorded
    // as the node's prefix match instead of becoming a branch.
    if (byteStringOffset == from.size) {
        prefixIndex = indexes[start]
        start++
        from = byteStrings[start]
    }
    // The range is sorted, so if the first and last strings agree at this offset, every string in
    // between does too.
    if (from[byteStringOffset] != to[byteStringOffset]) {
        // Select node: one choice per distinct byte at this offset.
        var selectChoiceCount = 1
        for (i in start + 1 until toIndex) {
            if (byteStrings[i - 1][byteStringOffset] != byteStrings[i][byteStringOffset]) {
                selectChoiceCount++
            }
        }
        // Offsets are counted in 4-byte ints. Child nodes start after this node's two header ints,
        // one int per choice byte and one per choice target. For example, 3 choices on an empty
        // buffer at nodeOffset 0 put the children at int 8.
        val childNodesOffset = node.size / 4 + nodeOffset + 2 + selectChoiceCount * 2
        node.writeInt(selectChoiceCount)
        node.writeInt(prefixIndex)
        for (i in start until toIndex) {
            val rangeByte = byteStrings[i][byteStringOffset]
            if (i == start || rangeByte != byteStrings[i - 1][byteStringOffset]) {
                node.writeInt(rangeByte.toInt() and 0xff)
            }
        }
        val childNodes = Buffer()
        var rangeStart = start
        while (rangeStart < toIndex) {
            val rangeByte = byteStrings[rangeStart][byteStringOffset]
            var rangeEnd = toIndex
            for (i in rangeStart + 1 until toIndex) {
                if (rangeByte != byteStrings[i][byteStringOffset]) {
                    rangeEnd = i
                    break
                }
            }
            // A run of one string that ends on this byte is stored as its non-negative result
            // index; anything longer needs a child node.
            if (rangeStart + 1 == rangeEnd && byteStringOffset + 1 == byteStrings[rangeStart].size) {
                node.writeInt(indexes[rangeStart])
            } else {
                // Child positions are written negated so readers can tell them apart from result
                // indexes, which are never negative.
                node.writeInt((childNodes.size / 4 + childNodesOffset).toInt() * -1)
                buildTrieRecursive(childNodesOffset, childNodes, byteStringOffset + 1, byteStrings, rangeStart, rangeEnd, indexes)
            }
            rangeStart = rangeEnd
        }
        node.writeAll(childNodes)
    } else {
        // Scan node: the bytes shared by every string in the range.
        var scanByteCount = 0
        for (i in byteStringOffset until minOf(from.size, to.size)) {
            if (from[i] == to[i]) scanByteCount++ else break
        }
        // A scan node is two header ints, one int per shared byte, then a single int for the index
        // or child position.
        val childNodesOffset = node.size / 4 + nodeOffset + 2 + scanByteCount + 1L
        // A negative count marks a scan node; a select node stores a positive choice count.
        node.writeInt(-scanByteCount)
        node.writeInt(prefixIndex)
        val scanEnd = scanByteCount + byteStringOffset
        for (i in byteStringOffset until scanEnd) {
            node.writeInt(from[i].toInt() and 0xff)
        }
        if (start + 1 == toIndex) {
            // A single string left after the shared bytes must end exactly where they end.
            check(scanEnd == byteStrings[start].size)
            node.writeInt(indexes[start])
        } else {
            val childNodes = Buffer()
            // childNodes is still empty here, so the child is written at childNodesOffset itself.
            node.writeInt((childNodes.size / 4 + childNodesOffset).toInt() * -1)
            buildTrieRecursive(childNodesOffset, childNodes, scanEnd, byteStrings, start, toIndex, indexes)
            node.writeAll(childNodes)
        }
    }
}

/** True when [program] has started and still ends inside the channel's catch-up window. */
fun canCatchUp(row: GuideRow?, program: Program?, now: Instant): Boolean {
    val catchup = row?.channel?.catchup ?: return false
    // Programs that have not started yet cannot be replayed.
    if (program == null || program.start.isAfter(now)) return false
    // A program that ends at or before the earliest catch-up time has left the window.
    return program.end.isAfter(catchup.earliest(now))
}

fun checkName(name: String) {
    require(name.isNotEmpty()) { "name is empty" }
    for (i in name.indices) {
        val c = name[i]
        // Names allow only visible ASCII, so spaces, controls and non-ASCII characters are
        // rejected.
        require(c in '\u0021'..'\u007e') {
            format("Unexpected char %#04x at %d in header name: %s", c.code, i, name)
        }
    }
}

fun checkRadix(radix: Int) {
    // The upper bound of 36 is ten digits plus 26 letters.
    if (radix !in 2..36) {
        throw IllegalArgumentException("radix $radix was not in valid range ${2..36}")
    }
}

fun checkValue(value: String, name: String) {
    for (i in value.indices) {
        val c = value[i]
        // Values allow tab and printable ASCII. For sensitive headers the value is left out of the
        // error message.
        require(c == '\t' || c in '\u0020'..'\u007e') {
            format("Unexpected char %#04x at %d in %s value", c.code, i, name) +
                (if (isSensitiveHeader(name)) "" else ": $value")
        }
    }
}

fun checkedAdd(a: Long, b: Long): Long {
    val result = a + b
    // Overflow is only possible when a and b have the same sign and the result's sign differs. For
    // example, checkedAdd(Long.MAX_VALUE, 1) throws, while adding values of opposite signs never
    // does.
    if (!(((a xor b) < 0L) or ((a xor result) >= 0L))) {
        throw ArithmeticException("overflow: checkedAdd($a, $b)")
    }
    return result
}

@Suppress("UNCHECKED_CAST")
fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(receiver: R, completion: Continuation<T>): Continuation<Unit> {
    // Lambdas compiled as suspend functions provide their own create; the wrappers below are only
    // for other function objects.
    if (this is BaseContinuationImpl) return create(receiver, completion)
    val block = this as Function2<R, Continuation<T>, Any?>
    val context = completion.context
    // An empty context gets the restricted continuation, which has no interceptor to look up.
    return if (context === EmptyCoroutineContext) {
        object : RestrictedContinuationImpl(completion as Continuation<Any?>) {
            private var label = 0

            /**
             * Label 0 starts the block once. Label 1 is a resume after the block suspended and
             * returns the resumed value as the final result. getOrThrow passes on a failure
             * resumed before the start.
             */
            override fun invokeSuspend(result: Result<Any?>): Any? = when (label) {
                0 -> {
                    label = 1
                    result.getOrThrow()
                    block.invoke(receiver, this as Continuation<T>)
                }
                1 -> {
                    label = 2
                    result.getOrThrow()
                }
                else -> error("Already completed")
            }
        } as Continuation<Unit>
    } else {
        object : ContinuationImpl(completion as Continuation<Any?>, context) {
            private var label = 0

            override fun invokeSuspend(result: Result<Any?>): Any? = when (label) {
                0 -> {
                    label = 1
                    result.getOrThrow()
                    block.invoke(receiver, this as Continuation<T>)
                }
                1 -> {
                    label = 2
                    result.getOrThrow()
                }
                else -> error("Already completed")
            }
        } as Continuation<Unit>
    }
}

/** Creates [path] as an empty file if it doesn't exist yet. */
fun FileSystem.createFile(path: Path) {
    if (!exists(path)) {
        // Opening the sink creates the file; failures on close are dropped except runtime
        // exceptions.
        val sink: Closeable = sink(path, false)
        try {
            sink.close()
        } catch (e: RuntimeException) {
            throw e
        } catch (_: Exception) {
        }
    }
}

/** Recursively deletes everything inside [directory], throwing the first failure at the end. */
fun FileSystem.deleteContents(directory: Path) {
    val files = try {
        list(directory)
    } catch (_: FileNotFoundException) {
        return
    }
    var exception: IOException? = null
    for (file in files) {
        try {
            // Subdirectories are emptied first so the delete of the directory itself can succeed.
            if (metadata(file).isDirectory) {
                deleteContents(file)
            }
            delete(file)
        } catch (e: IOException) {
            if (exception == null) {
                exception = e
            }
        }
    }
    if (exception != null) {
        throw exception
    }
}

fun divide(p: Long, q: Long, mode: RoundingMode): Long {
    val div = p / q
    val rem = p - q * div
    if (rem == 0L) {
        return div
    }
    // 1 when p / q is positive, -1 when negative.
    val signum = ((p xor q) shr 63).toInt() or 1
    val increment = when (mode) {
        RoundingMode.UNNECESSARY -> {
            if (rem != 0L) {
                throw ArithmeticException("mode was UNNECESSARY, but rounding was necessary")
            }
            false
        }
        RoundingMode.DOWN -> false
        RoundingMode.FLOOR -> signum < 0
        RoundingMode.UP -> true
        RoundingMode.CEILING -> signum > 0
        RoundingMode.HALF_DOWN, RoundingMode.HALF_UP, RoundingMode.HALF_EVEN -> {
            val absRem = Math.abs(rem)
            // This equals 2*|rem| - |q| but cannot overflow: negative below half, zero on an exact
            // tie. For example, 7 / 2 gives div 3 and rem 1, which is a tie, so HALF_EVEN rounds
            // the odd 3 up to 4.
            val cmpRemToHalfDivisor = absRem - (Math.abs(q) - absRem)
            if (cmpRemToHalfDivisor == 0L) {
                mode == RoundingMode.HALF_UP || (mode == RoundingMode.HALF_EVEN && (div and 1L) != 0L)
            } else {
                cmpRemToHalfDivisor > 0L
            }
        }
        else -> throw AssertionError()
    }
    return if (increment) div + signum else div
}

/**
 * Two nulls are equal; otherwise equals is only called on a non-null a.
 */
fun equal(a: Any?, b: Any?): Boolean = a === b || (a != null && a == b)

fun Char.equals(other: Char, ignoreCase: Boolean): Boolean {
    if (this == other) return true
    if (!ignoreCase) return false
    val thisUpper = Character.toUpperCase(this)
    val otherUpper = Character.toUpperCase(other)
    // Some characters only match after both are upper-cased and then lower-cased, so both checks
    // are needed.
    return thisUpper == otherUpper || Character.toLowerCase(thisUpper) == Character.toLowerCase(otherUpper)
}

/**
 * The key includes the name, so renaming a channel gives it a new key.
 */
fun Channel.favoriteKey(): String = "c:" + id + "|" + name

/**
 * Appends "No information" placeholders from [cursor] up to [until], split on whole hours,
 * advancing [cursor] as it goes.
 */
fun fillGapsFiller(cursor: Ref.ObjectRef<Instant>, out: ArrayList<Program>, channelId: String, until: Instant) {
    // Nothing is added when the cursor is already at or after until; the caller sees the advanced
    // cursor through the Ref.
    while (cursor.element.isBefore(until)) {
        // Pieces end on whole hours. For example, 10:40 to 12:15 yields 10:40–11:00, 11:00–12:00
        // and 12:00–12:15.
        var next = cursor.element.truncatedTo(ChronoUnit.HOURS).plus(Duration.ofHours(1L))
        if (!next.isBefore(until)) {
            next = until
        }
        out.add(Program(channelId, "No information", null, cursor.element, next, placeholder = true))
        cursor.element = next
    }
}

/** Rounds [i] down to the previous full or half hour. */
fun floor30(i: Instant): Instant {
    val hour = i.truncatedTo(ChronoUnit.HOURS)
    // For example, 10:47 becomes 10:30 and 10:12 becomes 10:00.
    return if (Duration.between(hour, i).toMinutes() >= 30L) hour.plus(Duration.ofMinutes(30L)) else hour
}

/** Formats a runtime in minutes as "1h 30m", "2h" or "45m"; null for missing or non-positive values. */
fun formatRuntime(minutes: Int?): String? {
    // For example, 90 gives "1h 30m", 120 gives "2h" and 45 gives "45m".
    val total = minutes?.takeIf { it > 0 } ?: return null
    val hours = total / 60
    val rest = total % 60
    return when {
        hours == 0 -> "${rest}m"
        rest == 0 -> "${hours}h"
        else -> "${hours}h ${rest}m"
    }
}

fun gcd(a: Long, b: Long): Long {
    checkNonNegative("a", a)
    checkNonNegative("b", b)
    if (a == 0L) return b
    if (b == 0L) return a
    // Binary GCD: strip common factors of two, then subtract until equal.
    val aTwos = a.countTrailingZeroBits()
    var x = a shr aTwos
    val bTwos = b.countTrailingZeroBits()
    var y = b shr bTwos
    while (x != y) {
        val delta = x - y
        // minDeltaOrZero is min(delta, 0), so absDelta is |x - y| and y becomes min(x, y) without
        // a branch.
        val minDeltaOrZero = delta and (delta shr 63)
        val absDelta = delta - minDeltaOrZero - minDeltaOrZero
        y += minDeltaOrZero
        x = absDelta shr absDelta.countTrailingZeroBits()
    }
    return x shl minOf(aTwos, bTwos)
}

@Suppress("UNCHECKED_CAST")
fun <T> Continuation<T>.intercepted(): Continuation<T> =
    ((this as? ContinuationImpl)?.intercepted() as Continuation<T>?) ?: this

/**
 * isSpaceChar adds the Unicode space separators that Character.isWhitespace leaves out, such as
 * the no-break space.
 */
fun Char.isWhitespace(): Boolean = Character.isWhitespace(this) || Character.isSpaceChar(this)

fun of(vararg namesAndValues: String): Headers {
    require(namesAndValues.size % 2 == 0) { "Expected alternating header names and values" }
    @Suppress("UNCHECKED_CAST")
    val trimmed = namesAndValues.clone() as Array<String>
    for (i in trimmed.indices) {
        // Java callers can pass nulls inside the vararg array despite the non-null type.
        require(trimmed[i] != null) { "Headers cannot be null" }
        trimmed[i] = trimmed[i].trim()
    }
    for (i in 0 until trimmed.size step 2) {
        val name = trimmed[i]
        val value = trimmed[i + 1]
        checkName(name)
        checkValue(value, name)
    }
    return Headers(trimmed)
}

/**
 * Only GET and HEAD refuse a body; every other method may carry one.
 */
fun permitsRequestBody(method: String): Boolean = !(method == "GET" || method == "HEAD")

fun Reader.readText(): String {
    val buffer = StringWriter()
    val chars = CharArray(8192)
    var read = read(chars)
    // read returns -1 only at end of input, so the loop ends there.
    while (read >= 0) {
        buffer.write(chars, 0, read)
        read = read(chars)
    }
    return buffer.toString()
}

fun saturatedMultiply(a: Long, b: Long): Long {
    val leadingZeros = a.countLeadingZeroBits() + a.inv().countLeadingZeroBits() +
        b.countLeadingZeroBits() + b.inv().countLeadingZeroBits()
    // More than 65 leading sign bits in total means the product fits in 64 bits.
    if (leadingZeros > 65) {
        return a * b
    }
    // Long.MAX_VALUE for a positive result, Long.MIN_VALUE for a negative one.
    val limit = ((a xor b) ushr 63) + Long.MAX_VALUE
    // Below 64 the product always overflows. MIN_VALUE times a negative value also overflows, and
    // the division check below would miss it.
    if ((leadingZeros < 64) or ((b == Long.MIN_VALUE) and (a < 0L))) {
        return limit
    }
    val result = a * b
    // The 64 and 65 cases can go either way, so they are checked by dividing back. For example,
    // 2^32 * 2^32 already fails the check above and saturates to MAX_VALUE.
    if (a != 0L && result / a != b) {
        return limit
    }
    return result
}

@Suppress("UNCHECKED_CAST")
fun <T, R> ScopeCoroutine<T>.startUndispatchedOrReturn(receiver: R, block: suspend R.() -> T): Any? {
    // Runs the block directly in the caller's frame; a thrown exception becomes an exceptional
    // completion instead of escaping.
    val result: Any? = try {
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = makeCompletingOnce(result)
    // The scope finished its own work but children are still running, so the caller must suspend
    // until they complete.
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    if (state is CompletedExceptionally) throw state.cause
    return state.unboxState()
}

@Suppress("UNCHECKED_CAST")
fun <R, T> (suspend R.() -> T).wrapWithContinuationImpl(receiver: R, completion: Continuation<T>): Any? {
    val context = completion.context
    // Wraps completion so the block always receives a BaseContinuationImpl; each wrapper passes
    // its result through unchanged.
    val newCompletion: BaseContinuationImpl = if (context === EmptyCoroutineContext) {
        object : RestrictedContinuationImpl(completion as Continuation<Any?>) {
            override fun invokeSuspend(result: Result<Any?>): Any? = result.getOrThrow()
        }
    } else {
        object : ContinuationImpl(completion as Continuation<Any?>, context) {
            override fun invokeSuspend(result: Result<Any?>): Any? = result.getOrThrow()
        }
    }
    return (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, newCompletion as Continuation<T>)
}

/**
 * The top 53 bits convert exactly and scaling by 2048 is exact, so only the final add rounds. For
 * example, -1 (2^64 - 1) rounds to 2^64.
 */
fun ulongToDouble(v: Long): Double = (v ushr 11).toDouble() * 2048 + (v and 2047L)
