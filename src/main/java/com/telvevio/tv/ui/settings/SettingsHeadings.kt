package com.telvevio.tv.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvevio.tv.BuildConfig
import com.telvevio.tv.Heading
import com.telvevio.tv.ui.theme.Sable

@Composable
internal fun SettingsHeading() {
    Text("Sable Player", color = Sable.TextSecondary, fontSize = 14.sp)
}

@Composable
internal fun AccountSectionHeader() = Heading("ACCOUNT")

@Composable
internal fun GeneralSectionHeader() = Heading("GENERAL")

@Composable
internal fun UpdatesSectionHeader() = Heading("UPDATES")

@Composable
internal fun LiveTvSectionHeader() = Heading("LIVE TV")

@Composable
internal fun LibrarySectionHeader() = Heading("LIBRARY")

@Composable
internal fun AboutSectionHeader() = Heading("ABOUT")

@Composable
internal fun SettingsFooter() {
    Text("Sable Player ${BuildConfig.VERSION_NAME}", color = Sable.TextMuted, fontSize = 12.sp, modifier = Modifier.padding(vertical = 16.dp))
}

/** Refresh intervals in hours; 0 means manual only. */
internal object Intervals {
    fun label(hours: Int): String = if (hours == 0) "Manual only" else "Every $hours hours"

    /** The choice after [hours], wrapping round; an unknown value starts from the first. */
    fun next(hours: Int, choices: List<Int>): Int = choices[(choices.indexOf(hours) + 1) % choices.size]
}
