/*
 * Shows a friend on one social network as three swipeable pages (mutual or pages, feed, friend),
 * with a matching tab strip. onCreate copies the network type, both profiles, the friend info and
 * the saved flag from the arguments. onViewCreated registers with the default EventBus, then
 * builds the pager adapter and the tabs, whose custom views are coloured per network. Leaving the
 * feed tab, or destroying the fragment, stops the feed's playback. The fragment removes itself on
 * the left bar button or when a CloseFragmentEvent is posted.
 */
package com.peldetra.friendthem.fragment.add.friend.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetra.friendthem.R;
import com.peldetra.friendthem.adapter.FriendTabsAdapter;
import com.peldetra.friendthem.database.entity.FriendInfo;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.database.entity.SocialNetwork;
import com.peldetra.friendthem.event.CloseFragmentEvent;
import com.peldetra.friendthem.fragment.BaseActionBarFragment;
import com.peldetra.friendthem.fragment.friend.pager.BaseFriendFragment;
import com.peldetra.friendthem.fragment.friend.pager.FeedFragment;
import com.peldetra.friendthem.fragment.friend.pager.FriendFragment;
import com.peldetra.friendthem.fragment.friend.pager.SocialFriendsFragment;
import com.peldetra.friendthem.fragment.pager.BasePagerFragment;
import com.peldetra.friendthem.interfaces.BarEvent;
import com.peldetra.friendthem.widget.SwipableViewPager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FriendTabsFragment extends BaseActionBarFragment {

    private SwipableViewPager mViewPager;
    private TabLayout tabLayout;

    private FriendTabsAdapter pageAdapter;

    private String mutualTag;
    private String feedTag;
    private String friendTag;

    /**
     * Filled once in onCreate from the arguments and passed unchanged to the adapter in initViews.
     */
    protected ProfileTable myProfile;
    protected FriendInfo friendInfo;
    protected ProfileTable friend;
    protected boolean isSavedFriend;

    public BasePagerFragment.SocialType socialType;
    /**
     * Static, so shared by every instance; initViews sets it back to true each time a view is
     * created.
     */
    public static boolean isJustCreated = true;
    /**
     * Static and overwritten by each instance's onCreate, so it holds the value of the most
     * recently created fragment.
     */
    public static SocialNetwork socialNetwork;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        socialType = (BasePagerFragment.SocialType) getArguments().getSerializable("social_network");
        friend = (ProfileTable) getArguments().getSerializable("FriendthemContact");
        myProfile = (ProfileTable) getArguments().getSerializable("my_profile");
        friendInfo = (FriendInfo) getArguments().getSerializable("friend_info");
        isSavedFriend = getArguments().getBoolean("IsSavedFriend");
        socialNetwork = (SocialNetwork) getArguments().getSerializable("social_network_static");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friend_tabs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        registerEventBus();

        initViews(view);
    }

    private void initViews(View view) {
        isJustCreated = true;

        mViewPager = (SwipableViewPager) view.findViewById(R.id.pager);

        pageAdapter = new FriendTabsAdapter
                (getChildFragmentManager(), socialType, friend, myProfile, friendInfo, isSavedFriend);

        // A limit of 3 keeps up to three pages on each side alive, so with three pages all of them
        // stay in memory.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(pageAdapter);

        // Must follow setAdapter, because setupWithViewPager builds the tabs from the adapter's
        // pages and initiateTabs styles those tabs.
        initiateTabs(view);

        mViewPager.setCurrentItem(0);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Uses the pager's current item rather than position; both name the newly selected
                // page, whose tryShowTutorial runs each time it becomes selected.
                BaseFriendFragment baseFriendFragment = pageAdapter.getFragments()[mViewPager.getCurrentItem()];
                baseFriendFragment.tryShowTutorial();

                Log.e(FriendTabsFragment.class.getSimpleName(), "onPageSelected");
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void initiateTabs(View view) {
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        // Page class names serve as tab tags, which createTabView compares to choose each tab's
        // label, icon and divider.
        mutualTag = SocialFriendsFragment.class.getName();
        feedTag = FeedFragment.class.getName();
        friendTag = FriendFragment.class.getName();

        // Custom views are set only when all three tabs exist.
        if (tabLayout.getTabAt(0) != null && tabLayout.getTabAt(1) != null && tabLayout.getTabAt(2) != null) {
            tabLayout.getTabAt(0).setCustomView(createTabView(tabLayout.getContext(), mutualTag));
            tabLayout.getTabAt(1).setCustomView(createTabView(tabLayout.getContext(), feedTag));
            tabLayout.getTabAt(2).setCustomView(createTabView(tabLayout.getContext(), friendTag));
        }

        // For Facebook, the first tab inside the strip (the TabLayout's first child) gets layout
        // weight 2, twice the share of a weight-1 tab.
        if (socialType == BasePagerFragment.SocialType.FACEBOOK) {
            ViewGroup tabsLay;
            View tab1;
            LinearLayout.LayoutParams params;

            tabsLay = ((ViewGroup) tabLayout.getChildAt(0));
            tab1 = tabsLay.getChildAt(0);

            params = (LinearLayout.LayoutParams) tab1.getLayoutParams();
            params.weight = 2;
            tab1.setLayoutParams(params);
        }

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting a tab moves the pager to the same index.
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                int tabPosition = tab.getPosition();
                // Index 1 is cast to FeedFragment, so the adapter must place the feed there.
                // Leaving that tab stops both the Twitter playback and the player.
                if (tabPosition == 1) {
                    FeedFragment feedFragment = (FeedFragment) pageAdapter.getFragments()[tabPosition];
                    feedFragment.stopTwitterPlaying();
                    feedFragment.stopPlayer();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Marks the first tab's view as selected so the strip starts highlighted on page 0, the
        // pager's starting page.
        tabLayout.getTabAt(0).getCustomView().setSelected(true);
    }

    private View createTabView(final Context context, final String tabTag) {
        // Inflated with no parent; setCustomView then attaches it to the tab.
        View view = LayoutInflater.from(context).inflate(R.layout.view_friend_tab_layout, null);
        TextView tabName = (TextView) view.findViewById(R.id.name);
        ImageView tabIcon = (ImageView) view.findViewById(R.id.icon);
        View divider = view.findViewById(R.id.divider);

        // The mutual tab (index 0) hides its divider and reads "pages" on Facebook. The feed tab,
        // and any other tag, shows the divider.
        if (tabTag.equals(mutualTag)) {
            divider.setVisibility(View.INVISIBLE);
            if (socialType == BasePagerFragment.SocialType.FACEBOOK) {
                tabName.setText(getString(R.string.pages));
            } else {
                tabName.setText(getString(R.string.mutual));
            }
            tabIcon.setImageResource(R.mipmap.ic_mutual);
        } else if (tabTag.equals(feedTag)) {
            divider.setVisibility(View.VISIBLE);
            tabName.setText(getString(R.string.feed));
            tabIcon.setImageResource(R.mipmap.ic_feed);
        } else {
            divider.setVisibility(View.VISIBLE);
            tabName.setText(getString(R.string.friend));
            tabIcon.setImageResource(R.mipmap.ic_friend);
        }

        // Divider colour and background follow the network; types other than Facebook, Twitter and
        // Tumblr keep the layout's defaults.
        switch (socialType) {
            case FACEBOOK:
                divider.setBackgroundColor(getResources().getColor(R.color.facebook_color));
                view.setBackgroundResource(R.drawable.facebook_background);
                break;
            case TWITTER:
                divider.setBackgroundColor(getResources().getColor(R.color.twitter_color));
                view.setBackgroundResource(R.drawable.twitter_background);
                break;
            case TUMBLR:
                divider.setBackgroundColor(getResources().getColor(R.color.tumblr_color));
                view.setBackgroundResource(R.drawable.tumblr_background);
                break;
            default:
                break;
        }
        return view;
    }

    @Override
    public void onBarEvent(BarEvent barEvent) {

        switch (barEvent) {
            case LeftButtonClicked:
                closeFragment();
                break;
            default:
                break;
        }
    }

    /**
     * Removes this fragment and also pops the activity's back stack, so the last back-stack entry
     * is taken off as well.
     */
    private void closeFragment() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        trans.remove(this);
        trans.commit();
        manager.popBackStack();
    }

    /**
     * Runs on the main thread for any CloseFragmentEvent posted while this fragment is registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CloseFragmentEvent event) {
        closeFragment();
    }

    public void registerEventBus() {
        // EventBus rejects a second registration of the same subscriber, and onViewCreated can run
        // again for a new view, so the registration is checked first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * pageAdapter is only set in initViews, so the feed page is only reached if the view was
     * created. Twitter playback in the feed page is stopped here as well as on tab change.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registration lasts from onViewCreated to onDestroy, so close events still arrive after
        // the view is destroyed while the fragment itself lives.
        unregisterEventBus();

        if (pageAdapter != null) {
            FeedFragment feedFragment = (FeedFragment) pageAdapter.getFragments()[1];
            feedFragment.stopTwitterPlaying();
        }
    }
}
