package com.telvevio.tv.ui.components

import androidx.compose.runtime.compositionLocalOf
import com.telvevio.tv.ui.UpdateStatus

/** The library refresh status for the screen's top bar; null where no status is shown. */
internal val LocalUpdateStatus = compositionLocalOf<UpdateStatus?> { null }
