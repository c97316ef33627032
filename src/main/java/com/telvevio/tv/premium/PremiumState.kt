package com.telvevio.tv.premium

/** Everything the Premium page needs to render. */
data class PremiumState(
    val tier: Tier,
    val trialEndsAt: Long? = null,
    val trialAvailable: Boolean?,
    val key: String? = null,
    val keyExpiresAt: Long? = null,
    val info: PremiumInfo,
    val notice: String?,
)
