package com.telvevio.tv.premium

/**
 * Wraps a callback so that it runs only while busy is false.
 */
class BusyGuard(
    val busy: Boolean,
) : (Any?) -> Any? {

    /**
     * action must be a () -> Unit; any other value fails with ClassCastException.
     */
    override fun invoke(action: Any?): Any {
        val inner = action as () -> Unit
        // classId 0 is passed, but every id of that class behaves the same.
        return UnlessBusyAction(busy, inner, 0)
    }
}
