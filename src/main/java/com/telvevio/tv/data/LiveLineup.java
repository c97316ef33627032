/*
 * Bundles guide rows, category names and a flag for sorting within a group by number. Equality and
 * hashing use all three fields, so two lineups are equal only when both lists match element by
 * element in order and the flags agree.
 */
package com.telvevio.tv.data;

import java.util.ArrayList;
import java.util.List;

public final class LiveLineup {
    public final ArrayList<GuideRow> rows;
    public final List<String> categories;
    public final boolean sortWithinByNumber;

    public LiveLineup(ArrayList<GuideRow> rows, List<String> categories, boolean sortWithinByNumber) {
        this.rows = rows;
        this.categories = categories;
        this.sortWithinByNumber = sortWithinByNumber;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LiveLineup)) {
            return false;
        }
        LiveLineup liveLineup = (LiveLineup) other;
        return this.rows.equals(liveLineup.rows) && this.categories.equals(liveLineup.categories) && this.sortWithinByNumber == liveLineup.sortWithinByNumber;
    }

    public final int hashCode() {
        int m = (this.rows.hashCode() * 31) + this.categories.hashCode();
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false. For example,
        // rows hash 1 and categories hash 2 with the flag true give (1*31+2)*31+1231, which is
        // 2254.
        return (m * 31) + (this.sortWithinByNumber ? 1231 : 1237);
    }

    public final String toString() {
        return "LiveLineup(rows=" + this.rows + ", categories=" + this.categories + ", sortWithinByNumber=" + this.sortWithinByNumber + ")";
    }
}
