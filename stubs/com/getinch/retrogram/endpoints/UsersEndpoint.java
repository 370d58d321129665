/*
 * Stand-in for retrogram's UsersEndpoint: not served by any registry; only the members this app
 * calls.
 */
package com.getinch.retrogram.endpoints;

import com.getinch.retrogram.model.MediaFeed;
import com.getinch.retrogram.model.User;

import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The /users calls: the signed-in user and a user's recent media.
 */
public class UsersEndpoint {

    interface UsersService {
        @GET("/users/self")
        Envelope<User> getSelf(@Query("access_token") String accessToken);

        @GET("/users/{user_id}/media/recent")
        MediaFeed getRecent(@Path("user_id") String userId,
                            @Query("access_token") String accessToken);
    }

    private final UsersService service;
    private final String accessToken;

    public UsersEndpoint(RestAdapter restAdapter, String accessToken) {
        this.service = restAdapter.create(UsersService.class);
        this.accessToken = accessToken;
    }

    /**
     * GET /users/self: the owner of the access token.
     */
    public User getSelf() {
        return Envelope.dataOf(service.getSelf(accessToken));
    }

    /**
     * GET /users/{user_id}/media/recent: the user's latest media, first page.
     */
    public MediaFeed getRecent(String userId) {
        return service.getRecent(userId, accessToken);
    }
}
