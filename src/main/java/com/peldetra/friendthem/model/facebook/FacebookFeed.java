package com.peldetra.friendthem.model.facebook;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of one page of a Graph "/{id}/feed" answer: the posts and the paging links. It reads
 * the same JSON as FaceBookHelper.RootPostParseModel. The nested classes are static so callers
 * can create empty likes and comments blocks for posts that came without them.
 */
public class FacebookFeed {

    @SerializedName("data")
    private List<Data> data;

    @SerializedName("paging")
    private Paging paging;

    public List<Data> getData() {
        return data;
    }

    /**
     * Null when the page has no paging block.
     */
    public Paging getPaging() {
        return paging;
    }

    public static class Paging {

        /**
         * The URL of the next page, or null on the last page.
         */
        @SerializedName("next")
        private String next;

        public String getNext() {
            return next;
        }
    }

    /**
     * One post of the feed.
     */
    public static class Data {

        private static final String ACTION_LIKE = "Like";
        private static final String ACTION_COMMENT = "Comment";

        @SerializedName("id")
        private String id;

        @SerializedName("object_id")
        private String objectId;

        /**
         * "status", "link", "photo", "video", ... (see SocialPost.PostType.valueOff).
         */
        @SerializedName("type")
        private String type;

        @SerializedName("name")
        private String name;

        @SerializedName("story")
        private String story;

        @SerializedName("link")
        private String link;

        @SerializedName("picture")
        private String picture;

        @SerializedName("created_time")
        private String createdTime;

        /**
         * The author, as a post picture names it.
         */
        @SerializedName("from")
        private FacebookPostPicture.From from;

        /**
         * The actions the viewer may take on the post, e.g. "Like" and "Comment".
         */
        @SerializedName("actions")
        private List<Action> actions;

        @SerializedName("likes")
        private Likes likes;

        @SerializedName("comments")
        private Comments comments;

        public String getId() {
            return id;
        }

        public String getObjectId() {
            return objectId;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getStory() {
            return story;
        }

        public String getLink() {
            return link;
        }

        public String getPicture() {
            return picture;
        }

        public String getCreatedTime() {
            return createdTime;
        }

        public FacebookPostPicture.From getFrom() {
            return from;
        }

        /**
         * True when the post offers the "Like" action to the viewer.
         */
        public boolean isHasLikePermission() {
            return hasAction(ACTION_LIKE);
        }

        /**
         * True when the post offers the "Comment" action to the viewer.
         */
        public boolean isHasCommentPermission() {
            return hasAction(ACTION_COMMENT);
        }

        private boolean hasAction(String actionName) {
            if (actions != null) {
                for (Action action : actions) {
                    if (action != null && actionName.equalsIgnoreCase(action.name)) {
                        return true;
                    }
                }
            }
            return false;
        }

        public Likes getLikes() {
            return likes;
        }

        public void setLikes(Likes likes) {
            this.likes = likes;
        }

        public Comments getComments() {
            return comments;
        }

        public void setComments(Comments comments) {
            this.comments = comments;
        }

        private static class Action {

            @SerializedName("name")
            private String name;
        }

        public static class Likes {

            @SerializedName("data")
            private List<DataLikes> data;

            /**
             * Only present when the request asked for a summary; callers fill it in otherwise.
             */
            @SerializedName("summary")
            public Summary summary;

            public List<DataLikes> getData() {
                return data;
            }

            public void setData(List<DataLikes> data) {
                this.data = data;
            }

            /**
             * One user who liked the post: the same id and name as an author.
             */
            public static class DataLikes extends FacebookPostPicture.From {
            }

            public static class Summary {

                @SerializedName("total_count")
                public int totalCount;
            }
        }

        public static class Comments {

            @SerializedName("data")
            private List<DataComment> data;

            /**
             * Only present when the request asked for a summary; callers fill it in otherwise.
             */
            @SerializedName("summary")
            public Summary summary;

            public List<DataComment> getData() {
                return data;
            }

            public void setData(List<DataComment> data) {
                this.data = data;
            }

            /**
             * One comment on the post.
             */
            public static class DataComment {

                @SerializedName("from")
                private FacebookPostPicture.From from;

                @SerializedName("message")
                private String message;

                public FacebookPostPicture.From getFrom() {
                    return from;
                }

                public String getMessage() {
                    return message;
                }
            }

            public static class Summary {

                @SerializedName("total_count")
                public int totalCount;
            }
        }
    }
}
