/*
 * Holds one large avatar slot and five small ones inflated from a layout, and passes image URLs
 * and selection changes through to each AvatarView. While it inflates, it sizes the table that
 * holds the photos from the screen width, so the grid height follows the device rather than its
 * content. The big photo's manageAvatar control is hidden at start, and showManageAvatar reveals
 * it only on the five small photos.
 */
package com.peldetra.friendthem.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.peldetra.friendthem.R;

public class ProfileImagesView extends LinearLayout {
    private AvatarView bigPhoto;
    private AvatarView miniPhoto1;
    private AvatarView miniPhoto2;
    private AvatarView miniPhoto3;
    private AvatarView miniPhoto4;
    private AvatarView miniPhoto5;

    public ProfileImagesView(Context context) {
        super(context);
        init();
    }

    public ProfileImagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ProfileImagesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs once from each constructor. Every id looked up here must be an AvatarView or
     * TableLayout in that layout, or the casts throw ClassCastException.
     */
    public void init() {
        View rootView = inflate(getContext(), R.layout.profile_images_view, this);
        bigPhoto = (AvatarView) rootView.findViewById(R.id.big_photo);
        // The big photo's manageAvatar is hidden here, and showManageAvatar never touches it, so
        // it stays hidden.
        bigPhoto.manageAvatar.setVisibility(View.INVISIBLE);
        miniPhoto1 = (AvatarView) rootView.findViewById(R.id.image_1);
        miniPhoto2 = (AvatarView) rootView.findViewById(R.id.image_2);
        miniPhoto3 = (AvatarView) rootView.findViewById(R.id.image_3);
        miniPhoto4 = (AvatarView) rootView.findViewById(R.id.image_4);
        miniPhoto5 = (AvatarView) rootView.findViewById(R.id.image_5);
        hardCodeTable((TableLayout) rootView.findViewById(R.id.table));
    }

    /**
     * Sets a fixed pixel height on the table instead of letting the layout measure it.
     */
    private void hardCodeTable(TableLayout table) {
        DisplayMetrics display = getResources().getDisplayMetrics();
        int width = display.widthPixels;
        // The table's parent in the layout must be a RelativeLayout, or this cast throws
        // ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) table.getLayoutParams();
        int margin = (int) getContext().getResources().getDimension(R.dimen.half_big_margin);
        // The multiplication runs before the integer division. On a 1080 px wide screen with a 24
        // px margin this gives 1080 * 2 / 3 - 48 = 720 - 48 = 672 px.
        layoutParams.height = width * 2 / 3 - 2 * margin;
        table.setLayoutParams(layoutParams);

    }

    /**
     * Each setter hands the URL unchanged to the matching AvatarView. Any loading or null handling
     * happens inside AvatarView.setImage.
     */
    public void setBigPhoto(String url) {
        bigPhoto.setImage(url);
    }

    public void setMiniPhoto1(String url) {
        miniPhoto1.setImage(url);
    }

    public void setMiniPhoto2(String url) {
        miniPhoto2.setImage(url);
    }

    public void setMiniPhoto3(String url) {
        miniPhoto3.setImage(url);
    }

    public void setMiniPhoto4(String url) {
        miniPhoto4.setImage(url);
    }

    public void setMiniPhoto5(String url) {
        miniPhoto5.setImage(url);
    }

    /**
     * The getters return the live child views, so a caller's changes show directly in this widget.
     */
    public AvatarView getBigPhoto() {
        return bigPhoto;
    }

    public AvatarView getMiniPhoto1() {
        return miniPhoto1;
    }

    public AvatarView getMiniPhoto2() {
        return miniPhoto2;
    }

    public AvatarView getMiniPhoto3() {
        return miniPhoto3;
    }

    public AvatarView getMiniPhoto4() {
        return miniPhoto4;
    }

    public AvatarView getMiniPhoto5() {
        return miniPhoto5;
    }

    /**
     * Calls selectImage(false) on all six slots, the big one included.
     */
    public void unselectAllImages(){
        bigPhoto.selectImage(false);
        miniPhoto1.selectImage(false);
        miniPhoto2.selectImage(false);
        miniPhoto3.selectImage(false);
        miniPhoto4.selectImage(false);
        miniPhoto5.selectImage(false);
    }

    /**
     * Only the five small photos are affected, and nothing here hides them again.
     */
    public void showManageAvatar(){
        miniPhoto1.manageAvatar.setVisibility(View.VISIBLE);
        miniPhoto2.manageAvatar.setVisibility(View.VISIBLE);
        miniPhoto3.manageAvatar.setVisibility(View.VISIBLE);
        miniPhoto4.manageAvatar.setVisibility(View.VISIBLE);
        miniPhoto5.manageAvatar.setVisibility(View.VISIBLE);
    }
}
