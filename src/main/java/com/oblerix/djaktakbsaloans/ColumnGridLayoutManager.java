/*
 * Grid layout manager that, in portrait orientation, picks a column count so each cell's width
 * comes closest to a target width: DisplayUtils.getScreenSize divided by the current span count.
 * The count is recalculated when the manager is attached to a window; if the RecyclerView has no
 * width yet, a one-shot global layout listener recalculates it after layout. The view is held
 * through a WeakReference that is cleared on detach, and setSpanCount mirrors each value into a
 * field that the next calculation starts from.
 */
package com.oblerix.djaktakbsaloans;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Mirror of the span count, updated on every setSpanCount call and used as the starting point
     * for the next calculation.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(final Context context, final int columnCount) {
        super(context, columnCount);
    }

    /**
     * Returns the input unchanged when detached, not yet laid out, or in landscape; spanCount must
     * be positive because it is a divisor. Trace: recycler width 1200, screen size 800, start 2
     * gives a target of 400. Count 2 gives 600 (diff 200), count 3 gives 400 (diff 0, the best),
     * count 4 gives 300 (diff 100, a rise), so the loop stops and 3 is returned.
     */
    protected final int calculateSpanCount(final int spanCount) {

        int updatedSpanCount;

        RecyclerView recyclerView = recyclerViewRef.get();

        if(recyclerView == null) {
            updatedSpanCount = spanCount;
        } else {
            if (recyclerView.getWidth() == 0) {
                // A width of 0 means the view is not laid out yet; the current count is kept, and
                // the listener calls this method again after layout.
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
                updatedSpanCount = spanCount;
            } else {
                final Context context = recyclerView.getContext();
                if (DisplayUtils.isPortrait(context)) {
                    final int recyclerWidth = recyclerView.getWidth();

                    final int cellTargetWidth = DisplayUtils.getScreenSize(context) / spanCount;

                    int newSpanCount = spanCount;

                    int currentSpanCount;

                    int cellWidth;

                    // Pick the span count whose cell width is closest to the target width,
                    // stopping once the difference starts growing again.
                    int minWidthDiff = Integer.MAX_VALUE;
                    int widthDiff = Integer.MAX_VALUE;

                    // At most nine counts are tried, from spanCount to spanCount + 8; the result
                    // is never below the starting count.
                    final int maxIterations = 9;

                    for (int i = 0; i < maxIterations; i++) {
                        currentSpanCount = spanCount + i;
                        cellWidth = recyclerWidth / currentSpanCount;
                        int newMinWidthDiff = Math.abs(cellWidth - cellTargetWidth);
                        if (newMinWidthDiff < minWidthDiff) {
                            newSpanCount = currentSpanCount;
                            minWidthDiff = newMinWidthDiff;
                        } else if (newMinWidthDiff > widthDiff) {
                            // Minimum-found.
                            break;
                        }
                        // widthDiff holds the previous step's difference, so the loop stops at the
                        // first rise that follows a non-improving step.
                        widthDiff = newMinWidthDiff;
                    }
                    updatedSpanCount = newSpanCount;
                } else {
                    // Use SpanCount from last arrangement.
                    updatedSpanCount = spanCount;
                }
            }
        }

        return updatedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // The count is recalculated from the last stored value now that the view is known.
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Clearing the reference makes calculateSpanCount return its input until the manager is
        // attached again.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so it runs only once; the older method name is
                // used below Jelly Bean.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager gridLayoutManager = (GridLayoutManager)(recyclerView.getLayoutManager());
            // The view's current layout manager is cast to GridLayoutManager, and
            // calculateSpanCount reads this manager's reference, which a detach may already have
            // cleared.
            gridLayoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
