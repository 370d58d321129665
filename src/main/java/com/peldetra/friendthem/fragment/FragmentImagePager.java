/*
 * Shows one image, fetched from a URL, in an ImageView. getInstance stores the URL in the
 * arguments under PHOTO_URL. onViewCreated reads it back and passes it to Universal Image Loader's
 * shared instance, which loads it into the view.
 */
package com.peldetra.friendthem.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.peldetra.friendthem.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A fragment showing a single image loaded from a URL.
 */
public class FragmentImagePager extends Fragment {

	/**
	 * Argument key shared by getInstance and onViewCreated.
	 */
	public static final String PHOTO_URL = "photo_url";

	/**
	 * Returns a new instance of this fragment for the given image URL.
	 */
	public static FragmentImagePager getInstance(String urlImage) {
		FragmentImagePager fragmentImagePager = new FragmentImagePager();
		Bundle bundle = new Bundle();
		bundle.putString(PHOTO_URL, urlImage);
		fragmentImagePager.setArguments(bundle);
		return fragmentImagePager;
	}

	/**
	 * Android recreates fragments through this no-argument constructor, and the URL survives in
	 * the restored arguments.
	 */
	public FragmentImagePager() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_image_pager, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
		String photoURL = getArguments().getString(PHOTO_URL);
		// Needs ImageLoader to be initialised beforehand; the shared instance throws if it is not.
		ImageLoader.getInstance().displayImage(photoURL, imageView);
	}
}
