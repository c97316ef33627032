/*
 * Suspending effect that asks vm.ensureLoaded to load this kind, passing false.
 */
package com.telvevio.tv.ui.vod

import com.telvevio.tv.data.VodKind

internal suspend fun ensureLoadedEffect(vm: VodViewModel, kind: VodKind) { vm.ensureLoaded(kind, false) }
