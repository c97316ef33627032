package com.telvevio.tv.ui

import com.telvevio.tv.data.GuideRow

/** Outcome of arranging the guide rows. */
internal data class Arranged(
    val rows: List<GuideRow>,
    val groups: ArrayList<String>,
    val provider: ArrayList<String>,
)
