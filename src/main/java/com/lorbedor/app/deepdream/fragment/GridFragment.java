/*
 * Shows the processed images stored in AppPreferences as a one-column grid and opens a preview
 * when one is tapped. onCreateView reads the image list, inflates the grid layout and, for a
 * non-empty list, calls loadGrid. loadGrid sizes the GridView through configureGridView, binds a
 * GridAdapter and sets up the click handler. photos and rootView are shared fields read by
 * loadGrid and the listener, so both must be set before loadGrid runs.
 */
package com.lorbedor.app.deepdream.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.lorbedor.app.deepdream.R;
import com.lorbedor.app.deepdream.a.GridAdapter;
import com.lorbedor.app.deepdream.activity.ImagePreviewActivity;
import com.lorbedor.app.deepdream.apphelper.ScreenHelper;
import com.lorbedor.app.deepdream.app.AppPreferences;
import com.lorbedor.app.deepdream.model.Item;

import java.util.List;

public class GridFragment extends Fragment {

    // Debugging
    private static final String TAG = GridFragment.class.getSimpleName();
    View rootView;

    private ProgressBar progressBar;
    /**
     The GridView widget
     */
    private GridView gridView;
    /**
     The GridView Adapter object
     */
    private GridAdapter adapter;

    /**
     * This is only a starting value; configureGridView overwrites it from the screen width before
     * the grid uses it.
     */
    private int columnWidth = 300; // To be given or calculated

    List<Item> photos;

    /**
     * The string is stored under the key "photosList", which onCreateView reads back.
     */
    public static GridFragment newInstance(String displayType) {
        GridFragment fragment = new GridFragment();
        Bundle args = new Bundle();
        args.putString("photosList", displayType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Title errors, such as a host without a support action bar, are only printed, so the view
        // is still built.
        try {
            AppCompatActivity mActivity = (AppCompatActivity) getActivity();
            mActivity.getSupportActionBar().setTitle(getString(R.string.deepdream_label));
        } catch (Exception exc){exc.printStackTrace();}

        Bundle mBundle = getArguments();
        photos = AppPreferences.getInstance().getProcessedImages();
        // With no stored images, the layout is inflated but loadGrid is skipped, so the grid gets
        // no adapter.
        if((photos == null) || (photos.isEmpty())) {
            rootView = inflater.inflate(R.layout.fragment_grid, container, false);
            Log.e(TAG, ".\n.\n.\nIn >> ELSE >> photosList is NULL > USER SHOUD NERVER GET HERE \n.\n.\n.");
        } else {
            // The empty list was handled above, so the size checks below always pass here.
            if (mBundle == null) {
                if (photos.size() >= 1) {
                    Log.i(TAG, "In >> [else if(photosList.size() >= 1)] >> Shall Load the gridView");
                    rootView = inflater.inflate(R.layout.fragment_grid, container, false);
                    loadGrid();
                }
            } else if ((mBundle != null) && (getArguments().getString("photosList") != null)) {
                String value = getArguments().getString("photosList");
                Log.i(TAG, "Bundle value => " + value);
                // Since photos is non-empty here, the size test makes any argument value load the
                // grid, not only "photosList".
                if ((value.equals("photosList")) || (photos.size() >= 1)) {
                    Log.i(TAG, "In >> [if (value.equals(TAG_bundlePhotosList)] >> Shall Load the gridView");
                    rootView = inflater.inflate(R.layout.fragment_grid, container, false);
                    loadGrid();
                }

            }
        }
        return rootView;
    }

    /**
     * Needs rootView to be the inflated grid layout, because both widgets are looked up in it.
     */
    private void loadGrid() {
        gridView = (GridView) rootView.findViewById(R.id.grid_view);
        gridView.setVisibility(View.GONE);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pbLoader);
        progressBar.setVisibility(View.VISIBLE);

        configureGridView();

        int screenWidth = ScreenHelper.getScreenWidth(getActivity());

        adapter = new GridAdapter(getActivity(), photos, screenWidth);

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // position is used as an index into photos, the same list handed to the adapter.
                Item imgItemObj = photos.get(position);
                String img_url = imgItemObj.getPath();
                String img_id = imgItemObj.getTitle();

                Intent previewIntent = new Intent(getActivity(), ImagePreviewActivity.class);
                // ImagePreviewActivity gets the image path and title under these extra keys, plus
                // a from_grid marker.
                previewIntent.putExtra("from_grid", "from_grid");
                previewIntent.putExtra("grid_img_url", img_url);
                previewIntent.putExtra("grid_img_id", img_id);
                startActivity(previewIntent);
            }
        });
        // Everything above runs synchronously in this call, so the loader is hidden as soon as the
        // adapter is bound.
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
    }

    private void configureGridView() {

        final int GRID_PADDING = 4; // in dp
        final int NUM_OF_COLUMNS = 1;

        // Converting padding in to px
        float GRID_PADDING_PX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, GRID_PADDING, getResources().getDisplayMetrics());

        // Example: 4 dp at density 2.0 is 8 px, so a 1080 px screen gives (1080 - 2*8) / 1 = 1064
        // px for the single column.
        columnWidth = (int) ((ScreenHelper.getScreenWidth(getActivity()) - 2 * GRID_PADDING_PX) / NUM_OF_COLUMNS);

        // Setting number of grid columns
        gridView.setNumColumns(NUM_OF_COLUMNS);
        gridView.setColumnWidth(columnWidth);
        // NO_STRETCH keeps the column at the computed width instead of letting the GridView widen
        // it.
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setPadding((int) GRID_PADDING_PX, (int) GRID_PADDING_PX, (int) GRID_PADDING_PX,
                (int) GRID_PADDING_PX);
        gridView.setHorizontalSpacing((int) GRID_PADDING_PX);
        gridView.setVerticalSpacing((int) GRID_PADDING_PX);
    }
}
