/*
 * Keeps HeroText's arguments and replays them on invoke. Both classId branches make the identical
 * call, so classId never changes what is drawn.
 */
package com.telvevio.tv.ui.vod

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class HeroTextCall(
    private val data: HeroData,
    private val modifier: Modifier,
    private val first: Int,
    private val second: Int,
    private val classId: Int,
) {
    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> HeroText(
                data,
                modifier,
                first,
                second,
            )

            else -> HeroText(
                data,
                modifier,
                first,
                second,
            )
        }
    }
}
