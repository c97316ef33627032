package com.telvevio.tv.premium

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

/**
 * classIds 0 and 1 both draw a QrCode; any other id draws a DigitOverlay with the same text and
 * modifier.
 */
public final /* synthetic */ class PremiumScreenKtExternalSyntheticLambda11(
    val f0: String,
    val f1: Modifier,
    val f2: Int,
    val classId: Int,
) : (Any?, Any?) -> Unit {

    override fun invoke(p0: Any?, p1: Any?) {
        val composer = p0 as Composer
        p1 as Int
        when (classId) {
            0, 1 -> {
                // Setting bit 1 in the changed flags forces this recomposition to run rather than
                // be skipped.
                QrCode(f0, f1, composer, updateChangedFlags(f2 or 1))
                Unit
            }
            else -> {
                DigitOverlay(f0, f1, composer, updateChangedFlags(f2 or 1))
                Unit
            }
        }
    }
}
