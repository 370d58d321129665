/*
 * Gson model of one page of the Graph API friends list: the data array fills friends, and paging
 * holds the previous and next page links.
 */
package com.peldetra.friendthem.rest;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FacebookFriendsResponse {

	@SerializedName("paging")
	public Paging paging;
	
	@SerializedName("data")
	public List<FacebookFriend> friends;
	
	protected static class Paging {
		@SerializedName("previous")
		public String previous;
		
		@SerializedName("next")
		public String next;
	}

}
