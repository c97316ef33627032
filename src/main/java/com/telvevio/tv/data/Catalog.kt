package com.telvevio.tv.data

/** A list of items together with their category names. */
data class Catalog(
    val items: List<VodItem>,
    /** Category names for [items]. */
    val categories: List<String>,
)
