/*
 * Builds and toggles the sort panel, and init() must run before any other call, because it binds
 * the panel, the row container and the close button that the other methods use. setSort stores the
 * current sort, then refills the row container from one of the two fixed arrays and checks the row
 * whose sort is the stored one. A tap on a row hands that row's own sort to the registered
 * SortListener, which decides what happens next. show and hide set the panel's visibility, and
 * update, reached through Updatable, hides it.
 */
package com.galnemex.tcgbase;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The sort panel over the list: one checkable row per sort that fits the current list (set sorts
 * or card sorts), the current one checked, and a close button. A row tap reports the picked sort.
 */
public class SortController implements Updatable
{
    /**
     * Callback for a row tap. It receives the tapped row's sort even when that sort is already the
     * current one, because rows report without comparing first.
     */
    public interface SortListener
    {
        void onSortChanged(SortBy newSort);
    }

    /**
     * Rows offered while the list is sorted by year or by generation. The array order is the
     * top-to-bottom order of the rows.
     */
    private static final SortBy[] setSorts = {
            SortBy.eSortBy_Year,
            SortBy.eSortBy_Generation };

    /**
     * Rows offered for every other sort. Each entry needs a title resource, because setSort reads
     * getTitleRes for every row it builds.
     */
    private static final SortBy[] cardSorts = {
            SortBy.eSortBy_Number,
            SortBy.eSortBy_Health,
            SortBy.eSortBy_Resistance,
            SortBy.eSortBy_Weakness,
            SortBy.eSortBy_Retreat,
            SortBy.eSortBy_Illustrator,
            SortBy.eSortBy_Extensions,
            SortBy.eSortBy_Rarity,
            SortBy.eSortBy_Relevance };

    private final MainActivity activity;

    private View panel = null;
    private LinearLayout sortList = null;
    private Button closeButton = null;

    /**
     * The last sort passed to setSort. It is null until the first call, and getSortBy returns it
     * unchanged, null included.
     */
    private SortBy sortBy = null;
    /**
     * Optional. A tap with no listener set does nothing.
     */
    private SortListener sortListener = null;

    public SortController(MainActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Must run after the activity's layout has been set, because before that these lookups find
     * nothing and every later call would fail on a null view.
     */
    public void init()
    {
        panel = activity.findViewById(R.id.sort_panel);
        sortList = (LinearLayout) activity.findViewById(R.id.sort_list);
        closeButton = (Button) activity.findViewById(R.id.sort_close);
    }

    public void setSortListener(SortListener listener)
    {
        sortListener = listener;
    }

    /**
     * Needs init() first, because closeButton is null until then.
     */
    public void setOnCloseListener(View.OnClickListener listener)
    {
        closeButton.setOnClickListener(listener);
    }

    public SortBy getSortBy()
    {
        return sortBy;
    }

    /**
     * Remembers the sort and rebuilds the rows: set sorts when the sort is year or generation,
     * card sorts otherwise.
     */
    public void setSort(SortBy sortBy, SortOrder order)
    {
        this.sortBy = sortBy;

        // Only these two sorts select the set rows. For example, eSortBy_Rarity or a null sort
        // both pick cardSorts.
        boolean setBased = (sortBy == SortBy.eSortBy_Year || sortBy == SortBy.eSortBy_Generation);
        SortBy[] sorts = setBased ? setSorts : cardSorts;

        // Converts 16 dp and 48 dp to pixels for the current density, truncating the result. At
        // density 2, 16 dp becomes 32 px and 48 dp becomes 96 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                activity.getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                activity.getResources().getDisplayMetrics());

        // Clears the previous rows, so repeated calls don't pile up duplicate rows.
        sortList.removeAllViews();
        // The loop variable is final so that each anonymous listener captures its own row's sort.
        for(final SortBy sort : sorts)
        {
            CheckTextView row = new CheckTextView(activity);
            row.setText(activity.getString(sort.getTitleRes()));
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(height);
            row.setPadding(padding, 0, padding, 0);
            // Comparing references is enough for enum constants. Exactly one row is checked when
            // the current sort is in the chosen array, and none when it isn't, as with a null
            // sort.
            row.setChecked(sort == sortBy);
            row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The listener field is read at tap time, so a listener set after setSort
                    // still receives taps.
                    if(sortListener != null)
                        sortListener.onSortChanged(sort);
                }
            });

            sortList.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void show()
    {
        panel.setVisibility(View.VISIBLE);
    }

    public void hide()
    {
        panel.setVisibility(View.GONE);
    }

    /**
     * Any refresh through Updatable closes the panel rather than rebuilding its rows.
     */
    @Override
    public void update()
    {
        hide();
    }
}
