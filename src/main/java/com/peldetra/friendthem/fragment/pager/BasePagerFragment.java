/*
 * Base for fragments that each show one social network of a friend's profile. It resolves a
 * SocialType to a SocialNetwork record by checking a static in-memory map first, then the
 * database, and otherwise creating and saving a new record. The result is left in a static field
 * shared by all instances. Subclasses override loadFragmentContent and onSocialNetworkChange, and
 * call the base onSocialNetworkChange to refresh that shared record. The class also loads a
 * friend's avatar, pushes the title into the parent details fragment, and converts between type,
 * string and site values.
 */
package com.peldetra.friendthem.fragment.pager;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.SocialSite;
import com.peldetra.friendthem.database.DatabaseManager;
import com.peldetra.friendthem.database.entity.FriendInfo;
import com.peldetra.friendthem.database.entity.ProfilePicturesTable;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.database.entity.SocialNetwork;
import com.peldetra.friendthem.fragment.BaseFaceBookLoginFragment;
import com.peldetra.friendthem.fragment.FriendDetailsFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.HashMap;

public abstract class BasePagerFragment extends BaseFaceBookLoginFragment {
    // this link helps to save/load social network from memory cache
    public static volatile HashMap<SocialType, SocialNetwork> memoryCache = new HashMap<>();

    /**
     * When true, SocialDetailsFragment.loadFragmentContent skips reloading the network.
     */
    protected boolean isDataCompletelyLoaded;
    public boolean isCurrentFragment;

    /**
     * Network most recently made current by onSocialNetworkChange. It is static, so every instance
     * sees the same one.
     */
    public static volatile SocialNetwork socialNetwork;
    /**
     * Text returned by getTitle in SocialDetailsFragment and shown by invalidateTitle.
     */
    public String title;

    public BasePagerFragment() {
    }

    public abstract String getTitle();

    /**
     * No-op hook where subclasses load their view for the given type.
     */
    public void loadFragmentContent(SocialType type, ProfileTable friend,
                                    ProfileTable myProfile, FriendInfo friendInfo) {
    }

    /**
     * Casts the parent to FriendDetailsFragment, so this only works when nested inside one. Any
     * other parent throws ClassCastException.
     */
    public void invalidateTitle() {
        ((FriendDetailsFragment) getParentFragment()).centeredTitle.setText(title);
    }

    /**
     * Picks the avatar URL. The first cover picture wins; if the list has no cover, or is null or
     * empty, the profile picture URL is used. For pictures [plain, cover] the loop first sets the
     * profile URL, then replaces it with the cover URL and stops.
     */
    protected void showProfileImage(ProfileTable friend, ImageView imgAvatar) {
        String photoUrl = null;
        if (friend.getPicturesUrls() != null && friend.getPicturesUrls().size() > 0) {
            for (ProfilePicturesTable picturesTable : friend.getPicturesUrls()) {
                if (picturesTable.isCover()) {
                    photoUrl = picturesTable.getUrl();
                    break;
                } else {
                    photoUrl = friend.getProfilePictureUrl();
                }
            }
        } else {
            photoUrl = friend.getProfilePictureUrl();
        }

        // A null or empty URL falls back to a bundled resource URI built from the package name,
        // and the image is made unclickable. A real URL sets it clickable again.
        if (photoUrl == null || photoUrl.equals("")) {
            photoUrl = Uri.parse(
                    "android.resource://" + BaseApplication.instance.getPackageName() + "/2130837585").toString();
            imgAvatar.setClickable(false);
        } else {
            imgAvatar.setClickable(true);
        }
        ImageLoader.getInstance().displayImage(photoUrl, imgAvatar);
    }

    /**
     * Networks a page can show, with display names and parsers from lowercase keys and SocialSite
     * values.
     */
    public enum SocialType implements Serializable {
        FACEBOOK, TWITTER, INSTAGRAM, LINKEDIN, TUMBLR, PINTEREST;

        public static final String Facebook = "Facebook";
        public static final String Twitter = "Twitter";
        public static final String Instagram = "Instagram";
        public static final String LinkedIn = "LinkedIn";
        public static final String Tumblr = "Tumblr";
        public static final String Pinterest = "Pinterest";

        /**
         * Matches lowercase keys exactly. Any other text, such as "Twitter" with a capital,
         * returns FACEBOOK, and a null string throws NullPointerException in the switch.
         */
        public static SocialType valueOff(String data) {
            SocialType socialType = FACEBOOK;
            switch (data) {
                case "facebook":
                    socialType = FACEBOOK;
                    break;
                case "twitter":
                    socialType = TWITTER;
                    break;
                case "instagram":
                    socialType = INSTAGRAM;
                    break;
                case "linkedin":
                    socialType = LINKEDIN;
                    break;
                case "tumblr":
                    socialType = TUMBLR;
                    break;
                case "pinterest":
                    socialType = PINTEREST;
                    break;
            }

            return socialType;
        }

        /**
         * Gives the display name, for example LINKEDIN becomes "LinkedIn". A null type throws
         * NullPointerException in the switch.
         */
        public static String nameSocial(SocialType socialType) {
            String data = Facebook;
            switch (socialType) {
                case FACEBOOK:
                    data = Facebook;
                    break;
                case TWITTER:
                    data = Twitter;
                    break;
                case INSTAGRAM:
                    data = Instagram;
                    break;
                case LINKEDIN:
                    data = LinkedIn;
                    break;
                case TUMBLR:
                    data = Tumblr;
                    break;
                case PINTEREST:
                    data = Pinterest;
                    break;
            }
            return data;
        }

        /**
         * Null maps to null, and any SocialSite constant without its own case maps to FACEBOOK.
         */
        public static SocialType valueOff(SocialSite socialSite) {
            if (socialSite != null) {
                SocialType socialType = null;
                switch (socialSite) {
                    case Facebook:
                        socialType = FACEBOOK;
                        break;
                    case Twitter:
                        socialType = TWITTER;
                        break;
                    case Instagram:
                        socialType = INSTAGRAM;
                        break;
                    case LinkedIn:
                        socialType = LINKEDIN;
                        break;
                    case Tumblr:
                        socialType = TUMBLR;
                        break;
                    case Pinterest:
                        socialType = PINTEREST;
                        break;
                    default:
                        socialType = FACEBOOK;
                        break;
                }

                return socialType;
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the cached network for the type, or loads it from the database and caches it. A null
     * database result is not cached, so the next call queries again.
     */
    protected SocialNetwork processMemoryCache(SocialType socialType, ProfileTable friend) {
        SocialNetwork socialNetwork = null;
        if (memoryCache.containsKey(socialType)) {
            socialNetwork = memoryCache.get(socialType);
        } else {
            socialNetwork = DatabaseManager.getInstance().getHelper().getSocialNetworkDAO().getSocialNetworkByType(socialType, friend);
            if (socialNetwork != null) {
                memoryCache.put(socialType, socialNetwork);
            }
        }
        return socialNetwork;
    }

    /**
     * Makes the type's network current in the static socialNetwork. It uses the cached or stored
     * record if one exists, otherwise it builds a new one with the type, creation time and friend.
     * Only socialType and friend are read here; the profile and info arguments are for subclasses.
     */
    public void onSocialNetworkChange(SocialType socialType, ProfileTable friend, ProfileTable myProfile,
                               FriendInfo friendInfo) {
        final SocialNetwork tempSocialNetwork = processMemoryCache(socialType, friend);
        if (tempSocialNetwork != null) {
            socialNetwork = tempSocialNetwork;
        } else {
            socialNetwork = new SocialNetwork();
            socialNetwork.setSocialType(socialType);
            socialNetwork.setTimeCreation(System.currentTimeMillis());
            socialNetwork.setProfileTable(friend);

            // A failed save is only logged. The unsaved record is still cached and made current,
            // so this method never throws SQLException.
            try {
                DatabaseManager.getInstance().getHelper().getSocialNetworkDAO().createOrUpdate(socialNetwork);
            } catch (SQLException e) {
                Log.e(AddFriendFragment.class.getCanonicalName(), "create social network", e);
            }
            memoryCache.put(socialType, socialNetwork);
        }
    }

    /**
     * Capitalises only the first letter: TWITTER gives "Twitter" and LINKEDIN gives "Linkedin",
     * unlike the "LinkedIn" from nameSocial.
     */
    protected String socialTypeToString(SocialType socialType) {
        return socialType.toString().charAt(0) +
                socialType.toString().substring(1, socialType.toString().length()).toLowerCase();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
