/*
 * Lays out the hero text block as one vertical column. From top to bottom it holds an optional
 * eyebrow, the title, the meta row, an optional progress row and an optional plot. Title size and
 * plot line limit are fixed at construction, while the HeroData is supplied on each invocation.
 * Each optional part is skipped entirely when its field is null.
 */
package com.telvevio.tv.ui.vod

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvevio.tv.ui.components.ProgressLine
import com.telvevio.tv.ui.theme.Sable
import java.util.Locale

class HeroTextContent(
    private val titleSize: Int,
    private val plotLines: Int,
) {
    @Composable
    operator fun invoke(
        data: HeroData,
    ) {
        Arrangement.Start
        // Spacing of 8dp separates every child, so a skipped optional part leaves no empty gap.
        Column(Modifier, Arrangement.spacedBy(8.dp), Alignment.Start) {
            val eyebrow = data.eyebrow
            if (eyebrow != null) {
                // Uppercasing with Locale.ROOT keeps the result the same whatever the device
                // language. The eyebrow uses 2sp letter spacing and is clipped to one line.
                Text(
                    eyebrow.uppercase(Locale.ROOT),
                    Modifier,
                    Sable.Accent,
                    11.sp,
                    null,
                    FontWeight.Bold,
                    null,
                    2.sp,
                    null,
                    null,
                    TextUnit.Unspecified,
                    TextOverflow.Clip,
                    true,
                    1,
                )
            }
            // Line height is the font size plus 4, so titleSize 28 gives 28sp text on 32sp lines.
            // Long titles wrap to at most two lines and then end in an ellipsis.
            Text(
                data.title,
                Modifier,
                Sable.TextPrimary,
                titleSize.sp,
                null,
                FontWeight.Bold,
                null,
                TextUnit.Unspecified,
                null,
                null,
                (titleSize + 4).sp,
                TextOverflow.Ellipsis,
                true,
                2,
            )
            // Meta details sit directly under the title and above any progress.
            MetaRow(data)
            val progress = data.progress
            // Only null hides the row here. A progress of 0f still draws an empty bar, unlike the
            // episode card, which also hides zero.
            if (progress != null) {
                // Progress bar with an optional label beside it.
                Row(
                    Modifier,
                    Arrangement.spacedBy(10.dp),
                    Alignment.CenterVertically,
                ) {
                    // The bar's width is fixed at 200dp no matter how wide the column is.
                    ProgressLine(progress, Modifier.width(200.dp))
                    val progressLabel = data.progressLabel
                    if (progressLabel != null) {
                        Text(
                            progressLabel,
                            Modifier,
                            Sable.TextSecondary,
                            12.sp,
                            null,
                            null,
                            null,
                            TextUnit.Unspecified,
                            null,
                            null,
                        )
                    }
                }
            }
            val plot = data.plot
            if (plot != null) {
                // The plot is capped at plotLines lines of 20sp each, so plotLines 3 uses at most
                // 60sp of height before the ellipsis.
                Text(
                    plot,
                    Modifier,
                    Sable.TextSecondary,
                    14.sp,
                    null,
                    null,
                    null,
                    TextUnit.Unspecified,
                    null,
                    null,
                    20.sp,
                    TextOverflow.Ellipsis,
                    true,
                    plotLines,
                )
            }
        }
    }
}
