/*
 * Abstract base for the friend pager pages: it holds friend and socialType fields for subclasses
 * and makes each page implement tryShowTutorial. Its onCreate only calls through to Fragment.
 */
package com.peldetra.friendthem.fragment.friend.pager;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.fragment.pager.BasePagerFragment;

public abstract class BaseFriendFragment extends Fragment{

    protected BasePagerFragment.SocialType socialType;
    protected ProfileTable friend;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    public abstract void tryShowTutorial();

}
