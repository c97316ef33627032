/*
 * Standalone helpers. A recursive builder flattens a sorted list of byte strings into an
 * int-encoded trie in an okio Buffer. Other helpers check header name and value characters, do
 * overflow-aware long arithmetic, create or empty okio FileSystem paths, and handle chars and
 * readers. The helpers share no state. Only buildTrieRecursive calls itself: each child writes
 * into its own Buffer, which the parent appends after its own node.
 */
package com.telvevio.tv.internal

import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import java.io.Closeable
import java.io.FileNotFoundException
import java.io.IOException
import java.io.Reader
import java.io.StringWriter
import java.math.RoundingMode
import okhttp3.internal.format
import okhttp3.internal.isSensitiveHeader
import okio.Buffer
import okio.ByteString
import okio.FileSystem
import okio.Path

/**
 * Writes the trie node for byteStrings[fromIndex, toIndex) at [byteStringOffset] into [node];
 * child nodes are written after it and addressed relative to [nodeOffset].
 */
fun buildTrieRecursive(
    nodeOffset: Long,
    node: Buffer,
    byteStringOffset: Int,
    byteStrings: ArrayList<ByteString>,
    fromIndex: Int,
    toIndex: Int,
    indexes: ArrayList<Int>,
) {
    // The range must be non-empty, and every string in it must reach byteStringOffset. Distinct
    // bytes are counted by comparing neighbours, so the range must be sorted for equal bytes to
    // sit together.
    require(fromIndex < toIndex)
    for (i in fromIndex until toIndex) {
        require(byteStrings[i].size >= byteStringOffset)
    }
    var start = fromIndex
    var from = byteStrings[start]
    val to = byteStrings[toIndex - 1]
    var prefixIndex = -1
    // A string that ends exactly at this offset is a prefix of the rest. Its index becomes
    // prefixIndex and it leaves the range.
    if (byteStringOffset == from.size) {
        prefixIndex = indexes[start]
        start++
        from = byteStrings[start]
    }
    // When the first and last bytes at this offset differ, a sorted range holds at least two
    // distinct bytes, so it becomes a select node. Otherwise every string shares the byte and the
    // node scans.
    if (from[byteStringOffset] != to[byteStringOffset]) {
        // Select node: one choice per distinct byte at this offset.
        var selectChoiceCount = 1
        for (i in start + 1 until toIndex) {
            if (byteStrings[i - 1][byteStringOffset] != byteStrings[i][byteStringOffset]) {
                selectChoiceCount++
            }
        }
        // Offsets count ints: those already in node, plus nodeOffset, 2 header ints, one byte per
        // choice and one pointer per choice. For example, an empty node with nodeOffset 0 and 3
        // choices puts its children at int 8.
        val childNodesOffset = node.size / 4 + nodeOffset + 2 + selectChoiceCount * 2
        node.writeInt(selectChoiceCount)
        node.writeInt(prefixIndex)
        for (i in start until toIndex) {
            val rangeByte = byteStrings[i][byteStringOffset]
            if (i == start || rangeByte != byteStrings[i - 1][byteStringOffset]) {
                // Bytes are stored unsigned, from 0 to 255, in ascending order.
                node.writeInt(rangeByte.toInt() and 0xff)
            }
        }
        val childNodes = Buffer()
        var rangeStart = start
        // Each pass finds the run of strings that share one byte at this offset and emits one
        // pointer entry for that run.
        while (rangeStart < toIndex) {
            val rangeByte = byteStrings[rangeStart][byteStringOffset]
            var rangeEnd = toIndex
            for (i in rangeStart + 1 until toIndex) {
                if (rangeByte != byteStrings[i][byteStringOffset]) {
                    rangeEnd = i
                    break
                }
            }
            // A run of one string that ends right after this byte stores its index directly, as a
            // value of 0 or more. Any other run stores its child's absolute int offset, negated.
            if (rangeStart + 1 == rangeEnd && byteStringOffset + 1 == byteStrings[rangeStart].size) {
                node.writeInt(indexes[rangeStart])
            } else {
                // Children are appended in order, so the current size of childNodes in ints, plus
                // childNodesOffset, is where this child will start.
                node.writeInt((childNodes.size / 4 + childNodesOffset).toInt() * -1)
                buildTrieRecursive(childNodesOffset, childNodes, byteStringOffset + 1, byteStrings, rangeStart, rangeEnd, indexes)
            }
            rangeStart = rangeEnd
        }
        // The children go right after this node's pointer table, which matches the offset computed
        // before it.
        node.writeAll(childNodes)
    } else {
        // Scan node: the bytes shared by every string in the range.
        var scanByteCount = 0
        // Only the first and last strings are compared. Because the range is sorted, the bytes
        // they share are shared by all, and the count is at least 1 since they match at
        // byteStringOffset.
        for (i in byteStringOffset until minOf(from.size, to.size)) {
            if (from[i] == to[i]) scanByteCount++ else break
        }
        val childNodesOffset = node.size / 4 + nodeOffset + 2 + scanByteCount + 1L
        // A negative first int marks a scan node, while a select node stores a positive choice
        // count there.
        node.writeInt(-scanByteCount)
        node.writeInt(prefixIndex)
        val scanEnd = scanByteCount + byteStringOffset
        for (i in byteStringOffset until scanEnd) {
            node.writeInt(from[i].toInt() and 0xff)
        }
        // With one string left, it must end exactly at scanEnd, and its index is stored in place
        // of a child pointer.
        if (start + 1 == toIndex) {
            check(scanEnd == byteStrings[start].size)
            node.writeInt(indexes[start])
        } else {
            val childNodes = Buffer()
            // childNodes is still empty here, so the pointer is just the negated childNodesOffset.
            node.writeInt((childNodes.size / 4 + childNodesOffset).toInt() * -1)
            buildTrieRecursive(childNodesOffset, childNodes, scanEnd, byteStrings, start, toIndex, indexes)
            node.writeAll(childNodes)
        }
    }
}

/**
 * Header names must be non-empty and made only of visible ASCII from 0x21 to 0x7e, which rules out
 * spaces, control characters and non-ASCII.
 */
fun checkName(name: String) {
    require(name.isNotEmpty()) { "name is empty" }
    for (i in name.indices) {
        val c = name[i]
        require(c in '\u0021'..'\u007e') {
            format("Unexpected char %#04x at %d in header name: %s", c.code, i, name)
        }
    }
}

fun checkRadix(radix: Int) {
    if (radix !in 2..36) {
        throw IllegalArgumentException("radix $radix was not in valid range ${2..36}")
    }
}

/**
 * Values also allow tab and space. The error message leaves out the value when isSensitiveHeader
 * reports the name as sensitive.
 */
fun checkValue(value: String, name: String) {
    for (i in value.indices) {
        val c = value[i]
        require(c == '\t' || c in '\u0020'..'\u007e') {
            format("Unexpected char %#04x at %d in %s value", c.code, i, name) +
                (if (isSensitiveHeader(name)) "" else ": $value")
        }
    }
}

fun checkedAdd(a: Long, b: Long): Long {
    val result = a + b
    // Overflow is possible only when a and b share a sign and the result's sign differs. For
    // example, Long.MAX_VALUE + 1 wraps negative and throws.
    if (!(((a xor b) < 0L) or ((a xor result) >= 0L))) {
        throw ArithmeticException("overflow: checkedAdd($a, $b)")
    }
    return result
}

/** Creates [path] as an empty file if it doesn't exist yet. */
fun FileSystem.createFile(path: Path) {
    // An existing file is left untouched. A RuntimeException from close propagates, and any other
    // exception from close is ignored.
    if (!exists(path)) {
        val sink: Closeable = sink(path, false)
        try {
            sink.close()
        } catch (e: RuntimeException) {
            throw e
        } catch (_: Exception) {
        }
    }
}

/** Recursively deletes everything inside [directory], throwing the first failure at the end. */
fun FileSystem.deleteContents(directory: Path) {
    // A missing directory is treated as already empty. Subdirectories are emptied depth-first
    // before being deleted. Deletion goes on after a failure, and only the first IOException is
    // thrown.
    val files = try {
        list(directory)
    } catch (_: FileNotFoundException) {
        return
    }
    var exception: IOException? = null
    for (file in files) {
        try {
            if (metadata(file).isDirectory) {
                deleteContents(file)
            }
            delete(file)
        } catch (e: IOException) {
            if (exception == null) {
                exception = e
            }
        }
    }
    if (exception != null) {
        throw exception
    }
}

fun divide(p: Long, q: Long, mode: RoundingMode): Long {
    // Division by zero throws ArithmeticException here. The quotient truncates toward zero and is
    // then moved one step away from zero when the mode asks for it.
    val div = p / q
    val rem = p - q * div
    if (rem == 0L) {
        return div
    }
    // 1 when p / q is positive, -1 when negative.
    val signum = ((p xor q) shr 63).toInt() or 1
    val increment = when (mode) {
        RoundingMode.UNNECESSARY -> {
            // rem is non-zero at this point, so UNNECESSARY always throws here.
            if (rem != 0L) {
                throw ArithmeticException("mode was UNNECESSARY, but rounding was necessary")
            }
            false
        }
        RoundingMode.DOWN -> false
        // For -7/2, div is -3, rem is -1 and signum is -1, so FLOOR gives -4.
        RoundingMode.FLOOR -> signum < 0
        RoundingMode.UP -> true
        RoundingMode.CEILING -> signum > 0
        RoundingMode.HALF_DOWN, RoundingMode.HALF_UP, RoundingMode.HALF_EVEN -> {
            val absRem = Math.abs(rem)
            // This compares absRem with the distance left to |q| instead of doubling absRem, so it
            // cannot overflow. A positive value means more than half remains. For example, 7/2
            // with HALF_EVEN gives div 3, rem 1 and a tie, and the odd 3 becomes 4.
            val cmpRemToHalfDivisor = absRem - (Math.abs(q) - absRem)
            if (cmpRemToHalfDivisor == 0L) {
                mode == RoundingMode.HALF_UP || (mode == RoundingMode.HALF_EVEN && (div and 1L) != 0L)
            } else {
                cmpRemToHalfDivisor > 0L
            }
        }
        else -> throw AssertionError()
    }
    return if (increment) div + signum else div
}

/**
 * Two nulls are equal through the identity check, and a null a is never equal to a non-null b.
 */
fun equal(a: Any?, b: Any?): Boolean = a === b || (a != null && a == b)

fun Char.equals(other: Char, ignoreCase: Boolean): Boolean {
    if (this == other) return true
    if (!ignoreCase) return false
    val thisUpper = Character.toUpperCase(this)
    val otherUpper = Character.toUpperCase(other)
    // Uppercase is compared first, then the lowercase of those uppercase forms, so characters
    // whose uppercase forms differ can still match through their lowercase.
    return thisUpper == otherUpper || Character.toLowerCase(thisUpper) == Character.toLowerCase(otherUpper)
}

/**
 * Adds Unicode space separators such as the no-break space, which Character.isWhitespace leaves
 * out.
 */
fun Char.isWhitespace(): Boolean = Character.isWhitespace(this) || Character.isSpaceChar(this)

/**
 * Only the exact, case-sensitive strings GET and HEAD are refused a body.
 */
fun permitsRequestBody(method: String): Boolean = !(method == "GET" || method == "HEAD")

/**
 * Reads chunks of 8192 characters until read returns -1, and leaves closing the reader to the
 * caller.
 */
fun Reader.readText(): String {
    val buffer = StringWriter()
    val chars = CharArray(8192)
    var read = read(chars)
    while (read >= 0) {
        buffer.write(chars, 0, read)
        read = read(chars)
    }
    return buffer.toString()
}

fun saturatedMultiply(a: Long, b: Long): Long {
    // The total leading zeros of a, its inverse, b and its inverse show roughly how many bits the
    // product needs. Above 65, the plain product fits.
    val leadingZeros = a.countLeadingZeroBits() + a.inv().countLeadingZeroBits() +
        b.countLeadingZeroBits() + b.inv().countLeadingZeroBits()
    if (leadingZeros > 65) {
        return a * b
    }
    // Long.MAX_VALUE for a positive result, Long.MIN_VALUE for a negative one.
    val limit = ((a xor b) ushr 63) + Long.MAX_VALUE
    // Below 64 the product surely overflows. A negative a times Long.MIN_VALUE is caught here,
    // because -1 times MIN_VALUE gives MIN_VALUE again and would pass the division check.
    if ((leadingZeros < 64) or ((b == Long.MIN_VALUE) and (a < 0L))) {
        return limit
    }
    val result = a * b
    if (a != 0L && result / a != b) {
        return limit
    }
    return result
}

/**
 * Treats v as unsigned: the top 53 bits are scaled by 2048 and the low 11 bits are added. For
 * example, -1 becomes about 1.8446744073709552E19.
 */
fun ulongToDouble(v: Long): Double = (v ushr 11).toDouble() * 2048 + (v and 2047L)
