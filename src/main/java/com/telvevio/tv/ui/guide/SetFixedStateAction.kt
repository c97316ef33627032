/*
 * Zero-argument action that writes a fixed value into a shared MutableState, picked by classId.
 * Ids 0 and 1 write false, 4 and 5 write true, 3 writes an empty string, 6 writes null, 7 writes
 * XTREAM, and any other id writes M3U. Branch 2 is the only one that reads the state: it removes
 * the last character.
 */
package com.telvevio.tv.ui.guide

import androidx.compose.runtime.MutableState
import com.telvevio.tv.data.SourceType

class SetFixedStateAction(
    private val classId: Int,
    private val state: MutableState<Any?>,
) : () -> Any? {
    override fun invoke(): Any? = when (classId) {
        0 -> {
            val groupsOpen = state
            groupsOpen.value = false
            Unit
        }
        1 -> {
            val s = state
            s.value = false
            Unit
        }
        2 -> {
            val s = state
            // dropLast on an empty string returns an empty string, so the state stays empty. A
            // value that is not a String fails the cast.
            s.value = (s.value as String).dropLast(1)
            Unit
        }
        3 -> {
            val s = state
            s.value = ""
            Unit
        }
        4 -> {
            val groupsOpen = state
            groupsOpen.value = true
            Unit
        }
        5 -> {
            val groupsOpen = state
            groupsOpen.value = true
            Unit
        }
        6 -> {
            val s = state
            s.value = null
            Unit
        }
        7 -> {
            val s = state
            s.value = SourceType.XTREAM
            Unit
        }
        else -> {
            val s = state
            s.value = SourceType.M3U
            Unit
        }
    }
}
