package com.belnoRex;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * LayoutManager for a {@link RecyclerView} that picks the number of
 * columns of a grid from the width of the attached view.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the layout manager does not keep a detached view alive. It is empty when no view is
     * attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * The last known value specified in either the constructor or the
     * setter setSpanCount.
     */
    protected int spanCount;

    /**
     * Creates the layout manager.
     * @param context
     * @param columnCount The minimum number of columns.
     */
    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        // Starts empty so get() returns null before attachment.
        recyclerViewRef= new WeakReference<>(null);
    }

    /**
     * Computes the optimum span count.
     * @return The new span count.
     */
    protected final int computeSpanCount(int minColumnCount) {
        // The result is never below minColumnCount, which must be at least 1 because it is used as
        // a divisor.
        int spanCount = minColumnCount;
        RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            spanCount = minColumnCount;
        } else {
            //If it hasn't been measured yet, width could return 0.
            if (rv.getWidth() == 0) {
                //get notified when measured and try again
                ViewTreeObserver observer = rv.getViewTreeObserver();
                // Width is not yet known; the listener removes itself after the first layout and
                // recomputes.
                observer.addOnGlobalLayoutListener(new SpanCountUpdater(rv));
                spanCount = minColumnCount;
            } else {
                Context context = rv.getContext();
                if (DisplayUtils.isLargeScreen(context)) {
                    int width = rv.getWidth();//the available space
                    //try up to 9 span counts from the minimum, take the one
                    //whose column width is closest to the target width
                    int minimumScreenWidth = DisplayUtils.getMinScreenWidth(context);
                    // Example: minimum screen width 600 and minColumnCount 2 give a target of 300.
                    // With a view width of 1200, counts 2, 3, 4, 5 give errors 300, 100, 0, 60;
                    // the rise at 5 returns 4.
                    int bestTargetWidth = minimumScreenWidth / minColumnCount;
                    int minError = Integer.MAX_VALUE;
                    int bestSpanCount = minColumnCount;
                    int lastError = Integer.MAX_VALUE;
                    // Tries minColumnCount through minColumnCount+8 and stops early once the error
                    // grows.
                    for (int i = 0; i < 9; i++) {
                        int nextCount = spanCount + i;
                        int colWidth = width / nextCount;
                        int error = colWidth - bestTargetWidth;
                        error = Math.abs(error);
                        if (error < minError) {
                            bestSpanCount = nextCount;
                            minError = error;
                        } else {
                            // An equal error neither replaces the best count nor stops the search.
                            if (error > lastError) {
                                //now it is getting worse, so return it
                                return bestSpanCount;
                            }
                        }
                        lastError = error;
                    }
                    spanCount = bestSpanCount;
                } else {
                    spanCount = minColumnCount;
                }
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The stored count is used as the minimum; the result goes to super.setSpanCount, so the
        // minimum stays the same for later recomputes.
        int spanCount = computeSpanCount(ColumnGridLayoutManager
                .this.spanCount);
        super.setSpanCount(spanCount);
    }

    /**
     * Drops the reference to the detached view.
     * @param view
     * @param recycler
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView
            .Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // A fresh empty reference makes computeSpanCount fall back to the minimum while detached.
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // A count set by a caller becomes the minimum; recomputes bypass this.
        this.spanCount = spanCount;
    }

    /**
     * A listener to notify when measurement is ready.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        /**
         * Creates the instance.
         * @param view
         */
        public SpanCountUpdater(RecyclerView view) {
            this.recyclerView = view;
        }

        /**
         * After layout, recomputes the span count.
         */
        @Override
        public final void onGlobalLayout() {
            // Below API 16 only the deprecated name exists. Removing the listener first makes it
            // run once per registration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(
                        this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(
                        this);
            }
            ColumnGridLayoutManager.super.setSpanCount(
                    computeSpanCount(
                            ColumnGridLayoutManager.this.spanCount));
        }
    }
}
