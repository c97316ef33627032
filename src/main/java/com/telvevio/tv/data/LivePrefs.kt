package com.telvevio.tv.data

/**
 * Pairs the chosen sort with the sequentialNumbers flag.
 */
data class LivePrefs(val sort: LiveSort, val sequentialNumbers: Boolean)

/** Channel order in the guide: by group (the provider's order), by number or by name. */
enum class LiveSort(val label: String) { CATEGORY("By group"), NUMBER("By number"), NAME("By name") }
