package com.elratec.djdangdutviral2021;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A class which automatically choose the column count based on the expected width of the view.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    protected int spanCount;

    private final int defaultSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }

    /**
     * Returns the most appropriate span count, based on the width of the attached {@link RecyclerView}.
     */
    protected final int calculateSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            // We haven't been attached to a recycler view yet.
            return defaultSpanCount;
        }
        else if (recyclerView.getWidth() == 0) {
            // We haven't been laid out yet.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();

        if (DisplayHelper.hasExpectedWidth(context)) {
            int containerWidth = recyclerView.getWidth();
            // Target cell width comes from the expected screen width split into the default column
            // count.
            int cellWidth = DisplayHelper.getExpectedWidth(context) / defaultSpanCount;

            int minDelta = Integer.MAX_VALUE; // minimum difference between the container width and granular cell width
            int previousDelta = Integer.MAX_VALUE; // difference for the previously tried column count
            int spanCount = defaultSpanCount;

            // Tries the default count and up to eight more, keeping the count whose cell width is
            // closest to the target. Example: target 200, container 1000, default 3 gives widths
            // 333, 250, 200, 166, so 5 wins at the fourth try.
            for (int i = 0; i < 9; i++) {
                int count = defaultSpanCount + i;
                int countCellWidth = containerWidth / count;

                int delta = Math.abs(countCellWidth - cellWidth);
                if (delta < minDelta){
                    minDelta = delta;
                    spanCount = count;
                } else if (delta > previousDelta){
                    // reaches minimum then increases, can return
                    return spanCount;
                }
                previousDelta = delta;
            }

            return spanCount;
        } else
        {
            return defaultSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // Starts from the constructor's count, not from a previously calculated one.
        setSpanCount(calculateSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Kept in a field as the last count set.
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself on first layout so the span count is recalculated
                // only once.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // Assumes the recycler view still uses a GridLayoutManager; any other layout manager
            // fails the cast.
            layoutManager.setSpanCount(calculateSpanCount(defaultSpanCount));
        }
    }
}
