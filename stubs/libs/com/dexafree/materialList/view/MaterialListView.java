package com.dexafree.materialList.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dexafree.materialList.model.a_2;

/**
 * Stand-in for the card list library's list view: shows its cards one under another.
 */
public class MaterialListView extends LinearLayout {

    public MaterialListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Cards become children of a LinearLayout, which neither scrolls nor recycles views, unlike
     * the library's list view.
     */
    public void b(a_2 card) {
        android.view.View view = card.createView(getContext());
        view.setTag(card);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void a(a_2 card) {
        removeView(findViewWithTag(card));
    }
}
