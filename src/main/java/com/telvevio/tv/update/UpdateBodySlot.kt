/*
 * Draws one body-style composable, chosen by kind, from the stored subject and flag. Kinds 0 and 1
 * read subject as a String, and every other kind reads it as a Modifier.
 */
package com.telvevio.tv.update

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telvevio.tv.premium.Body as PremiumBody
import com.telvevio.tv.ui.components.Body

internal class UpdateBodySlot(
    private val subject: Any,
    private val flag: Boolean,
    private val changed: Int,
    private val flags: Int,
    private val kind: Int,
) {
    @Composable
    operator fun invoke() {
        when (kind) {
            // The subject's runtime type must match the cast for this kind, or composition throws.
            0 -> Body(text = subject as String, dim = flag)
            1 -> PremiumBody(subject as String, flag)
            else -> LiveBadge(subject as Modifier, flag)
        }
    }
}
