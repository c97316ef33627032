/*
 * Draws a TV program guide over a fixed 120-minute window that begins at state.windowStart.
 * EpgGrid measures the width left after the channel column, turns it into dp per minute, and hands
 * one xFor function to the ruler, to every row and to the "now" marker, so ticks, cells and the
 * marker line up. Each GuideRowView drops programs that fall outside the window, clamps the rest
 * to it, and places a ProgramCell at the mapped offset. ProgramCell picks colors and how much text
 * to show from the selection, focus, airing, ended and catch-up flags and from its width.
 */
package com.telvevio.tv.ui.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvevio.tv.data.GuideRow
import com.telvevio.tv.data.Program
import com.telvevio.tv.ui.GuideUiState
import com.telvevio.tv.ui.canCatchUp
import com.telvevio.tv.ui.components.CatchupIcon
import com.telvevio.tv.ui.favoriteKey
import com.telvevio.tv.ui.TimeFormat
import com.telvevio.tv.ui.theme.Sable
import java.time.Duration
import java.time.Instant

// Guide grid: a time ruler over a 2-hour window, channel rows down the side,
// program cells sized to their duration, and a "now" marker.

val ChannelColumn = 236f
/**
 * Sets the ruler's height and is also the vertical anchor for the "now" line and its dot.
 */
val RulerHeight = 34f
val RowHeight = 54f
/**
 * Subtracted from the width of each cell and of the channel block, and split as vertical padding
 * on each row.
 */
val CellGap = 4f

@Composable
fun EpgGrid(
    state: GuideUiState,
    fmt: TimeFormat,
    focused: Boolean,
    modifier: Modifier,
) {
    val listState = rememberLazyListState()
    // Runs again when the selection or the row count changes. It scrolls to the item before the
    // selected one so one row stays visible above it; for example, selectedRow 5 scrolls to item
    // 4, and row 0 stays at 0.
    LaunchedEffect(state.selectedRow, state.rows.size) {
        listState.animateScrollToItem((state.selectedRow - 1).coerceAtLeast(0))
    }

    BoxWithConstraints(modifier.fillMaxSize().padding(start = 40.dp)) {
        // The timeline gets whatever remains after the channel column inside the 40dp start
        // padding.
        val timelineWidth = maxWidth - ChannelColumn.dp
        // Spreads 120 minutes across the timeline, so a 1200dp timeline gives 10dp per minute.
        val dpPerMinute = timelineWidth / 120f
        // Returns an x offset relative to the timeline. It uses whole seconds converted to
        // fractional minutes, and times before windowStart give negative values; 45 minutes in at
        // 10dp per minute gives 450dp.
        fun xFor(t: Instant): Dp {
            val minutes = Duration.between(state.windowStart, t).seconds / 60f
            return (minutes * dpPerMinute.value).dp
        }

        Column(Modifier.fillMaxSize()) {
            // Passing the same xFor to the ruler and the rows keeps the ruler ticks aligned with
            // the program cell edges.
            TimeRuler(state = state, format = fmt, timeline = timelineWidth, xFor = ::xFor)

            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
            ) {
                // Keys each row by channel so row state follows the channel when the list changes;
                // LazyColumn requires these keys to be unique.
                itemsIndexed(state.rows, key = { _, row -> favoriteKey(row.channel) }) { index, row ->
                    GuideRowView(
                        row = row,
                        state = state,
                        selected = index == state.selectedRow,
                        playing = index == state.playingRow,
                        focused = focused,
                        format = fmt,
                        timeline = timelineWidth,
                        xFor = ::xFor,
                    )
                }
            }
        }

        // "Now" line, fading downward.
        val nowX = xFor(state.now)
        // Uses the same 120-minute end as GuideRowView, so the marker's bounds match the drawn
        // cells.
        val windowEnd = state.windowStart.plus(Duration.ofMinutes(120L))
        // The marker appears only when now lies strictly inside the window, so it is hidden at
        // exactly windowStart or windowEnd.
        if (state.now.isAfter(state.windowStart) && state.now.isBefore(windowEnd)) {
            // Adds ChannelColumn because xFor is relative to the timeline, and subtracts 1dp to
            // center the 2dp line on nowX. The line starts 4dp above the bottom of the ruler.
            Box(
                Modifier
                    .offset(x = ChannelColumn.dp + nowX - 1.dp, y = RulerHeight.dp - 4.dp)
                    .width(2.dp)
                    .fillMaxHeight()
                    .background(
                        Brush.verticalGradient(
                            listOf(Sable.Accent, Sable.Accent.copy(alpha = 0.15f)),
                        ),
                    ),
            )
            // The 10dp dot is shifted by 5dp on both axes, so its center sits on the top end of
            // the line.
            Box(
                Modifier
                    .offset(x = ChannelColumn.dp + nowX - 5.dp, y = RulerHeight.dp - 9.dp)
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(Sable.Accent),
            )
        }
    }
}

@Composable
fun GuideRowView(
    row: GuideRow,
    state: GuideUiState,
    selected: Boolean,
    playing: Boolean,
    focused: Boolean,
    format: TimeFormat,
    timeline: Dp,
    xFor: (Instant) -> Dp,
) {
    // A 54dp row with 2dp of padding above and below leaves 50dp for the channel block and the
    // cells.
    Row(Modifier.fillMaxWidth().height(RowHeight.dp).padding(vertical = CellGap.dp / 2)) {
        // Channel block, full row height.
        Row(
            Modifier
                .width(ChannelColumn.dp - CellGap.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(10.dp))
                .background(if (selected) Sable.SurfaceRaised else Sable.Surface.copy(alpha = 0.6f))
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 40dp width keeps logos and names in the same column whatever the number of
            // digits.
            Text(
                text = row.channel.number.toString(),
                color = if (selected) Sable.Accent else Sable.TextMuted,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.width(40.dp),
            )
            ChannelLogo(row.channel.name, row.channel.logoUrl, size = 30.dp)
            // Weight 1 lets the name take the space left after the number, logo and icons, and it
            // ellipsizes when too long.
            Text(
                text = row.channel.name,
                color = if (selected) Sable.TextPrimary else Sable.TextSecondary,
                fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            if (row.channel.catchup != null) {
                CatchupIcon(
                    size = 12.dp,
                    tint = if (selected) Sable.Accent else Sable.TextMuted,
                )
            }
            if (state.isFavorite(row)) {
                Text("★", color = Sable.Gold, fontSize = 12.sp)
            }
            // This dot marks the row that is playing, which can differ from the selected row.
            if (playing) {
                Box(Modifier.size(6.dp).clip(CircleShape).background(Sable.Live))
            }
        }

        // Adds back the gap taken off the channel block, so the timeline starts exactly at
        // ChannelColumn, matching the ruler and the "now" marker.
        Spacer(Modifier.width(CellGap.dp))

        // Program cells on a real timeline.
        Box(
            Modifier
                .width(timeline)
                .fillMaxHeight()
                .clipToBounds(),
        ) {
            val windowEnd = state.windowStart.plus(Duration.ofMinutes(120L))
            // Skips programs that end at or before windowStart or start at or after windowEnd.
            row.programs.forEachIndexed { index, program ->
                if (!program.end.isAfter(state.windowStart) || !program.start.isBefore(windowEnd)) return@forEachIndexed
                // Keyed by start second so each cell keeps its own composition state; two programs
                // in one row with the same start second would share a key.
                key(program.start.epochSecond) {
                    // Clamps to the window; a 60-minute program that began 30 minutes before
                    // windowStart is drawn from windowStart, 30 minutes wide.
                    val start = maxOf(program.start, state.windowStart)
                    val end = minOf(program.end, windowEnd)
                    val x0 = xFor(start)
                    val x1 = xFor(end)
                    // The gap comes off the right edge. At 10dp per minute a 5-minute program gets
                    // 50 − 4 = 46dp, and a 30-second one would get 1dp, which is raised to 2dp.
                    var width = x1 - x0 - CellGap.dp
                    if (width < 2.dp) width = 2.dp  // keep slivers visible
                    // selectedProgram is compared with the index in the full program list, not
                    // with the index among visible cells, and only in the selected row.
                    val isSelected = selected && index == state.selectedProgram
                    val airing = program.isAiring(state.now)
                    val ended = !program.end.isAfter(state.now)
                    // Catch-up is offered only for programs whose end is at or before now and that
                    // canCatchUp accepts.
                    val catchUp = ended && canCatchUp(row, program, state.now)
                    // A program that began before the window gets a "‹ " prefix on its title in
                    // ProgramCell.
                    val continues = program.start.isBefore(state.windowStart)

                    // x0 offsets the cell within the clipped timeline box, so any overflow past
                    // either edge is hidden.
                    ProgramCell(
                        program = program,
                        selected = isSelected,
                        focused = focused,
                        airing = airing,
                        ended = ended,
                        catchUp = catchUp,
                        continues = continues,
                        width = width,
                        format = format,
                        modifier = Modifier.offset(x0, 0.dp),
                    )
                }
            }
        }
    }
}

@Composable
fun ProgramCell(
    program: Program,
    selected: Boolean,
    focused: Boolean,
    airing: Boolean,
    ended: Boolean,
    catchUp: Boolean,
    continues: Boolean,
    width: Dp,
    format: TimeFormat,
    modifier: Modifier,
) {
    val shape = RoundedCornerShape(8.dp)
    // Branch order sets priority: selection beats every other state, placeholders and ended
    // programs without catch-up share a dimmed surface, and ended programs with catch-up fall
    // through to the airing or plain surface.
    val background = when {
        selected && focused -> Sable.AccentGradient
        selected -> SolidColor(Sable.SurfaceRaised)
        program.isPlaceholder -> SolidColor(Sable.Surface.copy(alpha = 0.5f))
        ended && !catchUp -> SolidColor(Sable.Surface.copy(alpha = 0.5f))
        airing -> SolidColor(Sable.SurfaceAiring)
        else -> SolidColor(Sable.Surface)
    }
    // A selected but unfocused cell is not matched here, so it keeps the title color of its
    // program state. An ended program with catch-up gets a brighter color than one without.
    val titleColor = when {
        selected && focused -> Sable.OnAccent
        program.isPlaceholder -> Sable.TextMuted
        ended && !catchUp -> Sable.TextMuted
        ended -> Sable.TextSecondary
        else -> Sable.TextPrimary
    }
    val subColor = if (selected && focused) Sable.OnAccent.copy(alpha = 0.7f) else Sable.TextMuted

    // The border is drawn only for a selection without focus, because a focused selection already
    // has the gradient background.
    Column(
        modifier
            .width(width)
            .fillMaxHeight()
            .clip(shape)
            .background(background)
            .then(
                if (selected && !focused) Modifier.border(1.dp, Sable.Accent.copy(alpha = 0.6f), shape)
                else Modifier,
            )
            .padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        // Cells narrower than 28dp show no text at all.
        if (width >= 28.dp) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The catch-up icon needs more than 60dp so it doesn't crowd out the title.
                if (catchUp && width > 60.dp) {
                    CatchupIcon(
                        size = 11.dp,
                        tint = if (selected && focused) Sable.OnAccent else Sable.Accent,
                    )
                }
                Text(
                    text = (if (continues) "‹ " else "") + program.title,
                    color = titleColor,
                    fontSize = 14.sp,
                    fontWeight = if (selected && focused) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The time range needs more than 110dp and is never shown for placeholders.
            if (width > 110.dp && !program.isPlaceholder) {
                Text(
                    text = format.range(program.start, program.end),
                    color = subColor,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Clip,
                )
            }
        }
    }
}

@Composable
fun TimeRuler(
    state: GuideUiState,
    format: TimeFormat,
    timeline: Dp,
    xFor: (Instant) -> Dp,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(RulerHeight.dp),
    ) {
        // Matches ChannelColumn, the same width as a row's channel block plus its spacer, so the
        // ruler's timeline starts where the cells do.
        Box(
            Modifier.width(ChannelColumn.dp).fillMaxHeight(),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Joins the filter label and the day label for windowStart relative to now, both in
            // uppercase.
            Text(
                "◂ ${state.filter.label.uppercase()}  ·  ${format.dayLabel(state.windowStart, state.now).uppercase()}",
                style = MaterialTheme.typography.labelSmall,
                color = Sable.Accent,
                modifier = Modifier.padding(end = 10.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Box(
            Modifier
                .width(timeline)
                .fillMaxHeight()
                .clipToBounds(),
        ) {
            // One tick per half hour of the 2-hour window.
            for (tick in 0 until 4) {
                // Ticks fall at 0, 30, 60 and 90 minutes; at 10dp per minute that is 0, 300, 600
                // and 900dp. There is no tick at the 120-minute right edge.
                val at = state.windowStart.plus(Duration.ofMinutes(30L * tick))
                val x = xFor(at)
                // A 1dp by 10dp tick sits on the bottom of the ruler at the tick's offset.
                Box(
                    Modifier
                        .offset(x = x, y = 0.dp)
                        .width(1.dp)
                        .height(10.dp)
                        .align(Alignment.BottomStart)
                        .background(Sable.Line),
                )
                // Each label sits 8dp right of its tick and is vertically centered, and
                // clipToBounds cuts off any label that runs past the timeline edge.
                Text(
                    text = format.time(at),
                    color = Sable.TextSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .offset(x = x + 8.dp, y = 0.dp)
                        .align(Alignment.CenterStart),
                )
            }
        }
    }
}
