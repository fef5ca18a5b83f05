package com.galnemex.tcgbase;

import android.support.v7.widget.RecyclerView;

/**
 * Saved list scroll: the first visible adapter position and its pixel offset from the list top.
 */
public class ScrollState
{
    public int position = RecyclerView.NO_POSITION;
    public int offset = 0;

    /**
     * True while no position has been saved.
     */
    public boolean isEmpty()
    {
        return position < 0;
    }
}
