/*
 * Shows the gallery items as a grid of square thumbnails and opens the full-screen viewer for a
 * tapped one. GalleryAdapter reads every item from the GalleryManager singleton, and onResume
 * rebinds the grid whenever that singleton's changed flag is set. The tapped position goes to
 * Photo_Activity as "pos" with a shared-element transition named "photo". On return,
 * onActivityReenter scrolls to the page the viewer reports, and the exit callback points the
 * transition at that thumbnail. One MediaMetadataRetriever serves every video row for reading
 * durations and is released in onDestroy.
 */
package com.evsania;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.SharedElementCallback;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import com.evsania.adhelper.Pasa_N_Ac;

import gallery.GalleryManager;
import gallery.GridSpacingItemDecoration;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Gallary extends BaseActivity {

    // Keys for save instance
    private static String LAST_POS_KEY = "lastPos";
    private GalleryAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * First visible position from saved state, or -1 when there is none; also the fallback when a
     * returning viewer sends no newPosition.
     */
    private int savedPosition = -1;
    /**
     * Set by onActivityReenter and put back to -1 once the exit callback has used it, so it
     * affects a single return transition.
     */
    private int reenterPosition = -1; // restore from shared element

    /**
     * Display width in pixels, filled by computeScreenWidth before any holder is created; each
     * thumbnail side is this divided by spanCount.
     */
    private int screenWidth;
    /**
     * Reused for every video row the adapter binds; each setDataSource call replaces the previous
     * source.
     */
    private MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    /**
     * Column count, 4 or 5 as chosen in onCreate; the layout manager, the spacing decoration and
     * the thumbnail size all take this same value.
     */
    private int spanCount = 4;

    /**
     * Compute width of screen to display images.
     */
    public void computeScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        // Photo_Activity's back button stores its current page under newPosition; without that
        // extra the saved position is used.
        reenterPosition = data.getIntExtra("newPosition", this.savedPosition);
        // Scrolling brings that cell into the grid so onMapSharedElements can find its view by
        // position.
        layoutManager.scrollToPosition(reenterPosition);
    }

    /**
     * Back press does nothing here; the close button is the way out.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_gallery);
        FrameLayout f = findViewById(R.id.fbbanner);
        Pasa_N_Ac.loadBanner(f);
        // Must run before the adapter creates holders, because each holder sizes its thumbnail
        // from screenWidth.
        computeScreenWidth();

        // The close button calls Pasa_N_Ac.showInterstitial and then finishes the activity.
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pasa_N_Ac.showInterstitial(Gallary.this);
                finish();
            }
        });

        if (savedInstanceState != null) {
            // Get from save instance
            savedPosition = savedInstanceState.getInt(LAST_POS_KEY, -1);
        }

        // Display in 4 columns when orientation = portrait and 5 when orientation = landscape.
        spanCount = 4;
        // Rotation of the default display decides the layout; ROTATION_90 and ROTATION_270 count
        // as landscape.
        int rotation = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            // Landscape orientation
            spanCount = 5;
        }

        RecyclerView rv = findViewById(R.id.recView);
        rv.setHasFixedSize(true);
        layoutManager = new GridLayoutManager(this, spanCount);
        rv.setLayoutManager(layoutManager);
        adapter = new GalleryAdapter();
        rv.setAdapter(adapter);
        rv.addItemDecoration(new GridSpacingItemDecoration(spanCount, 10, false));
        // Restores the scroll after recreation; with no saved state savedPosition is still -1
        // here.
        layoutManager.scrollToPosition(savedPosition);

        // Callback to restore from shared element
        setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                // Only a return that onActivityReenter has set up is remapped; otherwise the
                // default mapping stands.
                if (reenterPosition > -1) {
                    View newTransitionView = layoutManager.findViewByPosition(reenterPosition);
                    // Replaces the view under the "photo" name with the thumbnail of the page the
                    // viewer ended on, so the return animation lands on that cell rather than the
                    // one first tapped.
                    sharedElements.put("photo", newTransitionView);
                    reenterPosition = -1;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag sits on the shared GalleryManager and is cleared as it is read, so one change
        // causes one full rebind.
        if (GalleryManager.getInstance().changed) {
            // Reload the list when the gallery data changed
            GalleryManager.getInstance().changed = false;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Errors from release are only logged, so destruction still completes.
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save position
        savedPosition = layoutManager.findFirstVisibleItemPosition();
        outState.putInt(LAST_POS_KEY, savedPosition);
    }

    private class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View itemView = inflater.inflate(R.layout.item_gallery, viewGroup, false);
            return new ThumbnailHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ThumbnailHolder h = (ThumbnailHolder) holder;
            // The same position indexes GalleryManager here, in getItemCount and in
            // Photo_Activity, so all three rely on one item order.
            String itemUri = GalleryManager.getInstance().getItemUri(position);
            ImageLoader.getInstance().displayImage(itemUri,h.thumbnail);

            // URIs ending in jpg or png are images; any other ending is shown as a video with a
            // play icon and a duration.
            if(!itemUri.endsWith("jpg")  && !itemUri.endsWith("png")) {

                h.playIcon.setVisibility(View.VISIBLE);
                h.durationText.setVisibility(View.VISIBLE);
                try {
                    // Set before reading, so an unreadable video or a missing or non-numeric
                    // duration (parseLong throws, caught below) leaves "00:00".
                    h.durationText.setText("00:00");
                    Uri uri = Uri.parse(itemUri);
                    // The shared retriever opens the video synchronously while the row is bound.
                    retriever.setDataSource(Pasa_N_Ac.getAppContext(), uri);
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    long timeInmillisec = Long.parseLong( time );
                    // Whole seconds are split into hours, minutes and seconds; e.g. 3725000 ms
                    // gives 3725 s, hours 1, minutes (3725 - 3600) / 60 = 2, seconds 5.
                    long duration = timeInmillisec / 1000;
                    long hours = duration / 3600;
                    long minutes = (duration - hours * 3600) / 60;
                    long seconds = duration - (hours * 3600 + minutes * 60);
                    // Minutes and seconds below 10 get a leading zero, e.g. 5 becomes "05";
                    // Locale.US keeps the digits ASCII.
                    String minutesString = (minutes < 10 ) ? String.format(Locale.US, "0%d", minutes) : String.valueOf(minutes);
                    String secondsString = seconds < 10 ? String.format(Locale.US, "0%d", seconds) : String.valueOf(seconds);
                    // Under an hour shows mm:ss, e.g. 65000 ms gives "01:05"; otherwise hh:mm:ss,
                    // so the example above shows "01:02:05".
                    if (hours == 0) {
                        h.durationText.setText(minutesString + ":" + secondsString);
                    } else {
                        h.durationText.setText((hours < 10 ? "0" : "") + hours + ":" + minutesString + ":" + secondsString);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Rows are recycled, so an image row must hide the icon and text that a video row
                // may have left visible.
                h.playIcon.setVisibility(View.GONE);
                h.durationText.setVisibility(View.GONE);
            }
            // The click handler reads the position from the tag, so it always gets the position of
            // the latest bind.
            h.thumbnail.setTag(position);
            h.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Gallary.this, Photo_Activity.class);
                    intent.putExtra("pos", ((Integer) v.getTag()));

                    // From API 16 the viewer opens with a shared-element transition named "photo"
                    // and request code 100, and the intent it returns is read in
                    // onActivityReenter; below that it starts plainly with no result.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        Bundle options = androidx.core.app.ActivityOptionsCompat
                                .makeSceneTransitionAnimation(Gallary.this, v, "photo").toBundle();
                        startActivityForResult(intent, 100, options);
                    } else {
                        startActivity(intent);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count comes straight from GalleryManager, so a change there needs
            // notifyDataSetChanged, as onResume does.
            return GalleryManager.getInstance().getCount();
        }

        private class ThumbnailHolder extends RecyclerView.ViewHolder {

            ImageView thumbnail;
            ImageView playIcon;
            TextView durationText;

            ThumbnailHolder(View itemView) {
                super(itemView);
                thumbnail = itemView.findViewById(R.id.img);
                playIcon =  itemView.findViewById(R.id.iconVideo);
                durationText = itemView.findViewById(R.id.txtLength);
                // Each thumbnail is a square one cell wide, e.g. 1080 / 4 = 270 pixels, so
                // screenWidth and spanCount must be set before holders exist.
                thumbnail.getLayoutParams().width = screenWidth / spanCount;
                thumbnail.getLayoutParams().height = thumbnail.getLayoutParams().width;
            }
        }
    }
}
