/*
 * Replays MetaRow for the stored hero data. Both classId branches make the same call.
 */
package com.telvevio.tv.ui.vod

import androidx.compose.runtime.Composable

class MetaRowContent(
    private val data: HeroData,
    private val classId: Int,
) {
    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> MetaRow(
                data,
            )

            else -> MetaRow(data)
        }
    }
}
