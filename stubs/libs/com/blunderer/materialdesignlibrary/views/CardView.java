package com.blunderer.materialdesignlibrary.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Stand-in for the card view of a material design library that no registry serves: an image over
 * two buttons, the normal one (save) and the highlight one (full screen).
 */
public class CardView extends LinearLayout {

    private final ImageView imageView;
    private final Button normalButton;
    private final Button highlightButton;

    /**
     * The button labels are fixed here and attrs only reach LinearLayout, while the library's card
     * takes its button texts from layout attributes.
     */
    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout buttons = new LinearLayout(context);
        normalButton = new Button(context);
        normalButton.setText("Save");
        highlightButton = new Button(context);
        highlightButton.setText("Full screen");
        buttons.addView(normalButton);
        buttons.addView(highlightButton);
        addView(buttons);
    }

    public void setImageDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    public void setOnNormalButtonClickListener(View.OnClickListener listener) {
        normalButton.setOnClickListener(listener);
    }

    public void setOnHighlightButtonClickListener(View.OnClickListener listener) {
        highlightButton.setOnClickListener(listener);
    }
}
