/*
 * Replacement for the support library's DefaultItemAnimator: item changes show at once.
 */
package android.support.v7.widget;

public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
}
