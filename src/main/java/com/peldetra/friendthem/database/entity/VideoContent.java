/*
 * Holds one post's video URL and thumb string as an ORMLite row, reached from SocialPost's
 * videoContent field and pointing back through socialPost. SocialPost.setVideoContent sets that
 * back-reference before saving the row, while setVideo links it only in memory.
 */
package com.peldetra.friendthem.database.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class VideoContent implements Serializable {
    public static final String VIDEO_URL = "video_url";
    public static final String THUMB = "thumb";
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = THUMB, dataType = DataType.STRING)
    private String thumb;
    @DatabaseField(columnName = VIDEO_URL, dataType = DataType.STRING)
    private String videoUrl;
    /**
     * foreignAutoRefresh loads the owning post whenever this row is read.
     */
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private SocialPost socialPost;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public SocialPost getSocialPost() {
        return socialPost;
    }

    public void setSocialPost(SocialPost socialPost) {
        this.socialPost = socialPost;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }
}
