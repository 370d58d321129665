/*
 * Shows a fixed row of nine social network icons for one friend's profile and turns a click on an
 * icon into a callback on SocialNetworkListener. The constructor captures the friend and that
 * friend's Facebook, Twitter and Tumblr names. Other handles are read from the friend each time a
 * row is bound or clicked. onBindViewHolder sets each row's text and background by position, using
 * gray for a missing handle. It then installs a per-position click listener. That listener either
 * reports the network, sometimes with the handle, or formats a message and calls noHandleFound.
 * Positions 0 to 8 map to the networks named in the click switch, so the icon list and both
 * switches must stay in the same order.
 */
package com.peldetra.friendthem.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.database.entity.ProfileTable;

import java.util.Arrays;
import java.util.List;

public class SocialNetworksAdapter extends RecyclerView.Adapter<SocialNetworksAdapter.SocialNetworkHolder> {

    /**
     * Nine entries. Their index order must match the cases in both switches of onBindViewHolder.
     */
    private List<SocialNetwork> mItems = Arrays.asList(
            new SocialNetwork(2130837721),
            new SocialNetwork(2130837727),
            new SocialNetwork(2130837725),
            new SocialNetwork(2130837754),
            new SocialNetwork(2130837793),
            new SocialNetwork(2130837762),
            new SocialNetwork(2130837819),
            new SocialNetwork(2130837816),
            new SocialNetwork(2130837688)
    );

    /**
     * Queried at bind and click time for positions 3 to 8. Positions 0 to 2 use names copied once
     * in the constructor, so later changes to those three on the friend are not shown.
     */
    private ProfileTable friend;
    private String userName;

    private String facebookName;
    private String twitterName;
    private String tumblrName;

    private SocialNetworkListener socialNetworkListener;

    /**
     * Reads from friend right away, so a null friend throws NullPointerException.
     */
    public SocialNetworksAdapter(ProfileTable friend) {
        this.userName = friend.getFullName();
        this.friend = friend;

        facebookName = friend.getFacebookName();
        twitterName = friend.getTwitterName();
        tumblrName = friend.getTumblrID();
    }

    @Override
    public SocialNetworkHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(2130903178, null);
        return new SocialNetworkHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(final SocialNetworkHolder holder, final int position) {
        holder.socialIcon.setImageResource(mItems.get(position).getImageRes());

        //set the last item's name to empty string
        if (position == mItems.size() - 1) {
            holder.userName.setText("");
        }
        // Both colors are resolved through getColor on every bind.
        int gray = getColor(2131558515);

        int transparentColor = getColor(2131558556);

        // Rows 0 to 2 always get the transparent background. Rows 3 to 7 turn gray with empty text
        // when the friend's handle is empty, and otherwise show the handle.
        switch (position) {
            case 0:
                // getUserScreenName may substitute another network's name when this one is null.
                holder.userName.setText(getUserScreenName(facebookName));
                holder.itemLayout.setBackgroundColor(transparentColor);
                break;
            case 1:
                holder.userName.setText(getUserScreenName(twitterName));
                holder.itemLayout.setBackgroundColor(transparentColor);
                break;
            case 2:
                holder.userName.setText(getUserScreenName(tumblrName));
                holder.itemLayout.setBackgroundColor(transparentColor);
                break;
            case 3:
                if (friend.getInstagramHandle().isEmpty()) {
                    holder.userName.setText("");
                    holder.itemLayout.setBackgroundColor(gray);
                } else {
                    holder.itemLayout.setBackgroundColor(transparentColor);
                    holder.userName.setText(friend.getInstagramHandle());
                }
                break;
            case 4:
                if (friend.getPinterestHandle().isEmpty()) {
                    holder.userName.setText("");
                    holder.itemLayout.setBackgroundColor(gray);
                } else {
                    holder.itemLayout.setBackgroundColor(transparentColor);
                    holder.userName.setText(friend.getPinterestHandle());
                }
                break;
            case 5:
                if (friend.getLinkedinHandle().isEmpty()) {
                    holder.userName.setText("");
                    holder.itemLayout.setBackgroundColor(gray);
                } else {
                    holder.itemLayout.setBackgroundColor(transparentColor);
                    holder.userName.setText(friend.getLinkedinHandle());
                }
                break;
            case 6:
                if (friend.getSnapchatName().isEmpty()) {
                    holder.userName.setText("");
                    holder.itemLayout.setBackgroundColor(gray);
                } else {
                    holder.itemLayout.setBackgroundColor(transparentColor);
                    holder.userName.setText(friend.getSnapchatName());
                }
                break;
            case 7:
                if (friend.getSkypeName().isEmpty()) {
                    holder.userName.setText("");
                    holder.itemLayout.setBackgroundColor(gray);
                } else {
                    holder.itemLayout.setBackgroundColor(transparentColor);
                    holder.userName.setText(friend.getSkypeName());
                }
                break;
            case 8:
                // The email row turns gray only when both email and phone are empty. Either one
                // present keeps it transparent.
                if (friend.getEmailHandle().isEmpty() && friend.getPhoneHandle().isEmpty()) {
                    holder.itemLayout.setBackgroundColor(gray);
                } else {
                    holder.itemLayout.setBackgroundColor(transparentColor);
                }
                break;
        }

        // A new listener is built on each bind and replaces the holder's previous one, so clicks
        // always use the position the holder is currently bound to.
        holder.setListener(new OnSocialNetworkClickListener() {
            @Override
            public void onSocialNetworkClicked() {
                // Used as the first argument of every noHandleFound message.
                String friendName = friend.getFirstName();
                switch (position) {
                    case 0: //facebook
                        socialNetworkListener.facebookClicked();
                        break;
                    case 1: //twitter
                        socialNetworkListener.twitterClicked();
                        break;
                    case 2: //tumbler
                        socialNetworkListener.tumblerClicked();
                        break;
                    case 3: //instagram
                        if (friend.getInstagramHandle().isEmpty()) {
                            // The format string takes two arguments: the friend's first name and
                            // the network's display name. Instagram uses its own string, pinterest
                            // to skype share another, and email uses a third.
                            String text = BaseApplication.instance.getString(2131099887);
                            String instagramNetwork = BaseApplication.instance.getString(2131099728);
                            socialNetworkListener.noHandleFound(String.format(text, friendName, instagramNetwork));
                        } else {
                            socialNetworkListener.instagramClicked(friend.getInstagramHandle());
                        }
                        break;
                    case 4: //pinterest
                        if (friend.getPinterestHandle().isEmpty()) {
                            String text = BaseApplication.instance.getString(2131099886);
                            String in = BaseApplication.instance.getString(2131099733);
                            socialNetworkListener.noHandleFound(String.format(text, friendName, in));
                        } else {
                            socialNetworkListener.pinterestClicked(friend.getPinterestHandle());
                        }
                        break;
                    case 5: //linkedin
                        if (friend.getLinkedinHandle().isEmpty()) {
                            String text = BaseApplication.instance.getString(2131099886);
                            String in = BaseApplication.instance.getString(2131099729);
                            socialNetworkListener.noHandleFound(String.format(text, friendName, in));
                        } else {
                            socialNetworkListener.linkedinClicked(friend.getLinkedinHandle());
                        }
                        break;
                    case 6: //snapchat
                        if (friend.getSnapchatName().isEmpty()) {
                            String text = BaseApplication.instance.getString(2131099886);
                            String in = BaseApplication.instance.getString(2131099735);
                            socialNetworkListener.noHandleFound(String.format(text, friendName, in));
                        } else {
                            // Snapchat and skype callbacks carry no handle, unlike instagram,
                            // pinterest and linkedin.
                            socialNetworkListener.snapchatClicked();
                        }
                        break;
                    case 7: //skype
                        if (friend.getSkypeName().isEmpty()) {
                            String text = BaseApplication.instance.getString(2131099886);
                            String in = BaseApplication.instance.getString(2131099734);
                            socialNetworkListener.noHandleFound(String.format(text, friendName, in));
                        } else {
                            socialNetworkListener.skypeClicked();
                        }
                        break;
                    case 8: //email
                        // Uses the same both-empty test as the bind step, so a gray email row is
                        // exactly the one that reports no handle.
                        if (friend.getEmailHandle().isEmpty() && friend.getPhoneHandle().isEmpty()) {
                            String text = BaseApplication.instance.getString(2131099888);

                            String in = BaseApplication.instance.getString(2131099731);
                            socialNetworkListener.noHandleFound(String.format(text, friendName, in));
                        } else {
                            socialNetworkListener.emailClicked();
                        }
                        break;
                }
            }
        });
    }

    /**
     * A non-null argument is returned unchanged, even when it is empty. A null one falls back to
     * the first non-null of facebook, tumblr, then twitter, and to "" if all are null. For
     * example, with twitterName null and facebookName "ann", the twitter row shows "ann".
     */
    private String getUserScreenName(String screenName) {
        if (screenName == null) {
            if (facebookName != null) {
                screenName = facebookName;
            } else if (tumblrName != null) {
                screenName = tumblrName;
            } else if (twitterName != null) {
                screenName = twitterName;
            } else {
                screenName = "";
            }
        }

        return screenName;
    }

    /**
     * Picks ContextCompat.getColor on API 23 and up, and the older Resources.getColor below it.
     * Both resolve through the application instance.
     */
    private int getColor(int res) {
        Context context = BaseApplication.instance;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                ContextCompat.getColor(context, res) :
                context.getResources().getColor(res);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setSocialNetworkListener(SocialNetworkListener socialNetworkListener) {
        this.socialNetworkListener = socialNetworkListener;
    }

    /**
     * Holds only the icon resource for one row.
     */
    private class SocialNetwork {

        private int imageRes;

        public SocialNetwork(int imageRes) {
            this.imageRes = imageRes;
        }

        public int getImageRes() {
            return imageRes;
        }
    }

    /**
     * The view click listener is set once per holder and forwards to the replaceable listener
     * field. The null check covers a click before the first bind.
     */
    public class SocialNetworkHolder extends RecyclerView.ViewHolder {
        private ImageView socialIcon;
        private TextView userName;
        private RelativeLayout itemLayout;
        private OnSocialNetworkClickListener listener;

        public SocialNetworkHolder(View itemView) {
            super(itemView);
            socialIcon = (ImageView) itemView.findViewById(2131624431);
            userName = (TextView) itemView.findViewById(2131624375);
            itemLayout = (RelativeLayout) itemView.findViewById(2131624433);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSocialNetworkClicked();
                    }
                }
            });
        }

        public void setListener(OnSocialNetworkClickListener listener) {
            this.listener = listener;
        }
    }

    public interface OnSocialNetworkClickListener {
        void onSocialNetworkClicked();
    }

    /**
     * Has one callback per row plus noHandleFound, which receives the already formatted message
     * for rows whose handle is missing.
     */
    public interface SocialNetworkListener {

        void facebookClicked();

        void twitterClicked();

        void tumblerClicked();

        void instagramClicked(String screenName);

        void pinterestClicked(String screenName);

        void linkedinClicked(String screenName);

        void snapchatClicked();

        void skypeClicked();

        void emailClicked();

        void noHandleFound(String message);
    }
}
