/*
 * Builds LazyRow item keys: a poster key appends its position, so one item repeated in a row still
 * gives distinct keys such as abc#0 and abc#3, while a resume entry uses its key unchanged.
 */
package com.telvevio.tv.ui.vod

import com.telvevio.tv.data.ResumeEntry
import com.telvevio.tv.data.VodItem

internal object VodItemKeys {
    fun poster(index: Int, item: VodItem): String = "${item.key}#$index"
    fun resume(item: ResumeEntry): String = item.key
}
