package com.dalredor.happyasmaramp3offlinefullalbum;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * ColumnGridLayoutManager is a GridLayoutManager that sets the number of columns automatically based
 * on the width of its RecyclerView and of the screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The current number of columns (or rows, if horizontally-scrolled).
     * @see ScreenUtils#isTablet(Context)
     * @see ScreenUtils#getScreenWidth(Context)
     * @see GridLayoutManager#setSpanCount(int)
     */
    protected int columnCount;

    /**
     * The span count given at construction, from which each computation starts.
     */
    protected final int initialColumnCount;

    /**
     * Weak reference to the attached RecyclerView, so it is not leaked.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Constructs a ColumnGridLayoutManager.
     * @param context the context.
     * @param spanCount the initial span count (i.e. number of columns or rows).
     * @see GridLayoutManager#GridLayoutManager(Context, int)
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        initialColumnCount = spanCount;
    }

    /**
     * Calculates the number of columns (or rows, if horizontally-scrolled) for the RecyclerView
     * linked to this GridLayoutManager, based on its width and the screen width.
     * @param spanCount the span count.
     * @see ScreenUtils#isTablet(Context)
     * @see ScreenUtils#getScreenWidth(Context)
     */
    protected final int computeSpanCount(int spanCount) {
        // The reference is cleared on detach. While detached, the given count is returned
        // unchanged.
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            // RecyclerView was null
            return spanCount;

        } else if (recyclerView.getWidth() == 0) {
            // RecyclerView is not measured yet, so compute again after the next layout
            final SpanLayoutListener listener = new SpanLayoutListener(recyclerView);
            // Each time the width is 0 a new listener is added. It removes itself after the first
            // layout and then computes again.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
            return spanCount;

        } else {
            // Context
            Context context = recyclerView.getContext();
            // Only tablets are recomputed. Phones keep the given count.
            if (ScreenUtils.isTablet(context)) {
                // Tablet

                // RecyclerView width
                int nRecyclerViewWidth = recyclerView.getWidth();

                // Screen width
                int nScreenWidthDP = ScreenUtils.getScreenWidth(context);

                // Desired span width
                int nDesiredSpanWidthDP = nScreenWidthDP / spanCount;

                // Optimal number of spans
                int nOptimalSpanCount = spanCount;

                // Previous difference between current span width and desired span width
                int nPrevDifference = Integer.MAX_VALUE;

                // Optimal difference between current span width and desired span width
                int nOptimalDifference = Integer.MAX_VALUE;

                // Minimum span count
                int nMinSpanCount = spanCount;

                // Maximum span count (exclusive)
                int nMaxSpanCount = spanCount + 9;

                // Try all possible span counts
                for (int i = nMinSpanCount; i < nMaxSpanCount; i++) {
                    // Calculate span width
                    int nSpanCountWidth = nRecyclerViewWidth / i;

                    // Calculate difference between current span width and desired span width
                    int nDifference = Math.abs(nSpanCountWidth - nDesiredSpanWidthDP);

                    // The strict less-than keeps the smaller count on a tie. The search stops as
                    // soon as the difference starts to grow.
                    if (nDifference < nOptimalDifference) {
                        // Better span width found

                        // Save span width
                        nOptimalDifference = nDifference;

                        // Save span count
                        nOptimalSpanCount = i;

                    } else if (nDifference > nPrevDifference) {
                        // Span width does not fit the desired width anymore | Not expecting it to get better from this point so return

                        return nOptimalSpanCount;
                    }

                    // Save difference from span width to desired span width
                    nPrevDifference = nDifference;
                }

                // Return optimal span count
                return nOptimalSpanCount;

            } else {
                // Phone

                // Keep the given span count
                return spanCount;
            }
        }
    }

    /**
     * The RecyclerView this layout is attached to.
     * @param view recyclerView the recycler view.
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The search starts from the count given at construction, not the last applied one.
        this.setSpanCount(computeSpanCount(this.initialColumnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Informs the LayoutManager that the span count is changing
     * (this will occur even when the value is the same).
     * @param spanCount the span count.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps columnCount equal to the span count in use.
        this.columnCount = spanCount;
    }
    
    protected final class SpanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        /**
         * Constructs a SpanLayoutListener for the specified RecyclerView.
         * @param recyclerView the RecyclerView.
         * @see ViewTreeObserver.OnGlobalLayoutListener
         */
        public SpanLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        
        /**
         * The listener removes itself first, so each one runs only once. The count is computed
         * through the outer manager's reference to the view.
         */
        @Override
        public final void onGlobalLayout() {
            // Get the view
            View view = this.recyclerView;

            // Get the view's observer
            ViewTreeObserver obs = view.getViewTreeObserver();

            // Check SDK version
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Legacy | Deprecated in API 16 (Jellybean)

                // Remove listener
                obs.removeGlobalOnLayoutListener(this);

            } else {
                // Remove listener
                obs.removeOnGlobalLayoutListener(this);
            }

            // Form the layout
            GridLayoutManager glm = (GridLayoutManager) this.recyclerView.getLayoutManager();
            // Ensure column count is calculated
            glm.setSpanCount(computeSpanCount(initialColumnCount));
        }
    }
}
