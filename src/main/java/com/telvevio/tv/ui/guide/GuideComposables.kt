/*
 * Holds GuideLoadingContent as a composable lambda for the loading state.
 */
package com.telvevio.tv.ui.guide

import androidx.compose.runtime.Composable

object GuideComposables {
    val loadingContent: @Composable () -> Unit = { GuideLoadingContent() }
}
