/*
 * Immutable value pairing two long timestamps, compared and hashed by both fields.
 */
package com.telvevio.tv.ui;

/**
 * Timestamps of the stored playlist and EPG data.
 */
public final class LibraryInfo {
    public final long playlistAt;
    public final long epgAt;

    public LibraryInfo(long playlistAt, long epgAt) {
        this.playlistAt = playlistAt;
        this.epgAt = epgAt;
    }

    @Override
    public final int hashCode() {
        // Each long is folded by XORing its high and low 32 bits, as Long.hashCode does; the
        // playlist hash is multiplied by 31 before adding the EPG hash.
        return (int) (playlistAt ^ playlistAt >>> 32) * 31 + (int) (epgAt ^ epgAt >>> 32);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also rejects null.
        if (!(o instanceof LibraryInfo)) {
            return false;
        }
        LibraryInfo info = (LibraryInfo) o;
        if (playlistAt != info.playlistAt) {
            return false;
        }
        return epgAt == info.epgAt;
    }

    @Override
    public final String toString() {
        return "LibraryInfo(playlistAt=" + playlistAt + ", epgAt=" + epgAt + ")";
    }
}
