/*
 * A checked text view whose check mark is the ic_check drawable while checked and no drawable at
 * all while unchecked.
 */
package com.galnemex.tcgbase;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.util.AttributeSet;

public class CheckTextView extends AppCompatCheckedTextView
{
    public CheckTextView(Context context)
    {
        super(context);
    }

    public CheckTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CheckTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setChecked(boolean checked)
    {
        // The drawable is switched before the checked state is stored, on every call, including
        // calls that leave the state unchanged.
        if(checked) {
            setCheckMarkDrawable(R.drawable.ic_check);
        } else {
            setCheckMarkDrawable(null);
        }
        super.setChecked(checked);
    }
}
