package com.telvevio.tv.data

/**
 * Pairs the chosen sort with the sequentialNumbers flag.
 */
data class LivePrefs(val sort: LiveSort, val sequentialNumbers: Boolean)
