/*
 * Bridges Coil's network types and OkHttp, and adds low-level coroutine and arithmetic helpers. A
 * response is converted by regrouping its headers and wrapping its body source. A request is
 * rebuilt by first reading the whole body into a byte string, which is why that conversion
 * suspends. The coroutine helpers call a suspend lambda directly as a two-argument function, using
 * a restricted continuation when the completion's context is EmptyCoroutineContext and a regular
 * one otherwise.
 */
package kotlin

import coil3.network.NetworkHeaders
import coil3.network.NetworkRequest
import coil3.network.NetworkResponse
import coil3.network.SourceResponseBody
import coil3.network.internal.readByteString
import coil3.size.checkNonNegative
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.unboxState
import okhttp3.Headers
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

fun Response.toNetworkResponse(): NetworkResponse {
    // Header names are grouped case-insensitively under their lower-case form.
    val headers = LinkedHashMap<String, MutableList<String>>()
    for ((name, value) in this.headers) {
        // For example, "Accept: a" followed by "accept: b" yields a single "accept" entry holding
        // [a, b].
        headers.getOrPut(name.lowercase()) { ArrayList() }.add(value)
    }
    return NetworkResponse(
        code,
        sentRequestAtMillis,
        receivedResponseAtMillis,
        NetworkHeaders(headers.toMap()),
        body?.source()?.let { SourceResponseBody(it) },
        this,
    )
}

suspend fun NetworkRequest.toRequest(): Request {
    val request = Request.Builder()
    request.url(url)
    // The body is read fully into memory; this is the only suspending step, and a null body stays
    // null.
    request.method(method, body?.readByteString()?.toRequestBody())
    val headerBuilder = Headers.Builder()
    for ((name, values) in headers.asMap()) {
        for (value in values) {
            // Each value of a multi-valued header is added separately, and addUnsafeNonAscii lets
            // values that are not ASCII through.
            headerBuilder.addUnsafeNonAscii(name, value)
        }
    }
    request.headers(headerBuilder.build())
    return request.build()
}

@Suppress("UNCHECKED_CAST")
fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(receiver: R, completion: Continuation<T>): Continuation<Unit> {
    // A lambda compiled as a BaseContinuationImpl builds its own continuation through create.
    if (this is BaseContinuationImpl) return create(receiver, completion)
    val block = this as Function2<R, Continuation<T>, Any?>
    val context = completion.context
    return if (context === EmptyCoroutineContext) {
        object : RestrictedContinuationImpl(completion as Continuation<Any?>) {
            private var label = 0

            /**
             * The first resume rethrows any failure, then starts block. If block suspends, its
             * eventual result arrives as the second resume and is passed on to completion. A third
             * resume is an error.
             */
            override fun invokeSuspend(result: Result<Any?>): Any? = when (label) {
                0 -> {
                    label = 1
                    result.getOrThrow()
                    block.invoke(receiver, this as Continuation<T>)
                }
                1 -> {
                    label = 2
                    result.getOrThrow()
                }
                else -> error("Already completed")
            }
        } as Continuation<Unit>
    } else {
        // A non-empty context needs ContinuationImpl, which carries the context so the
        // continuation can be intercepted.
        object : ContinuationImpl(completion as Continuation<Any?>, context) {
            private var label = 0

            override fun invokeSuspend(result: Result<Any?>): Any? = when (label) {
                0 -> {
                    label = 1
                    result.getOrThrow()
                    block.invoke(receiver, this as Continuation<T>)
                }
                1 -> {
                    label = 2
                    result.getOrThrow()
                }
                else -> error("Already completed")
            }
        } as Continuation<Unit>
    }
}

fun gcd(a: Long, b: Long): Long {
    checkNonNegative("a", a)
    checkNonNegative("b", b)
    if (a == 0L) return b
    if (b == 0L) return a
    // Binary GCD: strip common factors of two, then subtract until equal.
    val aTwos = a.countTrailingZeroBits()
    // Example: a=12 has two trailing zeros, so x=3; b=18 has one, so y=9.
    var x = a shr aTwos
    val bTwos = b.countTrailingZeroBits()
    var y = b shr bTwos
    while (x != y) {
        val delta = x - y
        // delta shr 63 is all ones when delta is negative, so minDeltaOrZero is delta if negative
        // and 0 otherwise, with no branch.
        val minDeltaOrZero = delta and (delta shr 63)
        val absDelta = delta - minDeltaOrZero - minDeltaOrZero
        y += minDeltaOrZero
        // Trace: x=3, y=9 gives delta=-6 and absDelta=6. Then y becomes 3 and x becomes 6 shr 1 =
        // 3, so the loop ends.
        x = absDelta shr absDelta.countTrailingZeroBits()
    }
    // The shared power of two is restored: 3 shl min(2, 1) = 6, which is gcd(12, 18).
    return x shl minOf(aTwos, bTwos)
}

/**
 * Only ContinuationImpl instances go through interception; any other continuation is returned
 * unchanged.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Continuation<T>.intercepted(): Continuation<T> =
    ((this as? ContinuationImpl)?.intercepted() as Continuation<T>?) ?: this

fun of(vararg namesAndValues: String): Headers {
    require(namesAndValues.size % 2 == 0) { "Expected alternating header names and values" }
    @Suppress("UNCHECKED_CAST")
    val trimmed = namesAndValues.clone() as Array<String>
    for (i in trimmed.indices) {
        require(trimmed[i] != null) { "Headers cannot be null" }
        trimmed[i] = trimmed[i].trim()
    }
    // Even indices hold names and odd indices hold their values.
    for (i in 0 until trimmed.size step 2) {
        val name = trimmed[i]
        val value = trimmed[i + 1]
        checkName(name)
        checkValue(value, name)
    }
    return Headers(trimmed)
}

@Suppress("UNCHECKED_CAST")
fun <T, R> ScopeCoroutine<T>.startUndispatchedOrReturn(receiver: R, block: suspend R.() -> T): Any? {
    // block runs immediately on the caller's thread with this coroutine as its continuation; a
    // throw is turned into CompletedExceptionally.
    val result: Any? = try {
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = makeCompletingOnce(result)
    // The block finished without suspending, but if children are still running, the caller is told
    // to suspend.
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    if (state is CompletedExceptionally) throw state.cause
    return state.unboxState()
}

@Suppress("UNCHECKED_CAST")
fun <R, T> (suspend R.() -> T).wrapWithContinuationImpl(receiver: R, completion: Continuation<T>): Any? {
    val context = completion.context
    // The wrapper ends the continuation chain in a BaseContinuationImpl whose invokeSuspend only
    // forwards the result or rethrows it.
    val newCompletion: BaseContinuationImpl = if (context === EmptyCoroutineContext) {
        object : RestrictedContinuationImpl(completion as Continuation<Any?>) {
            override fun invokeSuspend(result: Result<Any?>): Any? = result.getOrThrow()
        }
    } else {
        object : ContinuationImpl(completion as Continuation<Any?>, context) {
            override fun invokeSuspend(result: Result<Any?>): Any? = result.getOrThrow()
        }
    }
    // The result is either block's value or COROUTINE_SUSPENDED, and the caller must handle both.
    return (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, newCompletion as Continuation<T>)
}
