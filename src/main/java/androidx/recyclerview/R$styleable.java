/*
 * Holds one fixed int array of attribute resource IDs under the name RecyclerView, read by index.
 */
package androidx.recyclerview;

public abstract class R$styleable {
    public static final int[] RecyclerView = new int[]{16842948, 16842987, 16842993, 2130837516, 2130837517, 2130837518, 2130837519, 2130837520, 2130837541, 2130837557, 2130837577, 2130837578};
}
