/*
 * Shows a fixed list of seven contact handles, each with an icon and a user name, that can be
 * viewed or edited. setHandles copies user names from server responses onto the items whose key
 * matches socialNetworkName. onBindViewHolder draws each row in read or edit mode. In edit mode it
 * picks an input type by position and forwards focus events tagged with that position.
 * getAllFields turns the items back into HandleResponse objects, so edits made through the items
 * reach the caller. The mode flag and the item list are shared by all rows, and setReadMode
 * redraws every row when the flag changes.
 */
package com.peldetra.friendthem.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.peldetra.friendthem.interfaces.OnFocusListener;
import com.peldetra.friendthem.rest.entities.HandleResponse;
import com.peldetra.friendthem.util.PhoneUtils;
import com.peldetra.friendthem.widget.SocialHandleView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SocialHandlesAdapter extends RecyclerView.Adapter<SocialHandlesAdapter.SocialHandlesHolder> {

    //for better readability
    public final static int PHONE = 0;
    /**
     * These constants, like PHONE above, are indexes into mItems, so the list order below must
     * stay in step with them. onBindViewHolder branches on them to choose lock icons and input
     * types.
     */
    public final static int EMAIL = 1;
    public final static int CAMERA = 2;
    public final static int PINTEREST = 3;
    public final static int IN = 4;
    public final static int SNAPCHAT = 5;
    public final static int SKYPE = 6;

    /**
     * Starts true, so a new adapter draws read-only rows until setReadMode(false) is called.
     */
    private boolean isReadMode = true;

    /**
     * Arrays.asList gives a fixed-size list: items can be changed but not added or removed, so
     * getItemCount is always seven. The first string of each item is the key matched in setHandles
     * and sent back in getAllFields.
     */
    private List<SocialHandleItem> mItems = Arrays.asList(
            new SocialHandleItem("phone_handle", 2130837792),
            new SocialHandleItem("email_handle", 2130837691),
            new SocialHandleItem("camera_handle", 2130837618),
            new SocialHandleItem("pinterest_handle", 2130837794),
            new SocialHandleItem("linkedin_handle", 2130837753),
            new SocialHandleItem("snapchat_handle", 2130837820),
            new SocialHandleItem("skype_handle", 2130837817)
    );

    private OnFocusListener onFocusListener;
    private OnSocialClickListener onSocialClickListener;

    public SocialHandlesAdapter(List<HandleResponse> handles) {
        setHandles(handles);
    }

    /**
     * Fill the list with the data from the server
     *
     * @param handles handles from a profile
     */
    public void setHandles(List<HandleResponse> handles) {
        // Each handle does a linear search over the seven items. A handle whose name matches no
        // item is ignored, and a later handle with the same name overwrites the earlier one. Items
        // with no matching handle keep their current name, which is "" at first. A null list or a
        // null socialNetworkName throws NullPointerException.
        for (HandleResponse handle : handles) {

            // find the matching item and set the userName on it
            for (SocialHandleItem item : mItems) {
                if (handle.socialNetworkName.equals(item.getHandleName())) {
                    item.setName(handle.userName);
                    break;
                }
            }
        }
    }

    @Override
    public SocialHandlesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(2130903176, null);
        return new SocialHandlesHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(final SocialHandlesHolder holder, final int position) {
        SocialHandleItem item = mItems.get(position);

        // Set again on every bind because holders are recycled between positions.
        holder.socialHandleView.setOnSocialClickListener(position, onSocialClickListener);

        //show lock icons at private fields
        boolean showPrivateSection = position == PHONE || position == EMAIL;
        holder.socialHandleView.showPrivateSection(showPrivateSection);

        if (isReadMode) {
            holder.socialHandleView.createReadMode();

            holder.socialHandleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onSocialClickListener != null) {
                        onSocialClickListener.onSocialClicked(position);
                    }
                }
            });
        } else {
            // Clears the read-mode click listener a recycled holder may still carry, so clicks on
            // an editable row are not forwarded.
            holder.socialHandleView.setOnClickListener(null);
            holder.socialHandleView.createEditMode();

            int mInputType;
            // For example, position 1 gets TEXT with the EMAIL_ADDRESS variation, and positions 2
            // to 6 fall to plain text.
            switch (position) {
                case PHONE:
                    mInputType = InputType.TYPE_CLASS_PHONE;
                    break;
                case EMAIL:
                    mInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                    break;
                default:
                    mInputType = InputType.TYPE_CLASS_TEXT;
                    break;
            }
            holder.socialHandleView.setInputType(mInputType);

            // Ignores the socialHandleId the view reports and passes the adapter position instead,
            // so callers can index mItems or the constants.
            holder.socialHandleView.setOnFocusListener(new OnFocusListener() {

                @Override
                public void onFocus(EditText view, int socialHandleId) {
                    if (onFocusListener != null) {
                        onFocusListener.onFocus(view, position);
                    }
                }

                @Override
                public void focusLost(EditText view, int socialHandleId) {
                    if (onFocusListener != null) {
                        onFocusListener.focusLost(view, position);
                    }
                }
            });
        }

        // Done in both modes. getName returns the phone entry already passed through
        // PhoneUtils.handlePhoneNumber.
        holder.socialHandleView.setSocialHandleViewResoures(item.getIconResourse());
        holder.socialHandleView.setName(item.getName());

        //set phone handle mask
        if (position == 0) {
            holder.socialHandleView.addMask();
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }


    /**
     * notifyDataSetChanged rebinds all rows, so each one switches between createReadMode and
     * createEditMode.
     */
    public void setReadMode(boolean b) {
        this.isReadMode = b;
        notifyDataSetChanged();
    }

    public boolean isReadMode() {
        return isReadMode;
    }

    public void setOnFocusListener(OnFocusListener onFocusListener) {
        this.onFocusListener = onFocusListener;
    }

    /**
     * Get all fields
     *
     * @return all edited fields
     */
    public List<HandleResponse> getAllFields() {
        // Always yields seven entries in list order, including items whose name is still empty.
        List<HandleResponse> handles = new ArrayList<>();

        for (SocialHandleItem item : mItems) {
            HandleResponse handleResponse = new HandleResponse();
            handleResponse.socialNetworkName = item.getHandleName();
            handleResponse.userName = item.getName();
            handles.add(handleResponse);
        }

        return handles;
    }

    public class SocialHandleItem {

        private int iconResourse;
        private String name;
        private String handleName;

        public SocialHandleItem(String handleName, int iconResourse) {
            // The name starts empty until setHandles or setName replaces it.
            this.name = "";
            this.handleName = handleName;
            this.iconResourse = iconResourse;
        }

        public int getIconResourse() {
            return iconResourse;
        }

        public void setIconResourse(int iconResourse) {
            this.iconResourse = iconResourse;
        }

        public String getName() {
            // The phone number is stored as given and formatted only when read.
            if (handleName.equals("phone_handle")) {
                return PhoneUtils.handlePhoneNumber(name);
            }

            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getHandleName() {
            return handleName;
        }

        public void setHandleName(String handleName) {
            this.handleName = handleName;
        }
    }

    public class SocialHandlesHolder extends RecyclerView.ViewHolder {

        public SocialHandleView socialHandleView;

        public SocialHandlesHolder(View itemView) {
            super(itemView);
            socialHandleView = (SocialHandleView) itemView.findViewById(2131624425);
        }
    }

    /**
     * Returns the live list, so changes made through it show up in bound rows and in getAllFields.
     */
    public List<SocialHandleItem> getmItems() {
        return mItems;
    }

    public void setOnSocialClickListener(OnSocialClickListener onSocialClickListener) {
        this.onSocialClickListener = onSocialClickListener;
    }

    public interface OnSocialClickListener {
        void onSocialClicked(int position);
    }

}
