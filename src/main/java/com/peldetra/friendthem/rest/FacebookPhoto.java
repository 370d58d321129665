/*
 * Rewrites a Facebook Graph picture URL so it asks for a 1000 by 1000 image, and hands the result
 * to a callback as soon as the object is built. The file also holds the Gson models for a profile
 * reply carrying an id and a picture URL.
 */
package com.peldetra.friendthem.rest;

import com.google.gson.annotations.SerializedName;

public class FacebookPhoto {

    private String url;

    private TakeFacebookPhotoCallback takeFacebookPhotoCallback;

    public FacebookPhoto(String url, TakeFacebookPhotoCallback takeFacebookPhotoCallback) {
        this.url = url;
        this.takeFacebookPhotoCallback = takeFacebookPhotoCallback;

        // The callback fires here, during construction and on the constructing thread. A callback
        // set later through the setter is never called.
        process();
    }

    private void process() {
        fixUrl();
        if (takeFacebookPhotoCallback != null) {
            takeFacebookPhotoCallback.onPicUrlTaken(url);
        }
    }

    /**
     * url must not be null. Everything after the last slash is replaced, so a URL ending in
     * /12345/picture?type=small ends up ending in /12345/picture?width=1000&height=1000. URLs
     * without that host pass through unchanged.
     */
    private void fixUrl() {
        if (url.contains("graph.facebook.com")) {
            int indexStartParam = url.lastIndexOf("/") + 1;
            url = url.substring(0, indexStartParam) + "picture?width=1000&height=1000";
        }
    }

    public String getUrl() {
        return url;
    }

    public void setTakeFacebookPhotoCallback(TakeFacebookPhotoCallback takeFacebookPhotoCallback) {
        this.takeFacebookPhotoCallback = takeFacebookPhotoCallback;
    }

    public static final class FacebookProfileResponse {
        @SerializedName("id")
        public String id;
        @SerializedName("picture")
        public Picture picture;

        public static final class Data {
            @SerializedName("url")
            public String url;
            @SerializedName("is_silhouette")
            public boolean isSilHouette;
        }

        public static final class Picture {
            @SerializedName("data")
            public Data data;
        }
    }

    public interface TakeFacebookPhotoCallback {
        void onPicUrlTaken(String picUrl);
    }
}
