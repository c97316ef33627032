package com.telvevio.tv.premium

/**
 * Sealed result: Ok, or Error with a message; a when over it needs no else.
 */
sealed interface LicenseResult {
    data object Ok : LicenseResult

    data class Error(val message: String) : LicenseResult
}
