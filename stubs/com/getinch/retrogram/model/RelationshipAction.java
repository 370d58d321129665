/*
 * Stand-in for retrogram's model.RelationshipAction: not served by any registry; only the members
 * this app calls. Sent as the "action" form field of POST /users/{user_id}/relationship.
 */
package com.getinch.retrogram.model;

public enum RelationshipAction {
    follow
}
