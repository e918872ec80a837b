/*
 * A RecyclerView that detaches its adapter each time the view leaves its window, letting the
 * adapter's item views be recycled. The three constructors only pass their arguments on to
 * RecyclerView.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        // The superclass detach runs first. Only after it does the adapter get swapped out.
        super.onDetachedFromWindow();
        // Remove the adapter and recycle the views it had attached
        swapAdapter(null, true);
    }
}
