/*
 * Shows the gallery items full screen, one per ViewPager page, starting at the position passed as
 * "pos". Images use ZoomImageView; videos show a thumbnail with a play icon that opens them in
 * another app through a FileProvider URI. Tapping a page toggles the control bar, whose back
 * button returns the current page as "newPosition". GalleryManager is the item list throughout.
 * Deleting the only item finishes the activity; otherwise the pager first moves to a neighbour,
 * and the delete runs in the page-change listener once scrolling goes idle.
 */
package com.evsania;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import base.BaseActivity;

import com.evsania.adhelper.Pasa_N_Ac;

import java.io.File;
import java.util.Locale;

import gallery.GalleryManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import widget.ZoomImageView;

public class Photo_Activity extends BaseActivity {

    private PhotoPagerAdapter adapter;
    private ViewPager viewPager;
    private TextView titleText;
    private View controlBar;
    /**
     * Page to remove once the scroll to its neighbour settles; meaningful only while deletePending
     * is true.
     */
    private int pendingDeletePosition = 0;
    /**
     * Set by the delete dialog and cleared by the idle handler before it deletes, so each
     * confirmation deletes once.
     */
    private boolean deletePending = false;

    @Override
    public void onBackPressed() {
        // Back press is ignored.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photo_view);
        titleText = findViewById(R.id.txtTitle);
        controlBar = findViewById(R.id.layBar);

        // Back button
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Return the current position so the gallery can scroll to it
                Intent returnIntent = new Intent();
                returnIntent.putExtra("newPosition", viewPager.getCurrentItem());
                setResult(Activity.RESULT_OK, returnIntent);
                Pasa_N_Ac.showInterstitial(Photo_Activity.this);
                finish();
            }
        });

        // Setup view pager with image list
        viewPager = findViewById(R.id.viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the "n/total" title in step with both swipes and programmatic page
                // changes.
                updateTitle(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        // Deleting only at idle lets the animated move to the neighbour finish
                        // before the pages are rebuilt.
                        if (deletePending) {
                            // Delete the item marked for deletion
                            deletePending = false;
                            deleteItem(pendingDeletePosition);
                            // deleteItem sets the adapter again, which puts the pager on page 0,
                            // so the index that held the deleted item is set again without
                            // animation; a past-the-end index, as after deleting the last of
                            // several pages, is clamped by ViewPager to the last page.
                            viewPager.setCurrentItem(pendingDeletePosition, false);
                            // Reads the page back instead of using pendingDeletePosition, since
                            // the pager may have clamped it.
                            updateTitle(viewPager.getCurrentItem());
                        }
                }
            }
        });

        adapter = new PhotoPagerAdapter();
        viewPager.setAdapter(adapter);

        // Get selected image position and set as active page
        Intent intent = getIntent();
        int selectedPosition = 0;
        if (intent != null) {
            // Without extras the viewer starts at the first item.
            if (getIntent().getExtras() != null) {
                selectedPosition = getIntent().getIntExtra("pos", 0);
            }
        }
        // Needed because moving to page 0 while already on it fires no onPageSelected.
        updateTitle(selectedPosition);
        viewPager.setCurrentItem(selectedPosition);

        // Share button
        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareItem();
            }
        });

        // Delete button
        findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume shows the bar again, including the return from the share chooser, which hid
        // it.
        showControls();
    }

    // Delete photo dialog
    private void showDeleteDialog() {
        // Uses the grid's jpg/png ending rule to word the dialog for a photo or a video.
        String imgPath = GalleryManager.getInstance().getItemPath(viewPager.getCurrentItem());
        String message;
        String title;
        if(!imgPath.endsWith("jpg")  && !imgPath.endsWith("png")) {
            message = "Are you sure you want to delete this video?";
            title = "video";
        } else {
            message = "Are you sure you want to delete this photo?";
            title = "photo";
        }
        new AlertDialog.Builder(this)
                .setTitle("Delete " + title)
                .setMessage(message)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int position = viewPager.getCurrentItem();
                        // With one item left there is no neighbour to move to, so it is deleted at
                        // once and the viewer closes.
                        if (GalleryManager.getInstance().getCount() == 1) {
                            deleteItem(position);
                            finish();
                            return;
                        }
                        deletePending = true;
                        pendingDeletePosition = position;
                        // The last page moves back one and any other page moves forward one; the
                        // deletion itself waits for the scroll to go idle.
                        if (position == GalleryManager.getInstance().getCount() - 1) {
                            viewPager.setCurrentItem(position - 1);
                        } else {
                            viewPager.setCurrentItem(position + 1);
                        }
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    // Delete photo
    private void deleteItem(int position) {
        File file = new File(GalleryManager.getInstance().getItemPath(position));
        // The MediaStore row goes first, then the file, then the GalleryManager entry.
        deleteFromMediaStore(file);
        file.delete();
        GalleryManager.getInstance().removeItem(position);

        // Reset pager
        adapter.notifyDataSetChanged();
        // Setting the adapter again rebuilds every page and returns the pager to page 0, which is
        // why callers set the page afterwards.
        viewPager.setAdapter(adapter);
    }

    private void deleteFromMediaStore(File file) {
        try {
            ContentResolver resolver = getContentResolver();
            // Matches external Images rows, or Video rows for a video, whose DATA column equals the
            // absolute path. Failures are only logged, so the file deletion still goes ahead.
            resolver.delete(file.getName().endsWith(".mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                    new String[]{file.getAbsolutePath()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Hide the control bar
    private void hideControls() {
        controlBar.setVisibility(View.GONE);
        // The background is black while the bar is hidden and white again in showControls.
        viewPager.setBackgroundColor(Color.BLACK);
    }

    // Share photo
    private void shareItem() {
        hideControls();
        String imgPath = GalleryManager.getInstance().getItemPath(viewPager.getCurrentItem());
        // The file is shared through the app's FileProvider authority as a content URI instead of
        // a file path.
        Uri uri = FileProvider.getUriForFile(this, "com.evsania.provider", new File(imgPath));
        Intent share;
        String title;
        if(!imgPath.endsWith("jpg")  && !imgPath.endsWith("png")) {
            share = new Intent(Intent.ACTION_SEND);
            share.setType("video/*");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            title = "Share Video";
        } else {
            share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            title = "Share Image";
        }
        startActivity(Intent.createChooser(share, title));
    }

    private void showControls() {
        controlBar.setVisibility(View.VISIBLE);
        viewPager.setBackgroundColor(Color.WHITE);
    }

    private void toggleControls() {
        if (controlBar.getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            showControls();
        }
    }

    private void updateTitle(int position) {
        // Positions are shown 1-based, e.g. index 0 of 12 gives "1/12".
        titleText.setText(String.format(Locale.US, "%d/%d", position + 1, GalleryManager.getInstance().getCount()));
    }

    class PhotoPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        @Override
        public int getCount() {
            return GalleryManager.getInstance().getCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged drop and rebuild all pages, so none
            // keeps showing a deleted item.
            return POSITION_NONE;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // Same ending rule as the grid: anything not ending in jpg or png gets the video
            // layout.
            String imgUri = GalleryManager.getInstance().getItemUri(position);


            if(!imgUri.endsWith("jpg")  && !imgUri.endsWith("png")) {

                FrameLayout frame = new FrameLayout(container.getContext());
                ImageView img = new ImageView(container.getContext());
                ImageView playIcon = new ImageView(container.getContext());
                playIcon.setImageResource(R.drawable.ic_play);
                frame.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ImageLoader.getInstance().displayImage(imgUri,img);

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;
                playIcon.setLayoutParams(lp);
                frame.addView(playIcon);
                // The tag carries the file path, which the click handler turns into a FileProvider
                // URI.
                playIcon.setTag(GalleryManager.getInstance().getItemPath(position));
                playIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Uri uri = FileProvider.getUriForFile(Photo_Activity.this, "com.evsania.provider", new File(((String)view.getTag())));
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.setDataAndType(uri, "video/*");
                            // setFlags grants the viewing app read access to the URI; failures,
                            // such as no app handling the intent, are only logged.
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                // Tapping anywhere outside the play icon toggles the control bar.
                frame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleControls();
                    }
                });
                container.addView(frame, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The page view itself serves as the key, which isViewFromObject compares by
                // identity and destroyItem removes.
                return frame;

            } else {
                ImageView imgView = new ZoomImageView(container.getContext());
                ImageLoader.getInstance().displayImage(imgUri,imgView);
                imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleControls();
                    }
                });
                container.addView(imgView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return imgView;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
