/*
 * Draws a QR code for classId 0 or 1 and a digit overlay for any other classId, passing the same
 * text and modifier to either.
 */
package com.telvevio.tv.premium

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telvevio.tv.ui.guide.DigitOverlay

class QrCodeOrDigitsContent(
    val text: String,
    val modifier: Modifier,
    val classId: Int,
) {

    @Composable
    operator fun invoke() {
        when (classId) {
            0, 1 -> {
                QrCode(text, modifier)
                Unit
            }
            else -> {
                DigitOverlay(text, modifier)
                Unit
            }
        }
    }
}
