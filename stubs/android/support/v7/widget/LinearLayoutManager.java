/*
 * Replacement for the support library's LinearLayoutManager: RecyclerView here lays its items out
 * vertically, as this manager asks.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int VERTICAL = 1;

    /**
     * The orientation and reverseLayout are ignored here; the support library's manager honours
     * both.
     */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    }
}
