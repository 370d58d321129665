/*
 * Stand-in for retrogram's Instagram: not served by any registry; only the members this app
 * calls. Its endpoints call the Instagram API v1 through retrofit 1.9.
 */
package com.getinch.retrogram;

import com.getinch.retrogram.endpoints.CommentsEndpoint;
import com.getinch.retrogram.endpoints.LikesEndpoint;
import com.getinch.retrogram.endpoints.RelationshipsEndpoint;
import com.getinch.retrogram.endpoints.UsersEndpoint;
import com.google.gson.Gson;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * An Instagram API v1 client for one user's access token. Every endpoint call blocks (run it off
 * the main thread) and throws retrofit's RetrofitError when the request fails or Instagram answers
 * with an error status.
 */
public class Instagram {
    private static final String API_URL = "https://api.instagram.com/v1";

    private final UsersEndpoint usersEndpoint;
    private final RelationshipsEndpoint relationshipsEndpoint;
    private final LikesEndpoint likesEndpoint;
    private final CommentsEndpoint commentsEndpoint;

    public Instagram(String accessToken) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(API_URL)
                .setConverter(new GsonConverter(new Gson()))
                .build();
        usersEndpoint = new UsersEndpoint(restAdapter, accessToken);
        relationshipsEndpoint = new RelationshipsEndpoint(restAdapter, accessToken);
        likesEndpoint = new LikesEndpoint(restAdapter, accessToken);
        commentsEndpoint = new CommentsEndpoint(restAdapter, accessToken);
    }

    public UsersEndpoint getUsersEndpoint() {
        return usersEndpoint;
    }

    public RelationshipsEndpoint getRelationshipsEndpoint() {
        return relationshipsEndpoint;
    }

    public LikesEndpoint getLikesEndpoint() {
        return likesEndpoint;
    }

    public CommentsEndpoint getCommentsEndpoint() {
        return commentsEndpoint;
    }
}
