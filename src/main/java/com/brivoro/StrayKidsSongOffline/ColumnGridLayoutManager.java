package com.brivoro.StrayKidsSongOffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager which calculates the number of columns in a grid view
 * from the width of the RecyclerView it is attached to.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);
    /**
     * Kept equal to the last set count by the setSpanCount override.
     */
    protected int spanCount;
    /**
     * The count given to the constructor. Every recalculation starts from it, so attaching the
     * view again at the same width gives the same count.
     */
    protected final int minimumSpanCount;

    /**
     * Picks the span count, from minSpanCount up to minSpanCount + 8, whose column width
     * comes closest to the reference width. When the view has no width yet, the
     * calculation is repeated after the next layout pass.
     */
    protected final int computeSpanCount(int minSpanCount) {
        int result = minSpanCount;
        RecyclerView v = recyclerViewRef.get();
        if(v != null) {
            // The width is 0 before the first layout, so the count is computed again once the view
            // has been sized.
            if (v.getWidth() == 0) {
                v.getViewTreeObserver().addOnGlobalLayoutListener(
                        new GridLayoutListener(v)
                );
            }
            else {
                Context context = v.getContext();
                if(DisplayUtils.shouldAdaptColumns(context)) {
                    int maxSpanCount = minSpanCount + 8;
                    int referenceWidth = DisplayUtils.getReferenceWidth(context);
                    // Example: with a reference width of 1200 and a minimum of 3, the target is
                    // 400. In a 1700-wide view, 3 columns give 566 (diff 166) and 4 give 425 (diff
                    // 25). At 5 columns the width is 340 (diff 60), so the loop stops and 4 wins.
                    // minSpanCount must be above 0.
                    int targetChildWidth = referenceWidth / minSpanCount;
                    int recyclerViewWidth = v.getWidth();
                    int bestDiff = Integer.MAX_VALUE;
                    int previousDiff = Integer.MAX_VALUE;
                    // Child width falls as the span grows, so the difference shrinks to a minimum
                    // and then rises; the first rise ends the search.
                    for(int spc = minSpanCount; spc <= maxSpanCount; spc++) {
                        int childWidth = recyclerViewWidth / spc;
                        // Gives the difference between childWidth and targetChildWidth
                        int currentDiff = Math.abs(childWidth - targetChildWidth);
                        if(currentDiff < bestDiff) {
                            bestDiff = currentDiff;
                            result = spc;
                        }
                        else if(currentDiff > previousDiff) {
                            break; // bestDiff has been found
                        }
                        previousDiff = currentDiff;
                    }
                }
                else {
                    result = minSpanCount;
                }
            }
        }
        return result;
    }

    protected final class GridLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GridLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {

            // The listener removes itself so it runs only once. Versions before Jelly Bean have
            // only the older method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView
                    .getLayoutManager();
            int spc = computeSpanCount(minimumSpanCount);
            layoutManager.setSpanCount(spc);
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.minimumSpanCount = spanCount;
    }

    /**
     * Override method from super class in order to calculate the number of columns
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // A weak reference keeps a detached view from being held. Detaching clears it, and
        // computeSpanCount then returns the minimum unchanged.
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Recalculate the number of columns
        int spc = computeSpanCount(minimumSpanCount);
        setSpanCount(spc);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Override to keep track of the number of columns
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
