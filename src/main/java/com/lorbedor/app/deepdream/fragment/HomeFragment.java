/*
 * Lets the user pick a gallery image or take a camera photo, turns it into a local file path
 * through MediaFiles, shows it on a card and uploads it with the stored user ids to the API's
 * photo/upload endpoint. The buttons only act when the static canUpload flag is true.
 * checkUploadPermission sets that flag and keeps asking until a reply parses, and it is shared,
 * with currentImagePath, by every instance. Control goes from onClick to the camera or gallery
 * activity, then back through onActivityResult, which sets currentImagePath, and on to
 * uploadImage. Every finished upload and every card action ends in refreshFragment, which rebuilds
 * the view.
 */
package com.lorbedor.app.deepdream.fragment;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.lorbedor.app.deepdream.R;
import com.lorbedor.app.deepdream.api.ApiClient;
import com.lorbedor.app.deepdream.api.TokenResponseListener;
import com.lorbedor.app.deepdream.app.AppPreferences;
import com.lorbedor.app.deepdream.app.MyApplication;
import com.lorbedor.app.deepdream.f.ConnectivityHelper;
import com.lorbedor.app.deepdream.media.MediaFiles;
import com.lorbedor.app.deepdream.network.ImageUploadRequest;
import com.lorbedor.app.deepdream.network.UploadProgressListener;
import com.dexafree.materialList.cards.c;
import com.dexafree.materialList.cards.e;
import com.dexafree.materialList.cards.f;
import com.dexafree.materialList.view.MaterialListView;
import com.gc.materialdesign.b.a_2;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The fragment is the click listener for all three buttons and tells them apart by view id in
 * onClick.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = HomeFragment.class.getSimpleName();
    FrameLayout frameCardView;
    FrameLayout frameBts;

    MaterialListView materialListView;
    f card;
    Button takePhotoButton;
    Button choosePhotoButton;
    Button uploadPhotoButton;
    Context context;

    MaterialDialog progressDialog;
    /**
     * Static, so the loaded permission outlives refreshFragment and new instances of this
     * fragment. onCreateView only asks the server while uploadPermissionLoaded is false.
     */
    static boolean uploadPermissionLoaded = false;
    static boolean canUpload = false;
    /**
     * Records where the current image came from, so the card's change action reopens the same
     * source.
     */
    boolean fromGallery = false;
    /**
     * Static path of the compressed image waiting for upload. It is cleared at the start of every
     * onActivityResult, so a cancelled pick leaves nothing to upload.
     */
    private static String currentImagePath;
    private boolean cardShown = false;
    /**
     * Content Uri the camera writes its photo to. onActivityResult reads this field instead of the
     * result Intent, so it must survive recreation.
     */
    private Uri photoUri;

    public HomeFragment() {
        // Required empty public constructor
    }

    /**
     * param1 is stored under the key TAG, which is the simple class name.
     */
    public static HomeFragment newInstance(String param1) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(TAG, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View homeFragView =  inflater.inflate(R.layout.fragment_home, container, false);
        // The context is fetched again on every view creation, including the rebuilds done by
        // refreshFragment.
        context = getActivity();
        // Restores the camera target when the fragment was recreated while the camera activity was
        // in front.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
        }
        initViews(homeFragView);
        setClickListeners();
        // A parsed reply sets the flag, so later rebuilds skip the request. Any error leaves it
        // false, and the next onCreateView asks again.
        if(!uploadPermissionLoaded) {
            checkUploadPermission();
        }

        showWelcomeDialogIfNeeded();

        return homeFragView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may outlive this screen; its photo is read from photoUri on return.
        outState.putParcelable("photoUri", photoUri);
    }

    private void initViews(View view) {
        frameCardView = (FrameLayout) view.findViewById(R.id.frame_cardView);
        frameBts = (FrameLayout) view.findViewById(R.id.frame_bts);
        materialListView = (MaterialListView) view.findViewById(R.id.material_listview);
        takePhotoButton = (Button) view.findViewById(R.id.btTakePhoto);
        choosePhotoButton = (Button) view.findViewById(R.id.btChoosePhoto);
        uploadPhotoButton = (Button) view.findViewById(R.id.btUploadPhoto);
    }


    private void setClickListeners() {
        takePhotoButton.setOnClickListener(this);
        choosePhotoButton.setOnClickListener(this);
        uploadPhotoButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // canUpload stays false until a permission reply arrives with can_upload true. Until then
        // every tap, whichever button, only builds and shows an a_2 with the denied text.
        if(canUpload){
            switch (view.getId()){
                case R.id.btTakePhoto:
                    takePhoto();
                break;
                case R.id.btChoosePhoto:
                    pickFromGallery();
                break;
                case R.id.btUploadPhoto:
                    // The upload starts only when ConnectivityHelper.isOnlineOrWarn returns true.
                    if(ConnectivityHelper.isOnlineOrWarn(context,getActivity())) {
                        uploadSelectedImage();
                    }
                break;
            }
        }else{
            new a_2(getActivity(), getString(R.string.denied_upload))
                    .show();
        }
    }

    /**
     * The dialog is kept in progressDialog so the upload callbacks can dismiss it.
     */
    private void showProgressDialog() {
        progressDialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.uploading_image)
                .content(R.string.please_wait)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .show();
    }

    private void uploadSelectedImage(){
        // Does nothing when no image has been prepared, for example after a cancelled pick.
        if(currentImagePath != null){
            //Upload
            uploadImage(currentImagePath);
        }
    }

    final void pickFromGallery(){
        Intent imagebrowseIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // 555: request code for the gallery pick
        startActivityForResult(imagebrowseIntent,
                555);
    }

    final void takePhoto(){
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The output Uri is created before the check for a camera app, so photoUri is replaced
        // even when no activity resolves and nothing is launched.
        photoUri = MediaFiles.createMediaUri(getActivity(),
                MediaFiles.MEDIA_TYPE_IMAGE);
        if (takePhotoIntent.resolveActivity(getActivity().getPackageManager())!=null) {
            // With EXTRA_OUTPUT the camera writes the image to photoUri, which is why the result
            // branch reads photoUri and not the returned Intent.
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // 444: request code for the camera capture
            startActivityForResult(takePhotoIntent, 444);
        }
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent intent) {
        // Cleared first, so any result, including a cancel or a failure, drops the previously
        // prepared image.
        currentImagePath = null;
        if(requestCode == 444){
            if(resultCode == Activity.RESULT_OK){
                // compressToPath gives back the path of the prepared file, or null. null leads to
                // the takephoto_failed message.
                String imgValidate = MediaFiles.compressToPath(getActivity(), photoUri);
                if(imgValidate != null){
                    showImageCard(imgValidate);
                    currentImagePath = imgValidate;
                    fromGallery = false;
                }else{
                    new a_2(getActivity(), getString(R.string.takephoto_failed))
                            .show();
                }
            }else if(resultCode == Activity.RESULT_CANCELED){
                new a_2(getActivity(), getString(R.string.photo_not_taken))
                        .show();
            }else{
                new a_2(getActivity(), getString(R.string.takephoto_failed))
                        .show();
            }
        }else if(requestCode == 555){
            if(resultCode == Activity.RESULT_OK){
                // Only a result carrying a data Uri is processed. Without one the branch just
                // prints and shows no message.
                if (intent.getData() != null){
                    final Uri imgurl = intent.getData();
                    // When the path can't be resolved, new File(null) throws a
                    // NullPointerException, which getFileSizeKb catches and turns into 0.
                    long imgSize = getFileSizeKb(getRealPathFromUri(imgurl));
                    System.out.println(imgurl.getPath());
                    // A null result here leaves currentImagePath null and shows no message, unlike
                    // the camera branch.
                    String imgValidate = MediaFiles.compressFromIntent(getActivity(), intent, imgurl);
                    if(imgValidate != null){
                        showImageCard(imgValidate);
                        currentImagePath = imgValidate;
                        fromGallery = true;
                    }
                } else {
                    System.out.println("uri");
                }

            }else if(resultCode == Activity.RESULT_CANCELED){
                new a_2(getActivity(), getString(R.string.image_not_loaded))
                        .show();
            }else{
                new a_2(getActivity(), getString(R.string.loadgallery_failed))
                        .show();
            }
        }
    }

    private String getRealPathFromUri(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor =  getActivity().managedQuery(contentUri, proj, null, null, null);
        // A provider may give no cursor, no data column or no row; the path is then unknown.
        if (cursor == null) {
            return null;
        }
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if (column_index < 0 || !cursor.moveToFirst()) {
            return null;
        }
        return cursor.getString(column_index);
    }

    /**
     * Integer division truncates. 1535 bytes gives 1 KB, and a missing file has length 0, which
     * gives 0.
     */
    private long getFileSizeKb(String filePath){
        long fileSizeKb = 0;
        try {
            File originalFile = new File(filePath);
            long fileSize = originalFile.length();
            fileSizeKb = fileSize/1024;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileSizeKb;
    }

    private void showImageCard(String uriToShow) {
        // Swaps the button frame for the card frame. The buttons come back only when
        // refreshFragment re-inflates the layout.
        cardShown = true;
        frameBts.setVisibility(View.GONE);
        frameCardView.setVisibility(View.VISIBLE);
        card = new c(context);
        card.c(context.getString(R.string.ready_to_upload));
        // The plain path gets a file: prefix, so /sdcard/x.jpg becomes file:/sdcard/x.jpg.
        card.d("file:"+uriToShow);
        final int colorSecondary = getResources().getColor(R.color.material_drawer_secondary_text);
        final int accentColor = getResources().getColor(R.color.material_drawer_accent);
        card.a("BASIC_IMAGE_BUTTON_CARD");
        ((c) card)
                .a(context.getString(R.string.change_img_label));
        ((c) card)
                .b(context.getString(R.string.cancel_label));
        ((c) card)
                .a(true);
        ((c) card)
                .a(new e()
                {
                    @Override
                    public void a(View view, com.dexafree.materialList.model.a_2 aCard) {
                        // Change action: the card is passed to materialListView.a, then the same
                        // source is reopened, chosen by fromGallery. refreshFragment then rebuilds
                        // the view while the picker is in front. detach and attach keep this
                        // instance, so its onActivityResult still gets the result.
                        materialListView.a(aCard);
                        if(fromGallery){
                            pickFromGallery();
                        }else{
                            takePhoto();
                        }
                        refreshFragment();
                    }
                });
        ((c) card)
                .b(new e()
                {
                    @Override
                    public void a(View view, com.dexafree.materialList.model.a_2 aCard) {
                        // Cancel action: rebuilding the view from the layout throws away the card.
                        // The static currentImagePath is not touched here.
                        materialListView.a(aCard);
                        refreshFragment();
                    }
                });
        card.b(false);
        materialListView.b(card);
    }

    /**
     * Detaching and attaching in one transaction destroys and recreates the fragment's view, so
     * onCreateView runs again while the instance and its fields stay. It acts on whatever fragment
     * sits in R.id.fragment_container.
     */
    final void refreshFragment(){
        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
        fragTransaction.detach(currentFragment);
        fragTransaction.attach(currentFragment);
        fragTransaction.commit();
    }

    private void uploadImage(String imgLoc){
        // The dialog must be shown before the request is queued, because both callbacks dismiss
        // it.
        showProgressDialog();
        File imageFile = new File(imgLoc);
        Map<String, String> stringParams = new HashMap<String, String>();
        // user_id, uuid and token_id come from AppPreferences and travel as string parameters
        // alongside the image file.
        stringParams.put("user_id", AppPreferences.getInstance().getUserId());
        stringParams.put("uuid", AppPreferences.getInstance().getSid());
        stringParams.put("app_version", "1.0.4");
        stringParams.put("token_id", AppPreferences.getInstance().getTokenId());
        // The endpoint is the stored API base URL with photo/upload appended directly, so the base
        // must already end where that segment can follow.
        ImageUploadRequest uploadRequest = new ImageUploadRequest(AppPreferences.getInstance().getApiUrl() + "photo/upload",
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The dialog is dismissed before the isAdded check so it never lingers.
                        // The message and the refresh both need an attached activity.
                        if(progressDialog != null){
                            progressDialog.dismiss();
                        }
                        // The user may have left this screen while the upload ran.
                        if (!isAdded()) {
                            return;
                        }
                        new a_2(getActivity(), getString(R.string.failed_upload_image))
                                .show();
                        refreshFragment();
                    }
                },new Response.Listener<Object>() {
            @Override
            public void onResponse(Object obj) {
                // The response arrives typed as Object and is handled as the body text.
                String response = (String)obj;
                handleUploadResponse(response);
            }

            public void handleUploadResponse(String response){
                if(progressDialog != null){
                    progressDialog.dismiss();
                }
                // Same guard as the error path: a reply that arrives after the user left only
                // closes the dialog.
                if (!isAdded()) {
                    return;
                }
                JSONObject jsonResp = null;
                try {
                    jsonResp = new JSONObject(response);
                    String uploadStatus = jsonResp.getString("status");
                    // Only the exact status "success" counts. Any other status, a missing key or
                    // bad JSON shows the failure message. Every outcome ends in refreshFragment.
                    if(uploadStatus.equals("success")){
                        new a_2(getActivity(), getString(R.string.successfully_uploaded_img))
                                .show();
                        // Runs before the refresh, while the activity is still attached for the
                        // dialog and the notification.
                        showUploadQueuedNotification();
                        refreshFragment();
                    }else{
                        new a_2(getActivity(), getString(R.string.failed_upload_image))
                                .show();
                        refreshFragment();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    new a_2(getActivity(), getString(R.string.failed_upload_image))
                            .show();
                    refreshFragment();
                }
            }
        },imageFile,imageFile.length(),stringParams,null,"img_post",true,new UploadProgressListener(){

            // Progress is ignored, which is why the dialog is indeterminate.
            @Override
            public void onProgress(long transferred, int progress) {
            }

        });
        // The request goes onto the app-wide Volley queue, which delivers both callbacks on the
        // main thread.
        MyApplication.getInstance().getRequestQueue().add(uploadRequest);
    }

    private void checkUploadPermission(){
        ApiClient apiClient = new ApiClient();
        apiClient.postJson("account/upload_permission",new TokenResponseListener() {
            @Override
            public void onTokenResult(JSONObject jsonResp) {
                try {
                    String refreshStatus = jsonResp.getString("status");
                    // A status other than success leaves canUpload unchanged but still marks the
                    // permission loaded, so it is not asked for again.
                    if(refreshStatus.equals("success")){
                        canUpload =  jsonResp.getBoolean("can_upload");
                        // A missing total_upload_count key throws a JSONException, which returns
                        // before the flag is set.
                        String uploadCount = jsonResp.getString("total_upload_count");
                        Integer.parseInt(uploadCount);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply leaves the permission unloaded, to be asked again.
                    return;
                }
                uploadPermissionLoaded = true;
            }

            @Override
            public void onError(VolleyError error) {
                // Reset so the next onCreateView asks again. The error type currently changes
                // nothing.
                uploadPermissionLoaded = false;
                if (error instanceof NoConnectionError) {
                } else if (error instanceof TimeoutError) {
                } else if (error instanceof ServerError) {
                }
            }

            @Override
            public void onResponseError(String response) {
                // A reply the client reports as an error is treated like a network failure and
                // triggers a retry on the next view creation.
                uploadPermissionLoaded = false;
            }
        });
    }

    private void showWelcomeDialogIfNeeded(){
        // The flag is written right after the dialog is shown, not when it is dismissed. The
        // welcome therefore appears only once while the preference holds.
        if(!AppPreferences.getInstance().isHomeHelloShown()){
            new MaterialDialog.Builder(getActivity())
                    .title("Welcome to DeepDream")
                    .content("To get you started: \n\nChoose a photo from your gallery or snap a picture with your camera. \n\nClick 'Send Image to Sleep', to upload it to DeepDream. \n\nWe will then notify you when the image is ready. You can also check 'Dream gallery' under the navigation menu (top left icon)\n\n" +
                            "You can upload up to 25 images per day for FREE. (upload permission refreshes on 00:01 EDT) \n\nThank you for choosing imageapp.example.")
                    .positiveText(R.string.lable_ok)
                    .theme(Theme.LIGHT)
                    .show();
            AppPreferences.getInstance().setHomeHelloShown(true);
        }
    }

    final void showUploadQueuedNotification(){
        // The explanatory dialog is shown once, but the notification below is posted after every
        // successful upload.
        if(!AppPreferences.getInstance().isHomeUploadShown()){
            new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.img_in_queue_wait_for_notification))
                    .positiveText(R.string.lable_ok)
                    .theme(Theme.LIGHT)
                    .show();
            AppPreferences.getInstance().setHomeUploadShown(true);
        }

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
               R.mipmap.ic_launcher);
        Notification notification = new NotificationCompat.Builder(getActivity())
                .setSmallIcon(R.drawable.ic_notification_sleeping)
                .setLargeIcon(icon)
                .setContentTitle(getString(R.string.deepdream_label))
                .setContentText(getString(R.string.img_gone_sleep))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.img_in_queue_wait_for_notification)))
                .setDefaults(Notification.DEFAULT_ALL)
                .build();
        // Auto-cancel removes the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager =
                (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id makes each new upload notification replace the previous one instead of
        // stacking.
        int NOTIFICATION_ID = 959;
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
