/*
 * Declares exactly two VodKind values, MOVIE and SERIES, with ordinals 0 and 1.
 */
package com.telvevio.tv.data;

public enum VodKind {
    MOVIE,
    SERIES
}
