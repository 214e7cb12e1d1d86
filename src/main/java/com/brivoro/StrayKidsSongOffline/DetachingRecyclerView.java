/*
 * A RecyclerView whose only added behavior is on window detach: after the normal detach handling
 * it swaps in a null adapter, removing and recycling the current item views.
 */
package com.brivoro.StrayKidsSongOffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that frees up its memory when detached from the window
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Runs after super so the normal detach work happens first; because the adapter is now
        // null, any adapter must be set again if the view is reattached.
        swapAdapter(null, true);
    }
}
