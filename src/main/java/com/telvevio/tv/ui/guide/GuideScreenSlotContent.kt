package com.telvevio.tv.ui.guide

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import com.telvevio.tv.ui.GuideUiState
import com.telvevio.tv.update.Announcement

/**
 * Composable slot content; classId picks between the filter button, the news card body and its
 * dialog wrapper.
 */
class GuideScreenSlotContent(
    private val state: Any?,
    private val classId: Int,
    private val groupsOpen: Any?,
) : (Any?, Any?) -> Any? {
    override fun invoke(composer: Any?, changed: Any?): Any? = when (classId) {
        0 -> {
            val composer = composer as Composer
            val changed = changed as Int
            // When the low changed bits equal 2 and the composer is skipping, the inputs are
            // unchanged and the group is skipped.
            if ((changed and 3) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                SableButton(
                    "\u2261  ${(state as GuideUiState).filter.label}",
                    { (groupsOpen as MutableState<Boolean>).value = true },
                )
            }
            Unit
        }
        1 -> {
            val composer = composer as Composer
            val changed = changed as Int
            if ((changed and 3) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                val announcement = state as Announcement
                Eyebrow("NEWS")
                Title(announcement.title)
                Notes(announcement.body)
                Buttons(rememberComposableLambda(730698982, true) { composer, changed ->
                    if ((changed and 3) == 2 && composer.skipping) {
                        composer.skipToGroupEnd()
                    } else {
                        // In branch 1 groupsOpen holds the dismiss action, not a state.
                        SableButton("Got it", groupsOpen as () -> Unit)
                    }
                })
            }
            Unit
        }
        else -> {
            val composer = composer as Composer
            val changed = changed as Int
            if ((changed and 3) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                DialogCard(rememberComposableLambda(-1978692647, true,
                    GuideScreenSlotContent(state as Announcement, 1, groupsOpen as () -> Unit)))
            }
            Unit
        }
    }
}
