/*
 * A grid cell showing a single line of title text. inflate builds one for a parent, and setItem
 * replaces its text.
 */
package com.galnemex.tcgbase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ItemGroup extends RelativeLayout
{
    //----------------------------------------------------------------------------------------------

    public static ItemGroup inflate(final ViewGroup parent)
    {
        // The cast requires the item_group root to be an ItemGroup; attachToRoot false leaves
        // adding it to the caller.
        return (ItemGroup)LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_group, parent, false);
    }

    //----------------------------------------------------------------------------------------------

    public ItemGroup(final Context context)
    {
        this(context, null);
    }

    public ItemGroup(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ItemGroup(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        final LayoutInflater inflater = LayoutInflater.from(context);
        // grid_element_group is inflated straight into this view so bindViews can find the title
        // among the children. setItem needs that lookup to have succeeded.
        inflater.inflate(R.layout.grid_element_group, this, true);
        bindViews();
    }

    //----------------------------------------------------------------------------------------------

    private void bindViews()
    {
        titleText = (TextView)findViewById(R.id.item_group_titleTextView);
    }

    //----------------------------------------------------------------------------------------------

    public void setItem(String title)
    {
        // Each call replaces the previous title, so a reused cell shows only the latest one.
        titleText.setText(title);
    }

    //----------------------------------------------------------------------------------------------

    private TextView titleText = null;
}
