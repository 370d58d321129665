/*
 * Stand-in for retrogram's RelationshipsEndpoint: not served by any registry; only the members this app
 * calls.
 */
package com.getinch.retrogram.endpoints;

import com.getinch.retrogram.model.FollowedBy;
import com.getinch.retrogram.model.Relationship;
import com.getinch.retrogram.model.RelationshipAction;

import retrofit.RestAdapter;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The relationship calls: who follows a user, and how the signed-in user and another user relate.
 */
public class RelationshipsEndpoint {

    interface RelationshipsService {
        @GET("/users/{user_id}/followed-by")
        FollowedBy getFollowedBy(@Path("user_id") String userId,
                                 @Query("access_token") String accessToken);

        @GET("/users/{user_id}/relationship")
        Envelope<Relationship> getRelationship(@Path("user_id") String userId,
                                               @Query("access_token") String accessToken);

        @FormUrlEncoded
        @POST("/users/{user_id}/relationship")
        Envelope<Relationship> setRelationship(@Path("user_id") String userId,
                                               @Query("access_token") String accessToken,
                                               @Field("action") RelationshipAction action);
    }

    private final RelationshipsService service;
    private final String accessToken;

    public RelationshipsEndpoint(RestAdapter restAdapter, String accessToken) {
        this.service = restAdapter.create(RelationshipsService.class);
        this.accessToken = accessToken;
    }

    /**
     * GET /users/{user_id}/followed-by: the users who follow this user, first page.
     */
    public FollowedBy getFollowedBy(String userId) {
        return service.getFollowedBy(userId, accessToken);
    }

    /**
     * GET /users/{user_id}/relationship: the relationship of the signed-in user to this user.
     */
    public Relationship getRelationship(String userId) {
        return Envelope.dataOf(service.getRelationship(userId, accessToken));
    }

    /**
     * POST /users/{user_id}/relationship with action=...: changes it and returns the new one.
     */
    public Relationship setRelationship(String userId, RelationshipAction action) {
        return Envelope.dataOf(service.setRelationship(userId, accessToken, action));
    }
}
