/*
 * Adds one more tie-breaker to a comparator chain, chosen by classId: channel order after an
 * ArrangeThenByChannel, or semantics node id after an ArrangeCompareBy. The last case instead
 * ranks rows by category through a name-to-rank map.
 */
package com.telvevio.tv.ui

import androidx.compose.ui.semantics.SemanticsNode
import com.telvevio.tv.data.GuideRow
import com.telvevio.tv.data.categoryName

internal class ArrangeThenBy(
    private val classId: Int,
    private val thenBy: Any,
) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = when (classId) {
        0 -> (thenBy as ArrangeThenByChannel).then { a, b -> compareValues((a as GuideRow).channel.order, (b as GuideRow).channel.order) }.compare(a, b)
        1 -> (thenBy as ArrangeCompareBy).then { a, b -> compareValues((a as SemanticsNode).id, (b as SemanticsNode).id) }.compare(a, b)
        else -> {
            // A category missing from the map ranks at Int.MAX_VALUE, so with {News=0, Sports=1} a
            // Movies row sorts after both.
            val byCategory = compareValues(
                (thenBy as Map<String, Int>)[(a as GuideRow).channel.categoryName] ?: Int.MAX_VALUE,
                thenBy[(b as GuideRow).channel.categoryName] ?: Int.MAX_VALUE,
            )
            byCategory
        }
    }
}
