package com.dexafree.materialList.cards;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dexafree.materialList.model.a_2;

/**
 * Stand-in for the card list library's basic card: a title over an image given as "file:" + path.
 */
public class f extends a_2 {

    private String title;
    private String image;
    private String tag;
    private boolean dismissible;

    public void c(String title) {
        this.title = title;
    }

    public void d(String image) {
        this.image = image;
    }

    public void a(String tag) {
        this.tag = tag;
    }

    /**
     * b only stores the flag and nothing here reads it, so no card can be swiped away, unlike the
     * library's dismissible cards.
     */
    public void b(boolean dismissible) {
        this.dismissible = dismissible;
    }

    @Override
    public View createView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setPadding(16, 16, 16, 16);
        layout.addView(titleView);
        ImageView imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        // Only a path after "file:" is decoded; the library's card also loads images from web
        // urls.
        imageView.setImageBitmap(BitmapFactory.decodeFile(image.substring("file:".length())));
        layout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return layout;
    }
}
