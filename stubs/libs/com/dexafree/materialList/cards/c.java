package com.dexafree.materialList.cards;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Stand-in for the card list library's image card with two buttons under the image.
 */
public class c extends f {

    private String leftText;
    private String rightText;
    private boolean divider;
    private e leftListener;
    private e rightListener;

    /**
     * The context goes unused here, while the library's card keeps the context it is given.
     */
    public c(Context context) {
    }

    public void a(String leftText) {
        this.leftText = leftText;
    }

    public void b(String rightText) {
        this.rightText = rightText;
    }

    public void a(boolean divider) {
        this.divider = divider;
    }

    public void a(e leftListener) {
        this.leftListener = leftListener;
    }

    public void b(e rightListener) {
        this.rightListener = rightListener;
    }

    @Override
    public View createView(Context context) {
        LinearLayout layout = (LinearLayout) super.createView(context);
        if (divider) {
            View line = new View(context);
            line.setBackgroundColor(0x1F000000);
            layout.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
        }
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(button(context, leftText, leftListener));
        buttons.addView(button(context, rightText, rightListener));
        layout.addView(buttons);
        return layout;
    }

    private Button button(Context context, String text, final e listener) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.a(view, c.this);
            }
        });
        return button;
    }
}
