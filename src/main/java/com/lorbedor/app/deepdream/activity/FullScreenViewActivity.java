/*
 * Shows one remote image full screen. It only proceeds when started with the from_ImagePreview
 * marker extra, plus a URL and an id; any other start shows a toast and closes. onCreate hides the
 * buttons, opens a progress dialog and queues an image request tagged with the activity, and
 * onDestroy cancels everything under that tag. On success the bitmap is stored, displayed and
 * sized to the screen height, and the two buttons appear; on failure an error dialog closes the
 * screen when OK is pressed.
 */
package com.lorbedor.app.deepdream.activity;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.lorbedor.app.deepdream.R;
import com.lorbedor.app.deepdream.app.MyApplication;
import com.lorbedor.app.deepdream.apphelper.ScreenHelper;
import com.lorbedor.app.deepdream.media.WallpaperSaver;

public class FullScreenViewActivity extends AppCompatActivity implements View.OnClickListener {

	public static final String TAG = FullScreenViewActivity.class.getSimpleName();


	ImageView imageView;
	LinearLayout setWallpaperLayout;
	LinearLayout downloadWallpaperLayout;
	ProgressBar progressBar;
	MaterialDialog progressDialog;

	private String imageUrl, imageId;
	private WallpaperSaver wallpaperSaver;
	/**
	 * Multiplier for the next rotation angle. It starts at 1, so the first press turns the image
	 * 90 degrees.
	 */
	private int rotationCount = 1;
	/**
	 * Set only in the load callback, which is also the only place the buttons that use it are made
	 * visible.
	 */
	Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		setContentView(R.layout.activity_full_screen_view);
		this.wallpaperSaver = new WallpaperSaver(this);
		initViews();
		// Only the from_ImagePreview extra decides the path here. A missing URL is caught later in
		// loadImage, which shows the error dialog.
		if (bundle != null) {
			if (getIntent().getStringExtra("from_ImagePreview") != null) {

				imageUrl = getIntent().getStringExtra("img_url");
				imageId = getIntent().getStringExtra("img_id");
				showProgressDialog();

				loadImage(imageUrl);

			} else {

				showErrorAndFinish();

			}
		} else {
			showErrorAndFinish();
		}
	}

	@Override
	protected void onDestroy() {
		// A load still under way ends with the screen, so its callbacks find no finished activity.
		MyApplication.getInstance().getRequestQueue().cancelAll(this);
		super.onDestroy();
	}

	private void showErrorAndFinish() {
		Toast.makeText(this, getString(R.string.there_was_an_error_try_again),
				Toast.LENGTH_LONG).show();
		finish();
	}


	private void initViews() {
		imageView = (ImageView) findViewById(R.id.imgFullscreen);
		setWallpaperLayout = (LinearLayout) findViewById(R.id.llSetWallpaper);
		downloadWallpaperLayout = (LinearLayout) findViewById(R.id.llDownloadWallpaper);
		progressBar = (ProgressBar) findViewById(R.id.pbLoader);

		setWallpaperLayout.setOnClickListener(this);
		downloadWallpaperLayout.setOnClickListener(this);

		// semi-transparent button backgrounds
		setWallpaperLayout.getBackground().setAlpha(70);
		downloadWallpaperLayout.getBackground().setAlpha(70);

		// Until a load succeeds only the spinner is visible; the response callback swaps it for
		// the two buttons.
		progressBar.setVisibility(View.VISIBLE);
		setWallpaperLayout.setVisibility(View.GONE);
		downloadWallpaperLayout.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View view) {
		((BitmapDrawable) imageView.getDrawable()).getBitmap();
		switch (view.getId()) {
		case R.id.llSetWallpaper:
			wallpaperSaver.setAsWallpaper(bitmap);
			break;
		// This layout does not save anything: it turns the displayed image a further quarter turn.
		case R.id.llDownloadWallpaper:
			rotateImage();
		default:
			break;
		}
	}

	private void rotateImage() {
		// Each press animates from 0 to the running total, so presses one, two and three give 90,
		// 180 and 270 degrees. Zero duration with fill-after makes the view jump to that angle and
		// keep it.
		float imageRotation = 90 * rotationCount;
		RotateAnimation rotate = new RotateAnimation(0, imageRotation,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotate.setDuration(0);
		rotate.setFillAfter(true);
		imageView.startAnimation(rotate);
		rotationCount++;
	}

	private void showProgressDialog() {
		progressDialog = new MaterialDialog.Builder(this)
				.title(R.string.progress_dialog_webview_hashtag)
				.content(R.string.please_wait)
				.progress(true, 0)
				.theme(Theme.LIGHT)
				.progressIndeterminateStyle(true).show();
	}


	/**
	 * The dialog cannot be cancelled or closed by an outside touch, so OK, which finishes the
	 * activity, is the only way out.
	 */
	final void showErrorDialog(){
		new MaterialDialog.Builder(this)
				.content(getString(R.string.there_was_an_error))
				.positiveText(getString(R.string.lable_ok))
				.canceledOnTouchOutside(false)
				.cancelable(false)
				.theme(Theme.DARK)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						FullScreenViewActivity.this.finish();
					}
				})
				.show();
	}


	private void loadImage(String uri){

		if (uri != null) {
			ImageRequest imgReq = new ImageRequest(uri, new Response.Listener<Bitmap>() {
				@Override
				public void onResponse(Bitmap response) {
					bitmap = response;
					BitmapDrawable draw = new BitmapDrawable(getResources(), bitmap);
					imageView.setImageDrawable(draw);
					if (progressDialog != null) {
						progressDialog.dismiss();
					}

					// Screen height and width are passed in the image-size slots, so resizeImage
					// sets the width to the screen height squared over the screen width.
					resizeImage(ScreenHelper.getScreenHeight(FullScreenViewActivity.this),
							ScreenHelper.getScreenWidth(FullScreenViewActivity.this));

					progressBar.setVisibility(View.GONE);
					setWallpaperLayout.setVisibility(View.VISIBLE);
					downloadWallpaperLayout.setVisibility(View.VISIBLE);

				}
			}, 0, 0, null, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					showErrorDialog();
				}
			});

			// The tag lets onDestroy drop this request through cancelAll(this).
			imgReq.setTag(this);
			MyApplication.getInstance().getRequestQueue().add(imgReq);
		} else {
			showErrorDialog();
		}
	}


	final void resizeImage(int imgHeight, int imgWidth){

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		// If either value is zero, the new params are discarded and the view keeps its current
		// layout. This test also guards the division below.
		if (imgHeight != 0 && imgWidth != 0){

			int screenHeight = 0;
			// getSize is used from API 13 on; older releases read the height with getHeight.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Display display = this.getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				screenHeight = size.y;
			} else {
				Display display = this.getWindowManager().getDefaultDisplay();
				screenHeight = display.getHeight();
			}

			// Example: called with 1920 and 1080 on a screen 1920 pixels high, width = 1920 * 1920
			// / 1080 = 3413.33, floored to 3413. Casting to double first keeps the product out of
			// int arithmetic.
			double modifiedImgWidth = (double) imgHeight * screenHeight / imgWidth;
			modifiedImgWidth = Math.floor(modifiedImgWidth);

			layoutParams.width = (int) modifiedImgWidth;
			layoutParams.height = screenHeight;

			imageView.setLayoutParams(layoutParams);

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// In landscape the screen width goes into the height slot; portrait passes the two values
		// the other way round, as the load callback does. Any other orientation leaves the size
		// unchanged.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			resizeImage(ScreenHelper.getScreenWidth(this), ScreenHelper.getScreenHeight(this));
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			resizeImage(ScreenHelper.getScreenHeight(this), ScreenHelper.getScreenWidth(this));
		}

	}
}
