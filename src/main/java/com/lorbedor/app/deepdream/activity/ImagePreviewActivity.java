/*
 * Previews one image in a card, with save, full-screen and share actions and an ad banner.
 * onCreate picks the image source from the launch intent. With a from_grid marker it downloads
 * grid_img_url through the shared request queue behind a progress dialog. With other extras it
 * shows a bitmap passed as a parcelable extra, and with no extras and no bitmap it shows a dialog
 * that closes the screen. The bitmap field, set on either path, feeds saving and sharing, while
 * imageUrl and imageId go on to FullScreenViewActivity, which fetches the image again.
 */
package com.lorbedor.app.deepdream.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.NoConnectionError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.blunderer.materialdesignlibrary.views.CardView;
import com.lorbedor.app.deepdream.R;
import com.lorbedor.app.deepdream.api.ApiClient;
import com.lorbedor.app.deepdream.api.DownloadUpdateListener;
import com.lorbedor.app.deepdream.app.MyApplication;
import com.lorbedor.app.deepdream.media.WallpaperSaver;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

public class ImagePreviewActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String TAG = ImagePreviewActivity.class.getSimpleName();

    CardView cardView;
    Bitmap bitmap;
    WallpaperSaver wallpaperSaver;

    String imageUrl;
    String imageId;
    private RelativeLayout holder;
    Context context;
    MaterialDialog progressDialog;


    private AdView adView;
    private AdRequest adRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Bundle bundle = getIntent().getExtras();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.deepdream_label));

        this.context = getApplicationContext();

        this.wallpaperSaver = new WallpaperSaver(this);

        setContentView(R.layout.activity_image_preview);
        initViews();
        setButtonListeners();


        if (bundle != null){

            // Launches from the grid pass only the URL and id, so the image is fetched here.
            if (getIntent().getStringExtra("from_grid") != null) {  // called from the grid

                imageUrl = getIntent().getStringExtra("grid_img_url");
                imageId = getIntent().getStringExtra("grid_img_id");

                showProgressDialog();

                loadImage(imageUrl);


            } else {

                // Other launches with extras read url, id and a ready bitmap. Unlike the branch
                // below, this one does not test the bitmap before displaying it.
                imageUrl = getIntent().getStringExtra("url");
                imageId = getIntent().getStringExtra("id");

                bitmap = getIntent().getParcelableExtra("bitmap");

                showBitmap(bitmap);

            }

        } else {

            // With no extras this lookup returns null, which leads to the light dialog saying
            // there is no image to show.
            if (getIntent().getParcelableExtra("bitmap") != null){

                bitmap = getIntent().getParcelableExtra("bitmap");

                showBitmap(bitmap);

            } else {

                showErrorDialog(false);

            }
        }

    }

    @Override
    protected void onDestroy() {
        // A load still under way ends with the screen, so its callbacks find no finished activity.
        MyApplication.getInstance().getRequestQueue().cancelAll(this);
        super.onDestroy();
    }

    private void initViews(){
        holder = (RelativeLayout) findViewById(R.id.Holder);
        cardView = (CardView) findViewById(R.id.CardViewTopReady);

        // The banner request is built and sent once, while the views are set up.
        adView =  (AdView)findViewById(R.id.adViewInPreview);
        adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }


    private void setButtonListeners(){
        cardView.setOnNormalButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves whatever bitmap is current, then reports the download of imageId to the
                // server. The result of that report does not affect the save.
                wallpaperSaver.saveToGallery(bitmap);
                updateDownloadState(imageId);
            }
        });

        cardView.setOnHighlightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // FullScreenViewActivity goes on only when from_ImagePreview is non-null, so this
                // marker has to match that check. That screen reloads the image from img_url
                // rather than receiving the bitmap.
                Intent i = new Intent(ImagePreviewActivity.this, FullScreenViewActivity.class);
                i.putExtra("from_ImagePreview", "from_ImagePreview");
                i.putExtra("img_url", imageUrl);
                i.putExtra("img_id", imageId);

                startActivity(i);

            }
        });
    }

    /**
     * Empty: the card's buttons use the listeners set in setButtonListeners instead.
     */
    @Override
    public void onClick(View v) {

    }


    private void showBitmap(Bitmap bitmap){
        holder.setVisibility(View.VISIBLE);

        BitmapDrawable draw = new BitmapDrawable(getResources(), bitmap);
        cardView.setImageDrawable(draw);
    }


    private void loadImage(String uri){

        if (uri != null) {

            // The holder is shown at once, while the image is still downloading behind the
            // progress dialog.
            holder.setVisibility(View.VISIBLE);

            ImageRequest imgReq = new ImageRequest(uri, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    // Keeps the bitmap for later saving and sharing. The progress dialog is
                    // dismissed only after the card has its image.
                    bitmap = response;
                    BitmapDrawable draw = new BitmapDrawable(getResources(), bitmap);

                    cardView.setImageDrawable(draw);

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }, 0, 0, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // true selects the generic error dialog, whose OK closes the preview.
                    showErrorDialog(true);
                }
            });

            imgReq.setTag(this);
            MyApplication.getInstance().getRequestQueue().add(imgReq);
        } else {
            showErrorDialog(true);
        }
    }


    /**
     * true gives the dark generic-error dialog; false gives the light dialog saying no image is
     * shown and that a notification will follow. Neither can be cancelled or closed by an outside
     * touch, so OK, which finishes the activity, is the only exit.
     */
    private void showErrorDialog(boolean showstandard){

        if (showstandard){
            new MaterialDialog.Builder(this)
                    .content(getString(R.string.there_was_an_error))
                    .positiveText(getString(R.string.lable_ok))
                    .canceledOnTouchOutside(false)
                    .cancelable(false)
                    .theme(Theme.DARK)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            finish();
                        }
                    })
                    .show();

        } else {

            new MaterialDialog.Builder(this)
                    .title(getString(R.string.deepdream_images_label))
                    .content(getString(R.string.no_img_toshow)
                            + "\n" + getString(R.string.notification_willbe_shown))
                    .positiveText(getString(R.string.lable_ok))
                    .canceledOnTouchOutside(false)
                    .cancelable(false)
                    .theme(Theme.LIGHT)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            finish();
                        }
                    })
                    .show();
        }

    }

    private void showProgressDialog(){
        progressDialog = new MaterialDialog.Builder(this)
                .title(R.string.progress_dialog_webview_hashtag)
                .content(R.string.please_wait)
                .progress(true, 0)
                .theme(Theme.LIGHT)
                .progressIndeterminateStyle(true).show();
    }




    /**
     * Takes a View so it can serve as a click handler; the view itself is ignored.
     */
    public void go_share2(View v) {

        shareImage();

    }
    private void shareImage() {

        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.lorbedor.app.deepdream");
        Uri uri_android = Uri.parse("market://details?id=" + "com.lorbedor.app.deepdream");
        Uri uri_fb = Uri.parse("https://www.facebook.com/pages/ExamplePage/100000000000000");

        // The share text joins two string resources with the store link and a page link, separated
        // by single spaces.
        String shareTitle= getString(R.string.share_title);
        String shareText = getString(R.string.share_desc_p1)+ " "
                + uri + " "
                + getString(R.string.share_desc_p2)
                + " " + uri_fb;

        try {
            Intent in=new Intent(Intent.ACTION_SEND);
            in.setType("image/*");

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

            // insertImage writes the bitmap to the shared image store and returns its content URI
            // as a string. If it returns null, Uri.parse throws and the catch below shows the
            // error dialog; a null bitmap fails the same way one step earlier, at compress.
            in.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "Title", null)));

            in.putExtra(Intent.EXTRA_SUBJECT,shareTitle);
            in.putExtra(Intent.EXTRA_TEXT, shareText);
            // The chooser lets the user pick a target app, and the subject and text travel with
            // the image stream.
            startActivity(Intent.createChooser(in, getString(R.string.select_lableshare)));

        } catch (Exception e) {
            // Any failure, from compressing to starting the chooser, ends in a plain error dialog
            // that can be dismissed, instead of a crash.
            e.printStackTrace();

            new MaterialDialog.Builder(this)
                    .content(getString(R.string.there_was_an_error))
                    .positiveText(R.string.lable_ok)
                    .show();
        }
    }


    /**
     * A new ApiClient is made for each call, and the success, error and response-error callbacks
     * all do nothing, so the caller never learns the outcome.
     */
    private void updateDownloadState(String imageId) {

        ApiClient apiClient = new ApiClient();

        apiClient.updateDownload(imageId, new DownloadUpdateListener() {
            @Override
            public void onDownloadUpdated(JSONObject response) {

            }

            @Override
            public void onError(VolleyError error) {
                // The error types are told apart, but every branch is empty, so connection,
                // timeout, server and other errors are all ignored alike.
                if (error instanceof NoConnectionError) {
                    // no-op
                } else if (error instanceof TimeoutError) {
                    // no-op
                } else if (error instanceof ServerError) {
                    // no-op
                } else {
                    // no-op
                }
            }

            @Override
            public void onResponseError(String message) {

            }
        });

    }



}
