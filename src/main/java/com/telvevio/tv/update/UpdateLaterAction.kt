/*
 * Click handler that calls model.later() only when the update is neither mandatory nor busy, and
 * otherwise does nothing.
 */
package com.telvevio.tv.update

internal class UpdateLaterAction(
    private val mandatory: Boolean,
    private val busy: Boolean,
    private val model: UpdateViewModel,
) : () -> Unit {
    override fun invoke() {
                    if (!mandatory && !busy) model.later()
    }
}
