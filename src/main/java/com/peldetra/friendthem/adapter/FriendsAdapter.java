/*
 * Feeds a list of ProfileTable rows into an AdapterView in one of two layouts. Mode 1 binds a
 * compact name-and-avatar row through initiateUserHolder, and any other mode binds a full profile
 * card through initiateCardHolder. changeMode switches layouts and keeps the mode it replaced, and
 * both binders check that before reusing a recycled view. Cards load the cover or profile photo
 * with Picasso and rebuild labelled education, work, hometown and virtual-detail lines as bold
 * coloured spans. They also pass avatar, show-posts and read-about taps to optional listeners, and
 * a tap with no listener set does nothing.
 */
package com.peldetra.friendthem.adapter;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.api.client.repackaged.com.google.common.base.Strings;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.database.entity.ProfilePicturesTable;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.database.entity.VirtualProfileTable;
import com.squareup.picasso.Picasso;

import java.util.List;

public final class FriendsAdapter extends BaseAdapter {

    /**
     * Receives taps on a card's show-posts button and on its about text or read-about button; the
     * int is the adapter position bound when the card was last drawn.
     */
    public static interface OnShowPostsClickListener {

        public void onShowPostsClicked(final int aPosition);

        public void onReadAboutClicked(final int aPosition);
    }

    /**
     * Receives the profile shown on a card when its avatar is tapped; the avatar is only wired on
     * cards that have a photo URL.
     */
    public static interface OnAvatarClickListener {

        public void onAvatarClicked(final ProfileTable aProfile);
    }

    /**
     * Held by reference, not copied, so changes the caller makes to this list show up after
     * notifyDataSetChanged.
     */
    private final List<ProfileTable> items;
    /**
     * Built from the application instance, so every row is inflated with the application context.
     */
    private LayoutInflater           inflater;
    /**
     * 1 selects the compact name-and-avatar row and every other value selects the profile card;
     * starting at 0 means cards show first.
     */
    private int                      currentMode = 0;
    /**
     * Mode in force before the last changeMode call; while it differs from currentMode, both
     * binders discard recycled views and inflate fresh ones.
     */
    private int                      previousMode = 0;
    private OnAvatarClickListener    onAvatarClickListener;
    private OnShowPostsClickListener onShowPostsClickListener;

    public FriendsAdapter(final List<ProfileTable> nearbyFriends) {
        items = nearbyFriends;
        inflater = LayoutInflater.from(BaseApplication.instance);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ProfileTable getItem(final int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are plain positions, so a row's id shifts when rows before it are added or removed.
        return position;
    }

    @Override
    public View getView(final int position , final View convertView, final ViewGroup parent) {
        final ProfileTable currentItem = items.get(position);
        ViewGroup root = (ViewGroup) convertView;
        // Only mode 1 takes the compact layout; 0, 2 or any other value falls through to the card.
        if (currentMode == 1) {
            root = initiateUserHolder(root ,
                                      parent ,
                                      currentItem);
        }
        else {
            root = initiateCardHolder(root ,
                                      parent ,
                                      currentItem ,
                                      position);
        }
        return root;
    }

    private ViewGroup initiateUserHolder(ViewGroup root ,
                                         final ViewGroup parent ,
                                         final ProfileTable currentItem) {
        ViewHolder userHolder = null;
        // A view inflated for the other mode cannot be reused
        if (previousMode != currentMode || (root != null && !(root.getTag() instanceof ViewHolder))) {
            // previousMode changes only in changeMode, so after a switch from 0 to 1 the modes
            // stay unequal and every row is inflated anew until changeMode is called again; the
            // tag check also drops a card view handed in after the switch.
            root = null;
        }
        if (root == null) {
            userHolder = new ViewHolder();
            // Inflated against parent but not attached (false), so the list adds the row itself
            // while the parent's layout params still apply.
            root = (ViewGroup) inflater.inflate(2130903132 ,
                                                parent ,
                                                false);
            userHolder.contentTextView = (TextView) root.findViewById(R.id.nameView);
            userHolder.profileImageView = (ImageView) root.findViewById(R.id.avatarIcon);
            userHolder.contentTextView.setTypeface(BaseApplication.fontBold);
            // The holder rides on the view's tag so later binds of a recycled view skip the
            // findViewById lookups.
            root.setTag(userHolder);
        }
        else {
            userHolder = (ViewHolder) root.getTag();
        }
        userHolder.contentTextView.setText(currentItem.getFullName());
        String photoURL = null;
        // Picks the first picture flagged as cover; with no cover, or no pictures at all, the
        // profile picture URL is used. For pictures [plain, cover] the plain one sets the profile
        // URL, then the cover one replaces it and ends the loop.
        if (currentItem.getPicturesUrls().size() > 0) {
            for (ProfilePicturesTable picture : currentItem.getPicturesUrls()) {
                if (picture.isCover()) {
                    photoURL = picture.getUrl();
                    break;
                }
                else {
                    photoURL = currentItem.getProfilePictureUrl();
                }
            }
        }
        else {
            photoURL = currentItem.getProfilePictureUrl();
        }
        // An empty or null URL loads the numeric drawable directly; otherwise that drawable shows
        // while the URL loads, decoded as RGB_565 (2 bytes per pixel against 4 for ARGB_8888) and
        // without the fade-in.
        if (!TextUtils.isEmpty(photoURL)) {
            Picasso.with(BaseApplication.instance)
            .load(photoURL)
            .placeholder(2130837585)
            .config(Bitmap.Config.RGB_565)
            .noFade()
            .into(userHolder.profileImageView);
        }
        else {
            Picasso.with(BaseApplication.instance)
            .load(2130837585)
            .into(userHolder.profileImageView);
        }
        userHolder.contentTextView.setText(currentItem.getFirstName());
        return root;
    }

    private ViewGroup initiateCardHolder(ViewGroup root ,
                                         final ViewGroup parent ,
                                         final ProfileTable currentItem ,
                                         final int position) {
        CardHolder cardHolder = null;
        // A view inflated for the other mode cannot be reused
        if (previousMode != currentMode || (root != null && !(root.getTag() instanceof CardHolder))) {
            // Same reuse rule as the compact row, checked against CardHolder instead.
            root = null;
        }
        if (root == null) {
            cardHolder = new CardHolder();
            root = (ViewGroup) inflater.inflate(R.layout.card_view_profile ,
                                                parent ,
                                                false);
            cardHolder.name = (TextView) root.findViewById(2131624111);
            cardHolder.profileImageView = (ImageView) root.findViewById(R.id.profileImageView);
            cardHolder.education = (TextView) root.findViewById(R.id.education);
            cardHolder.occupation = (TextView) root.findViewById(R.id.occupation);
            cardHolder.hometown = (TextView) root.findViewById(R.id.hometown);
            cardHolder.aboutMe = (TextView) root.findViewById(R.id.aboutMe);
            cardHolder.aboutMeLayout = (RelativeLayout) root.findViewById(R.id.aboutMeLayout);
            cardHolder.aboutMeLabelLayout = (FrameLayout) root.findViewById(R.id.aboutMeLabelLayout);
            cardHolder.showPostsButton = (TextView) root.findViewById(R.id.showPostsButton);
            cardHolder.readAboutButton = (TextView) root.findViewById(R.id.readAboutButton);
            root.setTag(cardHolder);
        }
        else {
            cardHolder = (CardHolder) root.getTag();
        }
        cardHolder.name.setText(currentItem.getFullName());
        cardHolder.name.setTextColor(ContextCompat.getColor(BaseApplication.instance ,
                                                            R.color.dark_blue));
        // Looked up on every bind rather than kept in CardHolder, and emptied first because a
        // recycled card still holds the detail lines of the profile it showed before.
        final LinearLayout virtualDetailsHolder = (LinearLayout) root.findViewById(R.id.virtualDetails);
        virtualDetailsHolder.removeAllViews();
        if (currentItem.isVirtual()) {
            // Set up virtual details
            for (VirtualProfileTable info : currentItem.getVirtualDetails()) {
                final TextView virtualText = new TextView(BaseApplication.instance);
                virtualText.setTextColor(ContextCompat.getColor(BaseApplication.instance ,
                                                                R.color.dark_blue));
                virtualDetailsHolder.addView(virtualText);
                // Element 0 is the name only when the array has at least two entries, and element
                // 1 is the message only when it has exactly two: ["Car", "Red"] gives "Car: Red",
                // ["Car"] gives just ": ", and a three-entry array gives the name with no message.
                final String name = String.valueOf(info.getVirtualDetails().length > 1 ? info.getVirtualDetails()[0] :
                                                   "");
                final String message = String.valueOf(info.getVirtualDetails().length == 2 ? info.getVirtualDetails()[1] :
                                                      "");
                final SpannableStringBuilder spannableItem = new SpannableStringBuilder();
                spannableItem.append(createLabel(name + ": " ,
                                                 R.color.very_dark_grey));
                // The message is appended as plain text, so only the name and colon carry the bold
                // grey spans.
                if (!Strings.isNullOrEmpty(message)) {
                    spannableItem.append(message);
                }
                virtualText.setText(spannableItem);
            }
        }
        cardHolder.name.setTypeface(BaseApplication.fontBold);
        cardHolder.occupation.setTypeface(BaseApplication.fontRegular);
        cardHolder.education.setTypeface(BaseApplication.fontRegular);
        cardHolder.hometown.setTypeface(BaseApplication.fontRegular);
        String photoURL = null;
        // Same cover-then-profile choice as the compact row.
        if (currentItem.getPicturesUrls().size() > 0) {
            for (ProfilePicturesTable picture : currentItem.getPicturesUrls()) {
                if (picture.isCover()) {
                    photoURL = picture.getUrl();
                    break;
                }
                else {
                    photoURL = currentItem.getProfilePictureUrl();
                }
            }
        }
        else {
            photoURL = currentItem.getProfilePictureUrl();
        }
        // Without a photo the avatar's click listener is cleared, so a recycled card stops
        // reporting the profile it showed before.
        if (TextUtils.isEmpty(photoURL)) {
            Picasso.with(BaseApplication.instance)
            .load(2130837585)
            .into(cardHolder.profileImageView);
            cardHolder.profileImageView.setOnClickListener(null);
        }
        else {
            Picasso.with(BaseApplication.instance)
            .load(photoURL)
            .placeholder(2130837585)
            .config(Bitmap.Config.RGB_565)
            .noFade()
            .into(cardHolder.profileImageView);
            // currentItem is captured per bind, so the tap reports the profile now on this card.
            cardHolder.profileImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    if (onAvatarClickListener != null) {
                        onAvatarClickListener.onAvatarClicked(currentItem);
                    }
                }
            });
        }
        cardHolder.name.setText(currentItem.getFullName());
        {
            // Each of the three blocks builds a bold grey label and, when the field is non-empty,
            // a bold blue value. A filled line is also copied as a new TextView into the virtual
            // details container, and an empty field leaves the card showing only the label.
            final SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();
            spannableBuilder.append(createLabel(BaseApplication.instance.getString(R.string.education_short) + ": " ,
                                                R.color.very_dark_grey));
            if (!Strings.isNullOrEmpty(currentItem.getEducation())) {
                spannableBuilder.append(createLabel(currentItem.getEducation() ,
                                                    R.color.dark_blue));
                setNotVirtualInfo(virtualDetailsHolder ,
                                  spannableBuilder);
            }
            cardHolder.education.setText(spannableBuilder);
        }
        {
            final SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();
            spannableBuilder.append(createLabel(BaseApplication.instance.getString(R.string.work) + ": " ,
                                                R.color.very_dark_grey));
            if (!Strings.isNullOrEmpty(currentItem.getWork())) {
                spannableBuilder.append(createLabel(currentItem.getWork() ,
                                                    R.color.dark_blue));
                setNotVirtualInfo(virtualDetailsHolder ,
                                  spannableBuilder);
            }
            cardHolder.occupation.setText(spannableBuilder);
        }
        {
            final SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();
            spannableBuilder.append(createLabel(BaseApplication.instance.getString(R.string.hometown) + ": " ,
                                                R.color.very_dark_grey));
            if (!Strings.isNullOrEmpty(currentItem.getHometowm())) {
                spannableBuilder.append(createLabel(currentItem.getHometowm() ,
                                                    R.color.dark_blue));
                setNotVirtualInfo(virtualDetailsHolder ,
                                  spannableBuilder);
            }
            cardHolder.hometown.setText(spannableBuilder);
        }
        final String aboutMeText = currentItem.getAboutMe();
        if (TextUtils.isEmpty(aboutMeText)) {
            // The text area and its label hide and show together, keyed on whether there is any
            // about text.
            cardHolder.aboutMeLayout.setVisibility(View.GONE);
            cardHolder.aboutMeLabelLayout.setVisibility(View.GONE);
        }
        else {
            cardHolder.aboutMeLayout.setVisibility(View.VISIBLE);
            cardHolder.aboutMeLabelLayout.setVisibility(View.VISIBLE);
            cardHolder.aboutMe.setText(aboutMeText);
        }
        // Tapping the about text and tapping the read-about button both call onReadAboutClicked
        // with the final position captured here, and each bind replaces these listeners on a
        // recycled card.
        cardHolder.aboutMe.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                if (onShowPostsClickListener != null) {
                    onShowPostsClickListener.onReadAboutClicked(position);
                }
            }
        });
        cardHolder.showPostsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                if (onShowPostsClickListener != null) {
                    onShowPostsClickListener.onShowPostsClicked(position);
                }
            }
        });
        cardHolder.readAboutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                if (onShowPostsClickListener != null) {
                    onShowPostsClickListener.onReadAboutClicked(position);
                }
            }
        });
        return root;
    }

    /**
     * Appends one more dark blue line holding the given spans to the container; it runs once per
     * filled field, after any virtual lines added in the same bind.
     */
    private void setNotVirtualInfo(final LinearLayout virtualDetailsHolder ,
                                   final SpannableStringBuilder spannableItem) {
        final TextView eucationText = new TextView(BaseApplication.instance);
        eucationText.setTextColor(ContextCompat.getColor(BaseApplication.instance ,
                                                         R.color.dark_blue));
        virtualDetailsHolder.addView(eucationText);
        eucationText.setText(spannableItem);
    }

    /**
     * Covers the whole text with bold and the given colour resource, resolved through the
     * application context; EXCLUSIVE_EXCLUSIVE keeps text appended later from picking up either
     * span.
     */
    private SpannableString createLabel(final String message ,
                                        final int aColorRes) {
        final SpannableString string = new SpannableString(message);
        string.setSpan(new StyleSpan(Typeface.BOLD) ,
                       0 ,
                       message.length() ,
                       Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new ForegroundColorSpan(ContextCompat.getColor(BaseApplication.instance ,
                                                                      aColorRes)) ,
                       0 ,
                       message.length() ,
                       Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    /**
     * Records the outgoing mode before storing the new one, then redraws every row so both binders
     * see the change; calling it with the mode already current makes the two equal and lets views
     * be reused again.
     */
    public void changeMode(final int mode) {
        previousMode = currentMode;
        currentMode = mode;
        notifyDataSetChanged();
    }

    public int getCurrentMode() {
        return currentMode;
    }

    public void setOnAvatarClickListener(final OnAvatarClickListener onAvatarClickListener) {
        this.onAvatarClickListener = onAvatarClickListener;
    }

    public void setOnShowPostsClickListener(final OnShowPostsClickListener onShowPostsClickListener) {
        this.onShowPostsClickListener = onShowPostsClickListener;
    }

    /**
     * Cached views of the compact row, stored as the row's tag.
     */
    protected static final class ViewHolder {

        protected TextView  contentTextView;
        protected ImageView profileImageView;
    }

    /**
     * Cached views of the profile card, stored as the card's tag; the virtual details container is
     * looked up on each bind instead.
     */
    protected static final class CardHolder {

        protected TextView      name;
        protected ImageView     profileImageView;
        protected TextView      education;
        protected TextView      occupation;
        protected TextView      hometown;
        protected TextView      aboutMe;
        protected TextView      showPostsButton;
        protected TextView      readAboutButton;
        protected RelativeLayout aboutMeLayout;
        protected FrameLayout aboutMeLabelLayout;
    }
}
