/*
 * Extends an ArrangeThenBy with channel number (classId 0) or channel order as the next key, used
 * only when the earlier keys compare equal.
 */
package com.telvevio.tv.ui

import com.telvevio.tv.data.GuideRow

internal class ArrangeThenByChannel(
    private val thenBy: ArrangeThenBy,
    private val classId: Int,
) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = when (classId) {
        0 -> thenBy.then { a, b -> compareValues((a as GuideRow).channel.number, (b as GuideRow).channel.number) }.compare(a, b)
        else -> thenBy.then { a, b -> compareValues((a as GuideRow).channel.order, (b as GuideRow).channel.order) }.compare(a, b)
    }
}
