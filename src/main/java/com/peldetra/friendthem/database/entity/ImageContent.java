/*
 * Holds one image that belongs to a social post, stored through ORMLite: its URL, an optional
 * caption and a foreign link to the owning SocialPost, under a database-generated id.
 */
package com.peldetra.friendthem.database.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class ImageContent implements Serializable{

	@DatabaseField(generatedId = true)
	private int id;
	
	@DatabaseField(columnName = "url", dataType = DataType.STRING)
	private String imageUrl;
	
	/**
	 * Only the post's id is stored here; saving an image whose post has no id yet creates the post
	 * first, and reading an image also loads the post's fields.
	 */
	@DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	private SocialPost socialPost;
	
	@DatabaseField(columnName = "caption", dataType = DataType.STRING)
	private String caption;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public SocialPost getSocialPost() {
		return socialPost;
	}
	public void setSocialPost(SocialPost socialPost) {
		this.socialPost = socialPost;
	}
	public String getCaption() {
		return caption;
	}
	public void setCaption(String caption) {
		this.caption = caption;
	}
}
