package com.telvevio.tv.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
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

internal class ComponentsComposeLambda(
    private val changed: Int,
    private val classId: Int,
    private val first: Any,
    private val second: Any
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) {
        val flags = updateChangedFlags(changed or 1)
        // classId picks the target composable, and first and second are cast to its parameter
        // types. A mismatched pair throws ClassCastException.
        when (classId) {
            0 -> ToastHost(first as ToastState, second as Modifier, composer, flags)
            1 -> PremiumScreen(first as PremiumState, second as LicenseManager, composer, flags)
            2 -> UpdatePill(first as UpdateStatus, second as Modifier, composer, flags)
            3 -> UpdateDialog(first as UpdateViewModel, second as UpdateState, composer, flags)
            else -> AnnouncementDialog(first as Announcement, second as () -> Unit, composer, flags)
        }
    }
}
