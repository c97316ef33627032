/*
 * Suspends while the manager activates the key and returns its result.
 */
package com.telvevio.tv.premium

internal suspend fun activateLicenseKey(manager: LicenseManager, key: String) = manager.activate(key)
