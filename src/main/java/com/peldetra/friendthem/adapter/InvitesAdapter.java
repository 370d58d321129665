/*
 * Shows profiles as the children of a single, always-expanded group in an ExpandableListView. The
 * constructor sorts the supplied list in place by full name, and every child row reads its
 * ProfileTable by position from that list. Each row shows the name and an avatar URL chosen from
 * the profile's pictures, which is passed through a FacebookPhoto callback and loaded with one
 * shared Picasso instance. Tapping an avatar opens a gallery activity with the profile's picture
 * URLs.
 */
package com.peldetra.friendthem.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.activity.UserPhotoViewActivity;
import com.peldetra.friendthem.database.entity.ProfilePicturesTable;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.rest.FacebookPhoto;
import com.peldetra.friendthem.util.GraphicsUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class InvitesAdapter extends BaseExpandableListAdapter {

    /**
     * Used to start the gallery activity and to build the shared Picasso instance.
     */
    private Activity mActivity = null;
    /**
     * This is the caller's own list, so the sort in the constructor reorders it for the caller
     * too.
     */
    public List<ProfileTable> withFt = null;
    /**
     * Created lazily by getPicasso and shared by every adapter instance.
     */
    private static Picasso sPicasso = null;

    /**
     * Synchronized so that two concurrent first calls cannot build two instances. Building from
     * the application context keeps the cached instance from holding on to the first activity.
     */
    private static synchronized Picasso getPicasso(final Activity activity) {
        if (sPicasso == null) {
            Picasso.Builder picassoBuilder = new Picasso.Builder(
                    activity.getApplicationContext());
            picassoBuilder.listener(new Picasso.Listener() {
                @Override
                public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                    Log.e(InvitesAdapter.class.getSimpleName(),
                            "Image load failed: " + uri, exception);
                }
            });
            sPicasso = picassoBuilder.build();
        }
        return sPicasso;
    }

    public InvitesAdapter(final List<ProfileTable> iwithFt, final Activity activity) {
        super();
        mActivity = activity;
        withFt = iwithFt;
        // Compares "first last" ignoring case, so "anna Berg" comes before "Anna Zorn". A null
        // part is joined as the text "null" and sorts under that.
        Collections.sort(withFt, new Comparator<ProfileTable>() {
            @Override
            public int compare(ProfileTable object1, ProfileTable object2) {
                String fn1 = object1.getFirstName() + " " + object1.getLastName();
                String fn2 = object2.getFirstName() + " " + object2.getLastName();
                return fn1.compareToIgnoreCase(fn2);
            }
        });
    }

    @Override
    public int getGroupCount() {
        // There is exactly one group, and getChildrenCount gives children only to group 0.
        return 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (groupPosition == 0) {
            return withFt.size();
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The whole list stands for the group, whatever its position.
        return withFt;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return withFt.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions, like the group id. Together with hasStableIds, this treats a
        // position as the item's identity.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        ((ExpandableListView) parent).expandGroup(groupPosition);
        // The group was expanded just above on every header bind, so it reopens whenever its
        // header is drawn again. convertView is ignored, and a fresh header is inflated each time.
        ViewGroup returnView = (ViewGroup) LayoutInflater.from(parent
                .getContext()).inflate(R.layout.group_layout, parent, false);

        TextView invitedCount = (TextView) returnView
                .findViewById(R.id.invitationCount);
        // The invitation count is hidden for group 0, which is the only group getGroupCount
        // reports.
        if (groupPosition == 0)
            invitedCount.setVisibility(View.GONE);

        TextView tw = (TextView) returnView.findViewById(R.id.dotted_divider);
        tw.setTextAppearance(parent.getContext(), R.style.Text_Big);
        tw.setBackgroundResource(R.drawable.blue_background);
        // 6 dp is converted to pixels and used as the padding on all four sides of the header
        // label.
        int horizontalPadding = GraphicsUtils.convertDpToPx(6.0f);
        tw.setPadding(horizontalPadding, horizontalPadding, horizontalPadding,
                horizontalPadding);
        // The header label is chosen by position: group 0 gets the "all" string and position 1 the
        // "from you" string.
        switch (groupPosition) {
            case 0:
                tw.setText(parent.getContext().getString(R.string.all_text_pronoun));
                break;
            case 1:
                tw.setText(parent.getContext().getString(R.string.from_you_text_pronoun));
                break;
            default:
                break;
        }

        return returnView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A non-null convertView is a recycled row built here from the invitation layout, so its
        // tag holds a ViewHolder.
        ViewGroup returnView = (ViewGroup) convertView;
        if (returnView == null) {
            holder = new ViewHolder();
            returnView = (ViewGroup) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.invitation_item_layout, parent, false);
            holder.contentTextView = (TextView) returnView
                    .findViewById(R.id.friend_name);
            holder.profileImageView = (ImageView) returnView
                    .findViewById(R.id.avatar);
            // The bold font is applied once at inflation, and recycled rows keep it.
            holder.contentTextView.setTypeface(BaseApplication.fontBold);
            holder.arrowImageView = (ImageView) returnView
                    .findViewById(R.id.arrow);
            holder.inviteTextView = (TextView) returnView
                    .findViewById(R.id.inviteTextView);
            returnView.setTag(holder);
        } else {
            holder = (ViewHolder) returnView.getTag();
        }
        // A new listener is set on every bind and captures this row's positions, so a recycled
        // view opens the right profile. Setting a listener makes the view clickable, which is why
        // the setClickable calls below must come after it.
        holder.profileImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.avatar) {
                    Intent userAvatarGalleryIntent = new Intent(mActivity,
                            UserPhotoViewActivity.class);
                    ArrayList<String> urls = new ArrayList<String>();
                    // The gallery gets every stored picture in list order, then the main profile
                    // picture last if it is non-empty. A null picture list adds nothing.
                    if (groupPosition == 0) {
                        if (withFt.get(childPosition).getPicturesUrls() != null) {
                            for (ProfilePicturesTable url : withFt.get(
                                    childPosition).getPicturesUrls()) {
                                urls.add(url.getUrl());
                            }
                        }
                        String mainAvatarUrl = withFt.get(childPosition)
                                .getProfilePictureUrl();
                        if (mainAvatarUrl != null && !mainAvatarUrl.equals("")) {
                            urls.add(mainAvatarUrl);
                        }
                        userAvatarGalleryIntent.putStringArrayListExtra(
                                "gallery_urls", urls);
                        mActivity.startActivity(userAvatarGalleryIntent);
                    }
                }
            }
        });

        if (groupPosition == 0) {
            String urlToGet = null;
            // Picks the first picture marked as cover. Until one is found, each non-cover entry
            // sets the profile picture URL, so with no cover the result is the profile picture.
            if (withFt.get(childPosition).getPicturesUrls().size() > 0) {
                for (ProfilePicturesTable picture : withFt.get(childPosition)
                        .getPicturesUrls()) {
                    if (picture.isCover()) {
                        urlToGet = picture.getUrl();
                        break;
                    } else {
                        urlToGet = withFt.get(childPosition)
                                .getProfilePictureUrl();
                    }
                }
            } else {
                urlToGet = withFt.get(childPosition).getProfilePictureUrl();
            }

            // With no usable URL, the bundled default avatar is referenced by an android.resource
            // URI built from the package name and resource id, and taps on the avatar are switched
            // off.
            if (urlToGet != null && !urlToGet.equals("")) {
                holder.profileImageView.setClickable(true);
            } else {
                urlToGet = Uri.parse("android.resource://"
                        + BaseApplication.instance.getPackageName() + "/"
                        + R.drawable.default_avatar).toString();
                holder.profileImageView.setClickable(false);
            }
            // Copied into a final local so that the anonymous callback can capture it.
            final ViewHolder holder1 = holder;
            // The callback receives a URL and loads it into this row's avatar view.
            new FacebookPhoto(urlToGet,
                    new FacebookPhoto.TakeFacebookPhotoCallback() {

                        @Override
                        public void onPicUrlTaken(String smoothUrl) {
                            // All callbacks share one Picasso instance whose listener logs
                            // load failures. The default avatar is shown while loading and on
                            // error.
                            Picasso picasso = getPicasso(mActivity);
                            // The default avatar is shown while the image loads and again if it
                            // fails, and the failure is also logged by the shared listener.
                            picasso.load(smoothUrl)
                                    .error(R.drawable.default_avatar)
                                    .placeholder(R.drawable.default_avatar)
                                    .into(holder1.profileImageView);
                        }
                    });
            // The name, the visible arrow and the invite label are set only for group 0. INVISIBLE
            // hides the label but keeps its space in the layout.
            holder.contentTextView.setText(withFt.get(childPosition)
                    .getFullName());
            holder.arrowImageView.setVisibility(View.VISIBLE);
            holder.inviteTextView.setVisibility(View.INVISIBLE);
        }

        return returnView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be selected.
        return true;
    }

    /**
     * Holds a child row's views; getChildView caches it in the row's tag at inflation.
     */
    protected static final class ViewHolder {
        protected TextView contentTextView;
        protected ImageView profileImageView;
        protected TextView inviteTextView;
        protected ImageView arrowImageView;

    }


}
