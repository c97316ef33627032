/*
 * Names three entitlement levels; declaration order fixes each constant's ordinal.
 */
package com.telvevio.tv.premium;

/** Entitlement tiers. */
public enum Tier {
    FREE,
    TRIAL,
    PREMIUM
}
