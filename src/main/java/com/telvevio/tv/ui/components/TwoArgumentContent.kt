/*
 * Dispatches to one of five two-argument composables chosen by classId, casting the untyped first
 * and second to that composable's parameter types.
 */
package com.telvevio.tv.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telvevio.tv.premium.LicenseManager
import com.telvevio.tv.premium.PremiumScreen
import com.telvevio.tv.premium.PremiumState
import com.telvevio.tv.ui.UpdateStatus
import com.telvevio.tv.update.Announcement
import com.telvevio.tv.update.AnnouncementDialog
import com.telvevio.tv.update.UpdateDialog
import com.telvevio.tv.update.UpdateState
import com.telvevio.tv.update.UpdateViewModel

internal class TwoArgumentContent(
    private val classId: Int,
    private val first: Any,
    private val second: Any
) {
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        // A classId paired with the wrong argument types fails its cast during composition. Any id
        // other than 0 to 3, including negatives, selects AnnouncementDialog.
        when (classId) {
            0 -> ToastHost(first as ToastState, second as Modifier)
            1 -> PremiumScreen(first as PremiumState, second as LicenseManager)
            2 -> UpdatePill(first as UpdateStatus, second as Modifier)
            3 -> UpdateDialog(first as UpdateViewModel, second as UpdateState)
            else -> AnnouncementDialog(first as Announcement, second as () -> Unit)
        }
    }
}
