/*
 * Composable slot whose content is picked by classId, with state and groupsOpen cast differently
 * per branch. Branch 0 draws the filter button, labelled with the current filter's label, and
 * opens the groups panel on click. Branch 1 lays out an announcement as eyebrow, title and body,
 * with a single "Got it" button that runs groupsOpen as a callback. Any other id renders branch 1
 * inside a dialog card.
 */
package com.telvevio.tv.ui.guide

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telvevio.tv.ui.components.Buttons
import com.telvevio.tv.ui.components.DialogCard
import com.telvevio.tv.ui.components.Eyebrow
import com.telvevio.tv.ui.components.Notes
import com.telvevio.tv.ui.components.Title
import com.telvevio.tv.ui.components.SableButton
import com.telvevio.tv.ui.GuideUiState
import com.telvevio.tv.update.Announcement

class GuideScreenSlotContent(
    private val state: Any?,
    private val classId: Int,
    private val groupsOpen: Any?,
) {
    @Composable
    operator fun invoke(): Any? = when (classId) {
        0 -> {
            SableButton(
                "\u2261  ${(state as GuideUiState).filter.label}",
                { (groupsOpen as MutableState<Boolean>).value = true },
            )
            Unit
        }
        1 -> {
            val announcement = state as Announcement
            Eyebrow("NEWS")
            Title(announcement.title)
            Notes(announcement.body)
            Buttons { first ->
                SableButton("Got it", groupsOpen as () -> Unit, first)
            }
            Unit
        }
        else -> {
            DialogCard {
                GuideScreenSlotContent(state as Announcement, 1, groupsOpen as () -> Unit)() }
            Unit
        }
    }
}
