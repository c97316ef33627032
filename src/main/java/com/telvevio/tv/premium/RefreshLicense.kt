package com.telvevio.tv.premium

/** Force a fresh check of this device's license status. */
internal suspend fun refreshLicense(manager: LicenseManager) {
    // Passing true forces the refresh instead of using a cached status.
    manager.refresh(true)
}
