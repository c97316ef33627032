package com.telvevio.tv.premium

/**
 * Runs action only when busy is false; all three classIds behave identically.
 */
class UnlessBusyAction(
    val busy: Boolean,
    val action: () -> Unit,
    val classId: Int,
) : () -> Unit {

    /**
     * busy is fixed when this action is built, so a press checks the busy value from that moment,
     * not the current one.
     */
    override fun invoke() {
        when (classId) {
            0 -> {
                if (!busy) action()
                Unit
            }
            1 -> {
                if (!busy) action()
                Unit
            }
            else -> {
                if (!busy) action()
                Unit
            }
        }
    }
}
