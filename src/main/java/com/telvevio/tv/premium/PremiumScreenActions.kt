/*
 * Forwards trial start and device deactivation straight to the license manager.
 */
package com.telvevio.tv.premium

internal suspend fun startTrialRequest(manager: LicenseManager) = manager.startTrial()

internal suspend fun deactivateDeviceRequest(manager: LicenseManager) = manager.deactivate()
