/*
 * Draws the stored text with one of seven composables picked by kind. Values 0 through 5 map to
 * fixed components in order, and any other value, including negatives, falls back to Notes. Kind
 * and text are fixed at construction, so each invoke draws the same component.
 */
package com.telvevio.tv.update

import androidx.compose.runtime.Composable
import com.telvevio.tv.ui.components.Eyebrow
import com.telvevio.tv.ui.components.Notes
import com.telvevio.tv.ui.components.Title
import com.telvevio.tv.ui.vod.QueryBox
import com.telvevio.tv.ui.vod.TitlePlaceholder
import com.telvevio.tv.premium.Perk
import com.telvevio.tv.Heading

internal class UpdateTextSlot(
    private val changed: Int,
    private val kind: Int,
    private val text: String,
) {
    @Composable
    operator fun invoke() {
        when (kind) {
            0 -> Eyebrow(text)
            1 -> Perk(text)
            2 -> QueryBox(text)
            3 -> Heading(text)
            4 -> TitlePlaceholder(text)
            // Kind 5 uses the same Title component as the dialog headings.
            5 -> Title(text)
            else -> Notes(text)
        }
    }
}
