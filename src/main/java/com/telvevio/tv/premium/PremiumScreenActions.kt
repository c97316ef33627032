package com.telvevio.tv.premium

/**
 * Thin wrappers so these calls can be passed as the action of performLicenseAction.
 */
private suspend fun startTrialAction(manager: LicenseManager) = manager.startTrial()

private suspend fun deactivateAction(manager: LicenseManager) = manager.deactivate()
