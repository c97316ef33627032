/*
 * Waits 160 ms, then writes target, which may be null, into hero.
 */
package com.telvevio.tv.ui.vod

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun heroDelayEffect(target: HeroData?, hero: MutableState<HeroData?>) {
    delay(160)
    hero.value = target
}
