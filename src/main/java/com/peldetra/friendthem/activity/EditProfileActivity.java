package com.peldetra.friendthem.activity;

import android.os.Bundle;

import com.peldetra.friendthem.R;
import com.peldetra.friendthem.fragment.EditProfileFragment;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

public class EditProfileActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Picasso cache is cleared first so profile images load fresh rather than from earlier
        // cached copies.
        PicassoTools.clearCache(Picasso.with(this)); // clearing image cache
        setContentView(R.layout.edit_profile_activity);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new EditProfileFragment(), EditProfileFragment.class.getName())
                .commit();
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
