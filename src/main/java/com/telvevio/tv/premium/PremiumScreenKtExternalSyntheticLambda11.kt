package com.telvevio.tv.premium

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telvevio.tv.ui.guide.DigitOverlay

/**
 * classIds 0 and 1 both draw a QrCode; any other id draws a DigitOverlay with the same text and
 * modifier.
 */
public final /* synthetic */ class PremiumScreenKtExternalSyntheticLambda11(
    val f0: String,
    val f1: Modifier,
    val classId: Int,
) {

    @Composable
    operator fun invoke() {
        when (classId) {
            0, 1 -> {
                QrCode(f0, f1)
                Unit
            }
            else -> {
                DigitOverlay(f0, f1)
                Unit
            }
        }
    }
}
