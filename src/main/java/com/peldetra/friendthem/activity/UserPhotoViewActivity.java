/*
 * Shows the image URLs passed in GALLERY_URLS as a full-screen pager, with fade transitions on
 * opening and closing. onCreate reads the list, makes a tap on the background close the screen,
 * and attaches a GalleryAdapter to the pager and its circle indicator. The adapter builds one
 * FragmentImagePager per URL.
 */
package com.peldetra.friendthem.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.peldetra.friendthem.R;
import com.peldetra.friendthem.fragment.FragmentImagePager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

/**
 * Show twitter user original photo full screen
 */
public class UserPhotoViewActivity extends AppCompatActivity {
    public static final String GALLERY_URLS = "gallery_urls";

    private List<String> urls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in_0, R.anim.fade_out_0);
        setContentView(R.layout.ac_twitter_photo_view);
        urls = getIntent().getStringArrayListExtra(GALLERY_URLS);
        setupBlur();
        findAndInitViews();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the fade replaces the default close animation for every way
        // of finishing, including the background tap.
        overridePendingTransition(R.anim.fade_in_0, R.anim.fade_out_0);
    }

    private void setupBlur() {
        findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private
    void findAndInitViews() {
        ViewPager imagesPager = (ViewPager) findViewById(R.id.twitter_images_pager);
        CirclePageIndicator mPager = (CirclePageIndicator) findViewById(R.id.slide_indicator);
        GalleryAdapter mPagerAdapter = new GalleryAdapter(getSupportFragmentManager(), urls);
        imagesPager.setAdapter(mPagerAdapter);
        mPager.setViewPager(imagesPager);
        // Made visible only for two or more images; otherwise it keeps the visibility set in the
        // layout.
        if (urls.size() > 1) {
            mPager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A state adapter, so fragments for pages out of view can be destroyed and only their saved
     * state kept. getItem builds a fresh fragment from the URL at that index.
     */
    private static class GalleryAdapter extends FragmentStatePagerAdapter {
        private List<String> urls;

        public
        GalleryAdapter(FragmentManager fm, List<String> urls) {
            super(fm);
            this.urls = urls;
        }

        @Override
        public
        Fragment getItem(int i) {
            return FragmentImagePager.getInstance(urls.get(i));
        }

        @Override
        public
        int getCount() {
            return urls.size();
        }
    }
}
