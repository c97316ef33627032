package com.telvevio.tv.ui.search

import com.telvevio.tv.data.GuideRow

/** Resultado de canal: canal + programa atual (se houver) + flag de match no programa. */
data class ChannelHit(val row: GuideRow, val nowTitle: String?, val matchedOnProgram: Boolean)
