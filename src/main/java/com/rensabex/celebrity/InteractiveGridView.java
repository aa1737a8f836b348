/*
 * Extends GridView to report, through OnScrollBottomListener, when scrolling stops with the last
 * item visible, at most once for each distinct item count.
 */
package com.rensabex.celebrity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;

public class InteractiveGridView extends GridView implements AbsListView.OnScrollListener
{
    /**
     * The item count when the bottom was last reported. Starting at 0 means an empty grid never
     * reports: its last visible position is -1, which matches 0 - 1, but the count is still 0.
     */
    private int count = 0;
    private OnScrollBottomListener onScrollBottomListener;

    public InteractiveGridView(Context context)
    {
        super(context);
    }

    public InteractiveGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public InteractiveGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Left empty; the bottom is detected only when the scroll state becomes idle.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        if (scrollState == SCROLL_STATE_IDLE)
        {
            // Example: with 20 items, stopping at position 19 reports once and stores 20. Stopping
            // there again does nothing until the adapter grows to 40 and position 39 is reached.
            if (view.getLastVisiblePosition() == view.getCount() - 1)
            {
                // Notify only once per item count so the bottom is not reported repeatedly
                if (this.count != view.getCount())
                {
                    this.count = view.getCount();
                    if (this.onScrollBottomListener != null)
                    {
                        this.onScrollBottomListener.onScrollBottom();
                    }
                }
            }
        }
    }

    public void setOnScrollBottomListener(OnScrollBottomListener onScrollBottomListener)
    {
        // The grid becomes its own scroll listener only here, replacing any listener set before;
        // without this call onScrollStateChanged never runs.
        setOnScrollListener(this);
        this.onScrollBottomListener = onScrollBottomListener;
    }

    public interface OnScrollBottomListener
    {
        public void onScrollBottom();
    }
}
