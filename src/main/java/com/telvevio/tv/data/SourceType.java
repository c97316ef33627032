/*
 * Declares exactly two source kinds, M3U and XTREAM, with ordinals 0 and 1.
 */
package com.telvevio.tv.data;

public enum SourceType {
    M3U,
    XTREAM
}
