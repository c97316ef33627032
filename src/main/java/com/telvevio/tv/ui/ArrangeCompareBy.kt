/*
 * Orders guide rows by channel name, or orders semantics nodes by a wrapped comparator and breaks
 * ties with layout-node Z order. The file-level suppression is what lets it reach Compose's
 * internal LayoutNode.ZComparator.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.telvevio.tv.ui

import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.semantics.SemanticsNode
import com.telvevio.tv.data.GuideRow

internal class ArrangeCompareBy(
    private val comparator: Comparator<Any?>,
    private val classId: Int,
) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = when (classId) {
        0 -> comparator.compare((a as GuideRow).channel.name, (b as GuideRow).channel.name)
        else -> {
            val c = comparator.compare(a, b)
            if (c != 0) c else LayoutNode.ZComparator.compare(
                (a as SemanticsNode).layoutNode,
                (b as SemanticsNode).layoutNode
            )
        }
    }
}
