/*
 * Runs a stored action gated by a shared state, chosen by classId. Branch 0 sets the state to
 * false and then always runs the action. Every other branch runs the action only when the state
 * currently holds true, and leaves the state unchanged.
 */
package com.telvevio.tv.ui.guide

import androidx.compose.runtime.MutableState

class GatedAction(
    private val action: () -> Unit,
    private val state: MutableState<Any?>,
    private val classId: Int,
) : () -> Any? {
    override fun invoke(): Any? = when (classId) {
        0 -> {
            val groupsOpen = state
            val action = action
            groupsOpen.value = false
            action()
            Unit
        }
        1 -> {
            val expanded = state
            val action = action
            if (expanded.value as Boolean) { action() }
            Unit
        }
        2 -> {
            val arrived = state
            val action = action
            if (arrived.value as Boolean) { action() }
            Unit
        }
        else -> {
            val expanded = state
            val action = action
            if (expanded.value as Boolean) { action() }
            Unit
        }
    }
}
