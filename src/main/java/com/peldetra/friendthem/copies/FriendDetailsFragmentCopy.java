/*
 * Shows a friend's profile screen: name, avatar, education, work, hometown, optional extra detail
 * rows, and a swipeable pager whose pages change with the chosen social network. On view creation
 * it loads the user's own profile from the local database, or from the server when none is stored,
 * and then works out how the user relates to the friend on Facebook, Twitter, Tumblr and
 * Instagram. Each finished check bumps a shared counter, and the screen is built once the counter
 * reaches five, unless cached friend info lets it build at once. Tapping a network icon rebuilds
 * the pager with pages that fit that network and recolours the title bar.
 */
package com.peldetra.friendthem.copies;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.getinch.retrogram.model.Relationship;
import com.google.api.client.repackaged.com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.activity.UserPhotoViewActivity;
import com.peldetra.friendthem.database.DatabaseManager;
import com.peldetra.friendthem.database.dao.ProfileDAO;
import com.peldetra.friendthem.database.entity.FriendInfo;
import com.peldetra.friendthem.database.entity.ProfilePicturesTable;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.database.entity.VirtualProfileTable;
import com.peldetra.friendthem.dialog.AlertDialogBuilder;
import com.peldetra.friendthem.fragment.BaseActionBarFragment;
import com.peldetra.friendthem.fragment.pager.AddFriendFragment;
import com.peldetra.friendthem.fragment.pager.BasePagerFragment;
import com.peldetra.friendthem.fragment.pager.FeedListFragment;
import com.peldetra.friendthem.fragment.pager.SocialDetailsFragment;
import com.peldetra.friendthem.interfaces.ActionCallBack;
import com.peldetra.friendthem.interfaces.BarEvent;
import com.peldetra.friendthem.manager.FaceBookHelper;
import com.peldetra.friendthem.manager.SocialConnectivityManager;
import com.peldetra.friendthem.manager.TwitterManager;
import com.peldetra.friendthem.model.ColorObject;
import com.peldetra.friendthem.rest.AsyncHttp;
import com.peldetra.friendthem.rest.FacebookFriend;
import com.peldetra.friendthem.rest.entities.ProfileResponse;
import com.peldetra.friendthem.util.PrintLog;
import com.peldetra.friendthem.util.Utils;
import com.peldetra.friendthem.widget.ProgressTimer;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tumblr.jumblr.types.Blog;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.viewpagerindicator.CirclePageIndicator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;

import retrofit.RetrofitError;

/**
 * Implements the click listener only for the avatar; every other view gets its own anonymous
 * listener.
 */
public class FriendDetailsFragmentCopy extends BaseActionBarFragment implements View.OnClickListener {

    protected View mRoot;
    protected ImageView imgAvatar;
    /**
     * The friend being shown, read from the fragment arguments in onCreate; most methods read it
     * and assume it is non-null.
     */
    protected ProfileTable friend;
    protected ViewPager viewPager;
    protected ImageView fullScreen;
    protected TextView textName, textOccupation, textHometown, textEducation;
    /**
     * Volatile because a worker thread assigns it after parsing the server response while the main
     * thread reads it.
     */
    protected volatile ProfileTable myProfile;
    protected ViewPagerAdapter adapter;
    protected CirclePageIndicator circlePageIndicator;
    /**
     * The network currently shown. It starts as null, so the first onSocialNetworkChange call
     * always rebuilds the pager.
     */
    protected BasePagerFragment.SocialType lastSocial;
    protected ImageView accountFacebook;
    protected RelativeLayout centerTitleHolder;
    protected ImageView accountTwitter;
    protected ImageView accountLinkedIn;
    protected ImageView accountInstagram;
    protected ImageView accountTumblr;
    protected RequestHandle requestHandle;
    protected LinearLayout indicatorHolder;
    /**
     * Relationship data for this friend. Filled by the background checks and then saved with the
     * user's profile.
     */
    protected FriendInfo friendInfo;
    protected LinearLayout toggleCentering, topParth;
    public TextView centeredTitle;
    /**
     * Pager index to restore after a rebuild. It starts at 1, the add-friend page in the usual
     * layout where the details page comes first.
     */
    private int lastPosition = 1;
    private boolean isFullScreen = false;
    /**
     * Lets the first page-selected callback pass without forwarding a network change to the page.
     */
    private boolean isFirstShowing = true;
    /**
     * The add-friend page of the current pager, kept so colour changes can reach it directly.
     */
    private AddFriendFragment addFriendFragment;

    /**
     * Number of finished social checks. It is reset to zero in onCreate and in each
     * checkConnection.
     */
    private volatile int fetchedSocials = 0;

    /**
     * Synchronized because calls arrive from the main thread and from the AsyncTask worker. The
     * counter reaches 5 after one Facebook report (fetchLastData), one Twitter report, and three
     * reports from the background task. Every call at or past 5 posts another setup while the
     * fragment is added.
     */
    private synchronized void onSocialDataFetched() {
        fetchedSocials++;
        // build the screen once all five social checks have reported
        if (fetchedSocials >= 5 && isAdded()) {
            // setup touches views, so it is posted to the main looper whatever thread reached the
            // threshold.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    setup(mRoot);
                }
            });

        }
    }

    /**
     * Binds the views, fills the texts and builds the first pager. It needs mRoot set by
     * onViewCreated, friend from onCreate, and myProfile and friendInfo from the fetch chain. It
     * can run more than once, and each run rebinds every listener.
     */
    private void setup(View mRoot) {
        textName = (TextView) mRoot.findViewById(R.id.text_friend_name);
        textOccupation = (TextView) mRoot.findViewById(R.id.textOccupation);
        textEducation = (TextView) mRoot.findViewById(R.id.textEducation);
        textHometown = (TextView) mRoot.findViewById(R.id.textHometown);
        imgAvatar = (ImageView) mRoot.findViewById(R.id.img_avatar);
        viewPager = (ViewPager) mRoot.findViewById(R.id.view_pager);
        circlePageIndicator = (CirclePageIndicator) mRoot.findViewById(R.id.circle_view_pager_indicator);
        accountFacebook = (ImageView) mRoot.findViewById(R.id.account_facebook);
        accountTwitter = (ImageView) mRoot.findViewById(R.id.account_twitter);
        accountLinkedIn = (ImageView) mRoot.findViewById(R.id.account_linkedin);
        accountInstagram = (ImageView) mRoot.findViewById(R.id.account_instagram);
        accountTumblr = (ImageView) mRoot.findViewById(R.id.account_tumblr);
        centerTitleHolder = (RelativeLayout) mRoot.findViewById(R.id.center_title_holder);
        fullScreen = (ImageView) mRoot.findViewById(R.id.toggle_full_screen);
        toggleCentering = (LinearLayout) mRoot.findViewById(R.id.toggle_centering);
        topParth = (LinearLayout) mRoot.findViewById(R.id.top_friend);
        indicatorHolder = (LinearLayout) mRoot.findViewById(R.id.indicator_holder);
        // Virtual profiles get one white text row per detail. The holder is cleared first so a
        // repeat setup does not duplicate the rows.
        if (friend.isVirtual()) {
            LinearLayout virtualDetailsHolder = (LinearLayout) mRoot.findViewById(R.id.virtual_details);
            virtualDetailsHolder.removeAllViews();
            for (VirtualProfileTable info : friend.getVirtualDetails()) {
                TextView virtualText = new TextView(getActivity());
                virtualText.setTextColor(Color.WHITE);
                virtualDetailsHolder.addView(virtualText);

                // A detail array of length 2 gives label and value. Length 1 gives an empty label
                // and value, so the row shows only ": ". Length 3 or more keeps the label but
                // drops the value.
                String label = String.valueOf(info.getVirtualDetails().length > 1 ? info.getVirtualDetails()[0] : "");
                String value = String.valueOf(info.getVirtualDetails().length == 2 ? info.getVirtualDetails()[1] : "");

                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append(createLabel(label + ": "));
                if (!Strings.isNullOrEmpty(value)) {
                    builder.append(value);
                }
                virtualText.setText(builder);
            }
        }
        textName.setTypeface(BaseApplication.fontBold);
        textOccupation.setTypeface(BaseApplication.fontRegular);
        textEducation.setTypeface(BaseApplication.fontRegular);
        textHometown.setTypeface(BaseApplication.fontRegular);

        centeredTitle = (TextView) mRoot.findViewById(R.id.centered_title);


        // Builds the first page list. Example: a friend on Facebook with the user also logged into
        // Facebook gives [details, add friend, feed]. A friend on Facebook without the user's
        // login gives [add friend, feed].
        List<BasePagerFragment> data = new ArrayList<BasePagerFragment>();

        AddFriendFragment f = new AddFriendFragment();

        // Marks the add-friend page as current before the pager shows it.
        f.isCurrentFragment = true;
        if (friend.isConnectedToFb() && SocialConnectivityManager.isConnectedToFacebook()) {
            data.add(new SocialDetailsFragment());
        }
        // The add-friend page gets this fragment's own arguments, so it sees the same friend
        // entry.
        f.setArguments(getArguments());
        data.add(f);
        this.addFriendFragment = f;

        if (friend.isConnectedToFb()) {
            data.add(new FeedListFragment());
        }

        adapter = new ViewPagerAdapter(getChildFragmentManager(), data);
        // A limit equal to the page count keeps every page alive, so swiping never recreates one.
        viewPager.setOffscreenPageLimit(data.size());
        viewPager.setAdapter(adapter);
        // The listener is set on the indicator, which passes the pager's page events on once it is
        // bound to the pager.
        circlePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int position) {
                // Exactly one page is flagged current at a time: all are cleared, then the
                // selected one is set.
                for (BasePagerFragment fragment : adapter.fragments) {
                    fragment.isCurrentFragment = false;
                }

                adapter.fragments.get(position).isCurrentFragment = true;

                // Full-screen and centring controls appear only on the third page. Leaving that
                // page while in full screen clicks the toggle, which restores the normal layout.
                if (position == 2) {
                    fullScreen.setVisibility(View.VISIBLE);
                    toggleCentering.setVisibility(View.VISIBLE);
                } else {
                    fullScreen.setVisibility(View.GONE);
                    toggleCentering.setVisibility(View.GONE);
                    if (isFullScreen) {
                        fullScreen.performClick();
                    }
                }

                // After the first selection, the newly shown page is told the current network so
                // it can reload its content.
                if (!isFirstShowing) {
                    adapter.fragments.get(position).onSocialNetworkChange(lastSocial, friend, myProfile, friendInfo);
                } else {
                    isFirstShowing = false;
                }

                centeredTitle.setText(adapter.fragments.get(position).getTitle());
                lastPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Binds the indicator to the pager at page 1 before the pager is moved to page 1.
        configureInitCirlcePageIndicator();

        viewPager.setCurrentItem(1);


        imgAvatar.setOnClickListener(this);

        fullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isFullScreen = !isFullScreen;
                enableFullScreen(isFullScreen);
            }
        });
        // Picks the header photo. The first cover picture wins. If pictures exist but none is a
        // cover, the loop ends with the profile picture URL. With no pictures, the profile picture
        // is used directly.
        String photo = null;
        if (friend.getPicturesUrls() != null && friend.getPicturesUrls().size() > 0) {
            for (ProfilePicturesTable pic : friend.getPicturesUrls()) {
                if (pic.isCover()) {
                    photo = pic.getUrl();
                    break;
                }
                photo = friend.getProfilePictureUrl();
            }
        } else {
            photo = friend.getProfilePictureUrl();
        }
        // With no photo, a placeholder is shown and the avatar is not clickable, so the gallery
        // never opens empty from here.
        if (TextUtils.isEmpty(photo)) {
            photo = Utils.getAnonymusUrl();
            imgAvatar.setClickable(false);
        } else {
            imgAvatar.setClickable(true);
        }
        ImageLoader.getInstance().displayImage(photo, imgAvatar);
        textName.setText(friend.getFullName());

        // Each info line starts with a bold coloured label, which stays even when the value is
        // empty.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(createLabel(getString(R.string.education) + ": "));
        if (!Strings.isNullOrEmpty(friend.getEducation())) {
            builder.append(friend.getEducation());
        }
        textEducation.setText(builder);

        SpannableStringBuilder builder2 = new SpannableStringBuilder();
        builder2.append(createLabel(getString(R.string.occupation) + ": "));
        if (!Strings.isNullOrEmpty(friend.getWork())) {
            builder2.append(friend.getWork());
        }
        textOccupation.setText(builder2);

        SpannableStringBuilder builder3 = new SpannableStringBuilder();
        builder3.append(createLabel(getString(R.string.from) + ": "));
        if (!Strings.isNullOrEmpty(friend.getHometowm())) {
            builder3.append(friend.getHometowm());
        }
        textHometown.setText(builder3);
        accountFacebook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onSocialNetworkChange(BasePagerFragment.SocialType.FACEBOOK);
            }
        });
        accountTwitter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onSocialNetworkChange(BasePagerFragment.SocialType.TWITTER);
            }
        });
        accountInstagram.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onSocialNetworkChange(BasePagerFragment.SocialType.INSTAGRAM);
            }
        });
        accountLinkedIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onSocialNetworkChange(BasePagerFragment.SocialType.LINKEDIN);
            }
        });

        accountTumblr.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onSocialNetworkChange(BasePagerFragment.SocialType.TUMBLR);
            }
        });

        // Sets up Facebook as the starting network. When setup runs again and lastSocial is
        // already Facebook, this call does nothing and the pager built above stays.
        onSocialNetworkChange(BasePagerFragment.SocialType.FACEBOOK);
        // Closes the progress shown by checkConnection now that the screen is filled.
        ProgressTimer.closeProgressTimer();
    }

    /**
     * Attaches the indicator to the pager at page 1 and sets its size and colours. A page colour
     * of 0 leaves unselected dots transparent. It is called again whenever a new adapter is set.
     */
    private void configureInitCirlcePageIndicator() {
        circlePageIndicator.setCentered(true);
        circlePageIndicator.setViewPager(viewPager, 1);
        circlePageIndicator.setRadius(15);
        circlePageIndicator.setStrokeWidth(4);
        circlePageIndicator.setFillColor(Color.parseColor("#306391"));
        circlePageIndicator.setStrokeColor(Color.parseColor("#7A9EDA"));
        circlePageIndicator.setPageColor(0);
        circlePageIndicator.setCurrentItem(1);
        circlePageIndicator.notifyDataSetChanged();
    }

    /**
     * Highlights the chosen network, recolours the title bar, and posts the colour on the app bus
     * and to the add-friend page. It rebuilds the pager only when it has exactly one page. Unlike
     * onSocialNetworkChange, it does not check or store lastSocial.
     */
    public void updateSideViewPagerData(final BasePagerFragment.SocialType type) {
        if(adapter!= null) {
            boolean isUsersConnected = false;
            boolean isOpponentsConnected = false;
            boolean isConnected = false;
            deselectAllSocial();
            switch (type) {
                case FACEBOOK:
                    centerTitleHolder.setBackgroundColor(getResources().getColor(R.color.facebook));
                    // isConnected is the user's own login. isUsersConnected needs both the user
                    // and the friend on the network and decides the details page.
                    // isOpponentsConnected is the friend alone.
                    isConnected = SocialConnectivityManager.isConnectedToFacebook();
                    if (friend.isConnectedToFb() && isConnected) {
                        isUsersConnected = true;
                    } else {
                        isUsersConnected = false;
                    }
                    isOpponentsConnected = friend.isConnectedToFb();
                    accountFacebook.setImageResource(R.drawable.ico_fb_color);
                    ColorObject faceColor = new ColorObject(R.color.facebook);
                    BaseApplication.bus.post(faceColor);
                    if (addFriendFragment != null) {
                        addFriendFragment.onColorWasChanges(faceColor);
                    }
                    break;
                case TWITTER:
                    centerTitleHolder.setBackgroundColor(getResources().getColor(R.color.twitter));
                    isConnected = SocialConnectivityManager.isConnectedToTwitter();
                    if (friend.isConnectedToTw() && isConnected) {
                        isUsersConnected = true;
                    } else {
                        isUsersConnected = false;
                    }
                    isOpponentsConnected = friend.isConnectedToTw();
                    accountTwitter.setImageResource(R.drawable.ico_tw_color);
                    ColorObject twColor = new ColorObject(R.color.twitter);
                    BaseApplication.bus.post(twColor);
                    if (addFriendFragment != null) {
                        addFriendFragment.onColorWasChanges(twColor);
                    }
                    break;
                case INSTAGRAM:
                    centerTitleHolder.setBackgroundColor(getResources().getColor(R.color.instagram));
                    isConnected = SocialConnectivityManager.isConnectedToInstagram();
                    if (friend.isConnectedToIg() && isConnected) {
                        isUsersConnected = true;
                    } else {
                        isUsersConnected = false;
                    }
                    isOpponentsConnected = friend.isConnectedToIg();
                    accountInstagram.setImageResource(R.drawable.ico_ig_color);
                    ColorObject igColor = new ColorObject(R.color.instagram);
                    BaseApplication.bus.post(igColor);
                    if (addFriendFragment != null) {
                        addFriendFragment.onColorWasChanges(igColor);
                    }
                    break;
                case LINKEDIN:
                    centerTitleHolder.setBackgroundColor(getResources().getColor(R.color.linkedin));
                    isConnected = SocialConnectivityManager.isConnectedToLinkedIn();
                    if (friend.isConnectedToLi() && isConnected) {
                        isUsersConnected = true;
                    } else {
                        isUsersConnected = false;
                    }
                    isOpponentsConnected = friend.isConnectedToLi();
                    accountLinkedIn.setImageResource(R.drawable.ico_li_color);
                    ColorObject liColor = new ColorObject(R.color.linkedin);
                    BaseApplication.bus.post(liColor);
                    if (addFriendFragment != null) {
                        addFriendFragment.onColorWasChanges(liColor);
                    }
                    break;
                case TUMBLR:
                    centerTitleHolder.setBackgroundColor(getResources().getColor(R.color.tumblr));
                    isConnected = SocialConnectivityManager.isConnectedToTumblr();
                    if (friend.isConnectedToTb() && isConnected) {
                        isUsersConnected = true;
                    } else {
                        isUsersConnected = false;
                    }
                    isOpponentsConnected = friend.isConnectedToTb();
                    accountTumblr.setImageResource(R.drawable.ico_tb_color);
                    ColorObject ibColor = new ColorObject(R.color.tumblr);
                    BaseApplication.bus.post(ibColor);
                    if (addFriendFragment != null) {
                        addFriendFragment.onColorWasChanges(ibColor);
                    }
                    break;
                // Any other type falls back to Facebook colours without setting any connection
                // flag, so a one-page pager stays one page.
                default:
                    ColorObject colorObject = new ColorObject(R.color.facebook);
                    BaseApplication.bus.post(colorObject);
                    if (addFriendFragment != null) {
                        addFriendFragment.onColorWasChanges(colorObject);
                    }
                    centerTitleHolder.setBackgroundColor(getResources().getColor(R.color.facebook));
                    break;
            }

            // Only a single-page pager is expanded here. The existing page is reused with a
            // RESTORE flag in place of its arguments, so it can restore its state when it is shown
            // again.
            if (adapter.getCount() == 1) {

                List<BasePagerFragment> data = new ArrayList<BasePagerFragment>();

                if (isUsersConnected) {
                    data.add(new SocialDetailsFragment());
                }

                BasePagerFragment ft = (BasePagerFragment) adapter.fragments.get(0);

                Bundle args = new Bundle();
                args.putBoolean(AddFriendFragment.RESTORE, true);
                ft.setArguments(args);
                data.add(ft);

                // The feed page is added only when both the friend and the user are connected to
                // the chosen network.
                if (isOpponentsConnected && isConnected) {
                    data.add(new FeedListFragment());
                    adapter.fragments.add(new FeedListFragment());
                }

                adapter = new ViewPagerAdapter(getChildFragmentManager(), data);
                viewPager.setAdapter(adapter);

                // The pager and indicator calls are wrapped so an exception thrown while
                // re-binding does not stop the offscreen limit from being set below.
                try {
                    viewPager.setCurrentItem(1);
                    configureInitCirlcePageIndicator();
                    // The dot row is hidden when only one page remains, since there is nothing to
                    // swipe to.
                    if (adapter.fragments.size() == 1) {
                        indicatorHolder.setVisibility(View.GONE);
                    } else {
                        indicatorHolder.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {

                }

                viewPager.setOffscreenPageLimit(data.size());
            }
        }
    }

    /**
     * Switches the screen to another network. Repeat calls for the network already shown do
     * nothing. Otherwise it highlights the icon, recolours the title bar and builds a fresh page
     * list with a new add-friend page that carries the colour. Example: Twitter, with both sides
     * connected, gives [details, add friend, feed].
     */
    protected void onSocialNetworkChange(final BasePagerFragment.SocialType type) {
        if (lastSocial != type) {
            boolean isUsersConnected = false;
            boolean isOpponentsConnected = false;
            boolean isConnected = false;
            // Stored before the rebuild so the page listener and later calls see the new network.
            lastSocial = type;
            deselectAllSocial();
            ColorObject colorObject = null;
            switch (type) {
                case FACEBOOK:
                    centerTitleHolder.setBackgroundColor(getResources().getColor(R.color.facebook));
                    isConnected = SocialConnectivityManager.isConnectedToFacebook();
                    if (friend.isConnectedToFb() && isConnected) {
                        isUsersConnected = true;
                    } else {
                        isUsersConnected = false;
                    }
                    isOpponentsConnected = friend.isConnectedToFb();
                    accountFacebook.setImageResource(R.drawable.ico_fb_color);
                    colorObject = new ColorObject(R.color.facebook);

                    break;
                case TWITTER:
                    centerTitleHolder.setBackgroundColor(getResources().getColor(R.color.twitter));
                    isConnected = SocialConnectivityManager.isConnectedToTwitter();
                    if (friend.isConnectedToTw() && isConnected) {
                        isUsersConnected = true;
                    } else {
                        isUsersConnected = false;
                    }
                    isOpponentsConnected = friend.isConnectedToTw();
                    accountTwitter.setImageResource(R.drawable.ico_tw_color);
                    colorObject = new ColorObject(R.color.twitter);

                    break;
                case INSTAGRAM:
                    centerTitleHolder.setBackgroundColor(getResources().getColor(R.color.instagram));
                    isConnected = SocialConnectivityManager.isConnectedToInstagram();
                    if (friend.isConnectedToIg() && isConnected) {
                        isUsersConnected = true;
                    } else {
                        isUsersConnected = false;
                    }
                    isOpponentsConnected = friend.isConnectedToIg();
                    accountInstagram.setImageResource(R.drawable.ico_ig_color);
                    colorObject = new ColorObject(R.color.instagram);

                    break;
                case LINKEDIN:
                    centerTitleHolder.setBackgroundColor(getResources().getColor(R.color.linkedin));
                    isConnected = SocialConnectivityManager.isConnectedToLinkedIn();
                    if (friend.isConnectedToLi() && isConnected) {
                        isUsersConnected = true;
                    } else {
                        isUsersConnected = false;
                    }
                    isOpponentsConnected = friend.isConnectedToLi();
                    accountLinkedIn.setImageResource(R.drawable.ico_li_color);
                    colorObject = new ColorObject(R.color.linkedin);

                    break;
                case TUMBLR:
                    centerTitleHolder.setBackgroundColor(getResources().getColor(R.color.tumblr));
                    isConnected = SocialConnectivityManager.isConnectedToTumblr();
                    if (friend.isConnectedToTb() && isConnected) {
                        isUsersConnected = true;
                    } else {
                        isUsersConnected = false;
                    }
                    isOpponentsConnected = friend.isConnectedToTb();
                    accountTumblr.setImageResource(R.drawable.ico_tb_color);
                    colorObject = new ColorObject(R.color.tumblr);

                    break;

                default:
                    centerTitleHolder.setBackgroundColor(getResources().getColor(R.color.facebook));
                    colorObject = new ColorObject(R.color.facebook);
                    break;
            }

            // The same page rules as setup: details need both sides connected, add friend is
            // always present, and the feed needs both the friend and the user's login.
            List<BasePagerFragment> data = new ArrayList<BasePagerFragment>();

            AddFriendFragment f = new AddFriendFragment();
            f.isCurrentFragment = true;
            f.colorObject = colorObject;

            if (isUsersConnected) {
                data.add(new SocialDetailsFragment());
            }

            f.setArguments(getArguments());
            data.add(f);
            // The new add-friend page replaces the old reference, so colour updates reach the page
            // that is on screen.
            this.addFriendFragment = f;

            if (isOpponentsConnected && isConnected) {
                data.add(new FeedListFragment());
            }

            adapter = new ViewPagerAdapter(getChildFragmentManager(), data);
            viewPager.setOffscreenPageLimit(data.size());
            viewPager.setAdapter(adapter);


            // Posted so page selection runs after the new adapter is attached. The check skips the
            // work if the fragment was detached or the activity is finishing by then.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    if (!isDetached() && getActivity() != null && !getActivity().isFinishing()) {
                        // With several pages, the last position is restored. With one page, the
                        // controls are hidden and lastPosition goes back to 1, so the next
                        // multi-page pager opens on the middle page.
                        if (adapter.fragments.size() > 1) {
                            viewPager.setCurrentItem(lastPosition);
                            indicatorHolder.setVisibility(View.VISIBLE);
                            if (viewPager.getCurrentItem() == 2) {
                                fullScreen.setVisibility(View.VISIBLE);
                                toggleCentering.setVisibility(View.VISIBLE);
                            }
                        } else if (adapter.fragments.size() == 1) {
                            indicatorHolder.setVisibility(View.GONE);
                            fullScreen.setVisibility(View.GONE);
                            toggleCentering.setVisibility(View.GONE);
                            lastPosition = 1;
                        }
                        // The page now shown gets the network change along with both profiles and
                        // the relationship data.
                        BasePagerFragment fragment = adapter.fragments.get(viewPager.getCurrentItem());
                        if (fragment != null) {
                            fragment.onSocialNetworkChange(type, friend, myProfile, friendInfo);
                        }
                        centeredTitle.setText(adapter.fragments.get(viewPager.getCurrentItem()).getTitle());
                    }
                }
            });

        }
    }


    /**
     * Puts every network icon back to its plain image; the caller then colours the selected one.
     */
    private void deselectAllSocial() {
        accountFacebook.setImageResource(R.drawable.ico_fb);
        accountTwitter.setImageResource(R.drawable.ico_tw);
        accountLinkedIn.setImageResource(R.drawable.ico_li);
        accountInstagram.setImageResource(R.drawable.ico_ig);
        accountTumblr.setImageResource(R.drawable.ico_tb);
    }

    /**
     * Toggles full screen for the pager. Entering hides the header, dots and indicator row and
     * lets the top part wrap its content. Leaving shows them again and restores the wrap and
     * match-parent sizes. Nothing happens if the fragment has no view.
     */
    protected void enableFullScreen(boolean isFullScreen) {
        View parent = getView();
        if (parent != null) {
            View top = parent.findViewById(R.id.top_holder);
            View circlePaegr = parent.findViewById(R.id.circle_indicator_holder);
            LinearLayout holder = (LinearLayout) parent.findViewById(R.id.indicator_holder);
            final LinearLayout viewPager = (LinearLayout) parent.findViewById(R.id.view_pager_holder);

            if (isFullScreen) {
                // make full screen
                top.setVisibility(View.GONE);
                circlePaegr.setVisibility(View.GONE);

                holder.setVisibility(View.GONE);

                final LinearLayout.LayoutParams paramsParent = (LinearLayout.LayoutParams) topParth.getLayoutParams();
                paramsParent.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                topParth.setLayoutParams(paramsParent);

                fullScreen.setImageDrawable(getResources().getDrawable(R.drawable.ic_un_full_screen));


                // Posted so measured heights are available. Example: pager 1000 px and title
                // holder 90 px give 1000 − 90/1.8 = 1000 − 50 = 950 px.
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewPager.getLayoutParams();
                        params.height = (int) (viewPager.getMeasuredHeight() - centerTitleHolder.getMeasuredHeight() / 1.8);
                        viewPager.setLayoutParams(params);
                    }
                });
            } else {
                // leave full screen
                fullScreen.setImageDrawable(getResources().getDrawable(R.drawable.ic_full_screen));
                top.setVisibility(View.VISIBLE);
                circlePaegr.setVisibility(View.VISIBLE);
                holder.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams paramsViewPager = (LinearLayout.LayoutParams) viewPager.getLayoutParams();
                paramsViewPager.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                viewPager.setLayoutParams(paramsViewPager);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) topParth.getLayoutParams();
                params.height = LinearLayout.LayoutParams.MATCH_PARENT;
                topParth.setLayoutParams(params);
            }
        }
    }

    /**
     * Returns the label with a bold span and a fixed colour span over its whole length, for the
     * start of each info line.
     */
    private SpannableString createLabel(String label) {
        SpannableString spannableString = new SpannableString(label);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#819AB9")), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        return spannableString;

    }

    /**
     * Reads the friend profile that callers must put in the arguments as a serializable
     * ProfileTable, and resets the check counter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fetchedSocials = 0;
        friend = (ProfileTable) getArguments().getSerializable("FriendthemContact");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.friend_details_fragment, container, false);
    }


    /**
     * Stores the root view for setup before the checks begin, since they end by calling
     * setup(mRoot).
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRoot = view;
        checkConnection();
    }

    /**
     * A result with request code 10101 reruns the whole connection check. Every result is also
     * passed to the current pager page, which assumes the adapter already exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10101) {
            checkConnection();
        }
        adapter.fragments.get(viewPager.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts the data flow and shows the progress timer. The user's profile comes from the DAO
     * callback. If none is stored, it is fetched from the server. Either way startFetchData
     * follows. The counter is reset so a retry counts its five reports from zero.
     */
    public void checkConnection(){
        ProgressTimer.showProgressTimer(getActivity());
        fetchedSocials = 0;
        final ProfileDAO profileDAO = DatabaseManager.getInstance().getHelper().getProfileDAO();
        profileDAO.getUserProfile(new ActionCallBack<ProfileTable>() {
            @Override
            public void onActionFinished(ProfileTable obj) {
                if (obj == null) {
                    AsyncHttpClient client = AsyncHttp.getDefaultClient(false);
                    RequestParams params = AsyncHttp.getTokenParams();
                    PrintLog.v("get + https://api.example/1/me", params.toString());
                    requestHandle = client.get("https://api.example/1/me", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, final byte[] responseBody) {
                            // The JSON is parsed on a separate thread, then work goes back to the
                            // main looper for startFetchData and for saving the new profile.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String json = new String(responseBody);
                                    Gson gson = new Gson();
                                    ProfileResponse response = gson.fromJson(json, ProfileResponse.class);
                                    ProfileTable myProfile = new ProfileTable();
                                    myProfile.addOldModelProfile(response.profile);
                                    FriendDetailsFragmentCopy.this.myProfile = myProfile;
                                    // Marks the downloaded profile as the current user's before it
                                    // is saved.
                                    FriendDetailsFragmentCopy.this.myProfile.setIsThisUser(true);
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            startFetchData();
                                            profileDAO.createOrUpdateProfile(FriendDetailsFragmentCopy.this.myProfile, null);
                                            ProgressTimer.closeProgressTimer();
                                        }
                                    });
                                }
                            }).start();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // A failed request shows a dialog only while the fragment is added.
                            // Retry runs the whole check again, and the other button leaves by
                            // popping the back stack.
                            if (isAdded()) {
                                ProgressTimer.closeProgressTimer();
                                AlertDialogBuilder.showNotCompletedRequestDialog(getActivity(), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        checkConnection();
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        getFragmentManager().popBackStack();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    myProfile = obj;
                    startFetchData();
                }
            }
        });
    }

    /**
     * Uses cached relationship data when the user's profile already has it for this friend, and
     * builds the screen at once. Otherwise it starts fresh data that later reaches setup through
     * the counter. The Facebook check runs only when both profiles have a Facebook id. The mutual
     * count comes after the friendship check. Without both ids, Facebook values are set to false
     * and zero.
     */
    private void startFetchData() {
        friendInfo = myProfile.getCurrentFriendInfo(friend.getProfileID());
        if (friendInfo == null) {
            friendInfo = new FriendInfo(friend.getProfileID());

            final String myFace = myProfile.getFacebookID();
            final String friendFace = friend.getFacebookID();
            if (!TextUtils.isEmpty(myFace) && !TextUtils.isEmpty(friendFace)) {
                FaceBookHelper
                        .IsFriendOnFaceBook(myFace, friendFace, new FaceBookHelper.FriendFaceBookStatus() {
                            @Override
                            public void isFriendsOnFaceBook(boolean isFriend, int friendCount) {
                                friendInfo.setIsFriendOnFacebook(isFriend);
                                getMutualsAndUpdateData(friendFace);
                            }
                        });
            } else {
                friendInfo.setIsFriendOnFacebook(false);
                friendInfo.setFacebookMutualFriends(0);
                fetchLastData();
            }

        } else if (isAdded()) {
            setup(mRoot);
        }
    }

    /**
     * Posts to the main looper to report the Facebook check and then start the Twitter, Tumblr and
     * Instagram checks.
     */
    private void fetchLastData() {
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        onSocialDataFetched();
                        fetchDataAboutFriend();
                    }
                });
    }

    /**
     * Stores the number of mutual Facebook friends, then moves on like the no-Facebook branch.
     */
    private void getMutualsAndUpdateData(final String friendFace) {
        FaceBookHelper.getMutualFriends(friendFace, new FaceBookHelper.FriendsFaceBookCallBack() {
            @Override
            public void onObtainFriends(List<FacebookFriend> results) {
                friendInfo.setFacebookMutualFriends(results.size());
                fetchLastData();

            }
        });
    }

    /**
     * Cancels any pending profile request so its callbacks do not run against a destroyed view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (requestHandle != null) {
            requestHandle.cancel(true);
        }
    }

    /**
     * Runs the Twitter check. With no friend id, session or own id it reports at once. Otherwise
     * the friendship status comes from a nested response map, relationship → source → following,
     * and is stored only when each level is there and the flag is non-null. Success and failure
     * both report once, so the counter always moves.
     */
    private void fetchDataAboutFriend() {
        if (TextUtils.isEmpty(friend.getTwitterID()) || BaseApplication.getTwitterSession() == null || myProfile.getTwitterID() == null) {
            friendInfo.setTwitterFollowers(0);
            onSocialDataFetched();
        } else {
            TwitterManager
                    .checkFollowStatus(myProfile.getTwitterID(), friend.getTwitterID(), new Callback<Object>() {
                        @Override
                        public void success(Result<Object> result) {
                            if (result.data != null && (result.data instanceof Map)) {
                                LinkedTreeMap response = (LinkedTreeMap) result.data;
                                if (response.size() > 0) {
                                    LinkedTreeMap relationship = (LinkedTreeMap) response.get("relationship");
                                    if (relationship.size() > 0 && relationship.containsKey("source")) {
                                        LinkedTreeMap source = (LinkedTreeMap) relationship.get("source");
                                        if (source.size() > 0 && source.containsKey("following")) {
                                            Boolean isFriend = (Boolean) source.get("following");
                                            if (isFriend != null) {
                                                friendInfo.setIsFriendOnTwitter(isFriend);
                                            }
                                        }
                                    }
                                }
                            }
                            onSocialDataFetched();
                        }

                        @Override
                        public void failure(TwitterException exception) {
                            friendInfo.setTwitterFollowers(0);
                            onSocialDataFetched();
                        }
                    });
        }

        // Background task for Tumblr and Instagram, done off the main thread because both clients
        // make network calls. It reports three times in all, then adds the friend info to the
        // user's profile and saves both to the database.
        AsyncTask<Object, Object, Object> getFollowersInfoTask = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... objects) {
                // The friend counts as a Tumblr friend when any blog the user follows has a name
                // equal to the friend's Tumblr id. The scan stops at the first match.
                if (!Strings.isNullOrEmpty(friend.getTumblrID()) && BaseApplication.jumblrClient != null) {
                    List<Blog> blogs = BaseApplication.jumblrClient.userFollowing();
                    for (int i = 0; i < blogs.size(); i++) {
                        if (blogs.get(i).getName().equals(friend.getTumblrID())) {
                            friendInfo.setIsFriendOnTumblr(true);
                            break;
                        }
                    }
                } else {
                    friendInfo.setTumblrFollowers(0);
                }
                onSocialDataFetched();

                onSocialDataFetched();

                // An incoming status of followed_by marks the friend on Instagram. A failed
                // request counts as no relationship, and a failed follower request leaves the
                // follower count unchanged.
                if (BaseApplication.instagram != null && !Strings.isNullOrEmpty(friend.getInstagramID())) {
                    Relationship.IncomingStatus status = null;
                    try {
                        status = BaseApplication.instagram
                                .getRelationshipsEndpoint()
                                .getRelationship(friend.getInstagramID())
                                .getIncomingStatus();
                    } catch (RetrofitError error) {
                        status = Relationship.IncomingStatus.none;
                    }
                    friendInfo.setIsFriendOnInstagram((status == Relationship.IncomingStatus.followed_by));

                    try {
                        friendInfo
                                .setInstagramFollowers(BaseApplication.instagram.getRelationshipsEndpoint().getFollowedBy(friend.getInstagramID()).getUsers().size());
                    } catch (RetrofitError e1) {
                    }
                } else {
                    friendInfo.setIsFriendOnInstagram(false);
                }
                onSocialDataFetched();
                // Database errors while saving are ignored, so the screen still shows even when
                // nothing is stored.
                try {
                    myProfile.addFriendInfo(friendInfo);
                    DatabaseManager.getInstance().getHelper().getProfileDAO().update(myProfile);
                    DatabaseManager.getInstance().getHelper().getFriendInfoDAO().createOrUpdate(friendInfo);
                } catch (SQLException e) {

                }
                return null;
            }
        };

        // Uses the thread pool on Honeycomb and later, so this task does not wait behind other
        // AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getFollowersInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            getFollowersInfoTask.execute();
        }

    }

    /**
     * Returns false when it handled back by moving a multi-page pager from a side page to page 1.
     * Example: three pages on position 2 go to 1 and return false. Otherwise it returns true, so
     * the caller can go back.
     */
    public boolean onBackPressed() {
        boolean ret = true;
        if (viewPager != null && viewPager.getAdapter() != null
                && viewPager.getAdapter().getCount() > 1 && lastPosition != 1) {
            viewPager.setCurrentItem(1);
            ret = false;
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the photo viewer with every picture URL plus the profile picture. The set
            // removes duplicates, so the order of the list sent is not fixed.
            case R.id.img_avatar:
                Intent intent = new Intent(getActivity(), UserPhotoViewActivity.class);
                Set<String> galleryList = new HashSet<String>();

                String avatarUrl = friend.getProfilePictureUrl();
                if (friend.getPicturesUrls() != null) {
                    for (ProfilePicturesTable table : friend.getPicturesUrls()) {
                        galleryList.add(table.getUrl());
                    }
                }
                if (!TextUtils.isEmpty(avatarUrl)) {
                    galleryList.add(avatarUrl);
                }
                intent.putStringArrayListExtra("gallery_urls", new ArrayList<String>(galleryList));
                startActivity(intent);
                break;
        }
    }

    /**
     * Shows a back arrow on the left of the action bar and hides its right-side items while this
     * screen is visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        baseActivity.setLeftIconResourse(R.drawable.ico_back_arrow);
        baseActivity.hideRightMenuItems();
    }

    /**
     * The left bar button pops this fragment off the back stack.
     */
    @Override
    public void onBarEvent(BarEvent event) {
        switch (event) {
            case LeftButtonClicked:
                popFragmentFromStack();
                break;
        }
    }

    /**
     * Clears the static cache and network shared by all pager pages, so a later screen does not
     * reuse them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        BasePagerFragment.memoryCache.clear();
        BasePagerFragment.socialNetwork = null;
    }

    /**
     * State adapter over a fixed list. The outer class reads and changes the list directly, and a
     * rebuild always makes a new adapter.
     */
    private static class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private List<BasePagerFragment> fragments;

        public ViewPagerAdapter(FragmentManager fm,
                                List<BasePagerFragment> list) {
            super(fm);
            this.fragments = list;
        }

        /**
         * Hands back the same fragment instance stored in the list, so page state set from outside
         * (current flag, colour) is what the pager shows.
         */
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

    }

}
