/*
 * Grid layout manager that adapts its column count to the attached RecyclerView. On attach, or
 * after the first layout if the view had no width yet, computeSpanCount picks a count.
 * setSpanCount stores that count in currentSpanCount, which then serves as the minimum for the
 * next computation. On large screens it picks the count whose column width comes closest to the
 * screen width divided by that minimum; on other screens the count is kept.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the manager does not keep the view alive; it is emptied on detach, which makes
     * computeSpanCount return its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int currentSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * The result is never below minColumns, since each candidate is minColumns plus a non-negative
     * offset.
     */
    protected final int computeSpanCount(int minColumns) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return minColumns;
        }
        // A width of 0 means no layout has happened yet; a one-shot listener recomputes once it
        // has.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return minColumns;
        }
        Context context = recyclerView.getContext();
        if (ThemeUtils.isLargeScreen(context)) {
            int width = recyclerView.getWidth();
            int idealWidthPixels = ThemeUtils.getScreenWidthPixels(context) / minColumns;
            int bestColumns = minColumns;
            int bestDiff = Integer.MAX_VALUE;
            // At most nine counts are tried, stopping once the difference starts rising. With view
            // and screen both 1200 px wide and minColumns 3, the ideal is 400; 3 columns give 400
            // (diff 0) and 4 give 300 (diff 100), so 3 is returned.
            int previousDiff = Integer.MAX_VALUE;
            // Pick the column count whose column width comes closest to the ideal width
            for (int i = 0; i < 9; i++) {
                final int columns = minColumns + i;
                int actualColumnWidth = width / columns;
                int diff = Math.abs(actualColumnWidth - idealWidthPixels);
                if (diff < bestDiff) {
                    bestColumns = columns;
                    bestDiff = diff;
                } else if (diff > previousDiff) {
                    return bestColumns;
                }
                previousDiff = diff;
            }
            return bestColumns;
        }
        recyclerView.getWidth();
        return minColumns;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // Recomputes from the count last set, so reattaching can keep or raise it but never lower
        // it.
        setSpanCount(computeSpanCount(currentSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.currentSpanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once; removeOnGlobalLayoutListener
            // exists only from Jelly Bean, and older versions use the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // computeSpanCount reads the outer weak reference, so if the view was detached in the
            // meantime the count stays unchanged.
            layoutManager.setSpanCount(computeSpanCount(currentSpanCount));
        }
    }
}
