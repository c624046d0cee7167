/*
 * A LinearLayout that inflates the shared toolbar layout into itself unless its isToolbar
 * attribute is set to false, so screens can include the title bar through one tag.
 */
package com.yd.anface.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.yd.anface.R;

public class ToolbarLayout extends LinearLayout {

    private boolean isToolbar;

    public ToolbarLayout(Context context) {
        super(context);
        init(null, 0);
    }

    public ToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ToolbarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.ToolbarLayout, defStyle, 0);

        // The attribute defaults to true, so the toolbar is added when the attribute is absent.
        isToolbar = a.getBoolean(
                R.styleable.ToolbarLayout_isToolbar,
                true);

        // Recycled right after reading, since the TypedArray is not used later.
        a.recycle();

        if(isToolbar){
            View.inflate(getContext(),R.layout.toolbar_layout,this);
        }
    }
}
