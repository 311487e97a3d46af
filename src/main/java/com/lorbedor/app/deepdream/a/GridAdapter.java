/*
 * Shows each Item as a square thumbnail in a GridView. getView reuses or creates an ImageView,
 * sizes it width by width, and queues an ImageRequest on MyApplication's shared queue. The view's
 * tag holds the url it was last bound to, and the request's callback checks that tag, so a bitmap
 * that arrives late never lands on a view since recycled for another position.
 */
package com.lorbedor.app.deepdream.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.lorbedor.app.deepdream.app.MyApplication;
import com.lorbedor.app.deepdream.model.Item;

import java.util.List;

/**
 * The grid's adapter: one image per item, loaded from its url and sized to the width given.
 */
public class GridAdapter extends BaseAdapter {

    private final Context context;
    private final List<Item> items;
    private final int width;

    public GridAdapter(Context context, List<Item> items, int width) {
        this.context = context;
        this.items = items;
        this.width = width;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The list position is used as the id, so ids stay tied to items only while the list keeps
        // its order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ImageView imageView = convertView != null ? (ImageView) convertView : new ImageView(context);
        final String url = items.get(position).getPath();
        imageView.setLayoutParams(new GridView.LayoutParams(width, width));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Clears the previous item's bitmap, so a recycled view shows nothing rather than the
        // wrong picture until its own request returns.
        imageView.setImageDrawable(null);
        imageView.setTag(url);
        // The bitmap is decoded at most width by width with CENTER_CROP in RGB_565. No error
        // listener is passed, and since the drawable was cleared above, a failed load leaves the
        // cell empty.
        MyApplication.getInstance().getRequestQueue().add(new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                // A recycled view may show another item by now.
                if (url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }, width, width, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.RGB_565, null));
        return imageView;
    }
}
