package com.elvovex.lagu_via_vallen_terbaru;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/*
* Custom GridLayoutManager that handles the automatic calculation of the number of columns based on
* an optimal column width
* */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Mirror of the superclass span count, kept in step by setSpanCount(). The superclass
     * constructor calls that override, and with no initializer here the value it stores survives.
     */
    protected int spanCount;
    /**
     * The count the manager was made with; each recalculation starts from it.
     */
    private final int persistedSpanCount;
    /**
     * Weak so the layout manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    /**
     * Constructor for performing initialization of the layout manager.
     *
     * @param context the context
     * @param spanCount the persisted value for the number of columns
     * @see android.support.v7.widget.GridLayoutManager#GridLayoutManager(android.content.Context, int)
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        persistedSpanCount = spanCount;
    }

    /**
     * Calculates the number of columns to be used within the list.
     *
     * @param spanCount the persisted span count
     * @return the number of columns to be used within the list.
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recycler = recyclerRef.get();
        if (recycler == null) {
            return spanCount;
        }

        // Before the first layout the width is 0, so the persisted count is kept until the
        // listener recalculates.
        if (recycler.getWidth() == 0) {
            // The width is not known yet; recalculate once the layout has happened.

            recycler.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ColumnLayoutListener(recycler));

            return spanCount;

        } else {
            Context c = recycler.getContext();

            if (ScreenUtils.isLargeScreen(c)) {
                // Target column width from the current count. spanCount must be positive or this
                // divides by zero.
                int expectedWidth = ScreenUtils.getScreenWidth(c) / spanCount;
                int recyclerWidth = recycler.getWidth();
                int optimalSpanCnt = spanCount;
                int minDiff = Integer.MAX_VALUE;
                // Example: screen 1600 and spanCount 3 give a target of 533. A 2000-wide list
                // gives 666 (diff 133) at k=3, 500 (diff 33) at k=4 and 400 (diff 133) at k=5, so
                // the scan stops and returns 4. At most nine counts are tried, never fewer than
                // spanCount.
                int minForwardDiff = Integer.MAX_VALUE;

                // find a column number that will make the width closest to preferred
                for (int k = spanCount; k < spanCount + 9; k++) {
                    int w = recyclerWidth / k;
                    int diff = Math.abs(w - expectedWidth);

                    if (diff < minDiff) {
                        optimalSpanCnt = k;
                        minDiff = diff;

                    } else if (diff > minForwardDiff) {
                        // if the column width is moving away from the expected one,
                        // there is no sense to continue scanning forward
                        break;
                    }

                    // Holds the previous diff, not the minimum, so the break fires as soon as the
                    // width moves away from the target.
                    minForwardDiff = diff;
                }

                return optimalSpanCnt;

            } else {
                return spanCount;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        // Each attach recalculates from the persisted count, so a reattach gives the same result.
        setSpanCount(calculateSpanCount(persistedSpanCount));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // With no reference, calculateSpanCount() returns the count unchanged.
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView view;

        /**
         * Constructor for providing the {@link ColumnLayoutListener} with the
         * necessary properties.
         *
         * @param view the view to which the OnGlobalLayoutListener will be attached
         */
        public ColumnLayoutListener(RecyclerView view) {
            this.view = view;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onGlobalLayout() {
            // Removed before recalculating so it runs once. If the width is still 0,
            // calculateSpanCount() registers a new listener.
            // removeOnGlobalLayoutListener exists only from API 16; older versions use the
            // deprecated name.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) this.view.getLayoutManager()).setSpanCount(calculateSpanCount(persistedSpanCount));
        }
    }

}
