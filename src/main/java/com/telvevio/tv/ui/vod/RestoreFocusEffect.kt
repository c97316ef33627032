/*
 * After 60 ms, focuses the restore target when rows exist and the tab focus otherwise; any error
 * thrown by the request is swallowed.
 */
package com.telvevio.tv.ui.vod

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun restoreFocusEffect(rows: List<HomeRow>, restoreFocus: FocusRequester, tabFocus: FocusRequester) {
    delay(60)
    try { if (rows.isNotEmpty()) restoreFocus.requestFocus() else tabFocus.requestFocus() } catch (e: Throwable) {}
}
