package com.telvevio.tv.premium

/** What the licence server's /api/info says about buying Premium. */
data class PremiumInfo(
    val price: String,
    val buyUrl: String,
    val supportEmail: String,
    val trialsEnabled: Boolean,
    val trialDays: Int,
)
