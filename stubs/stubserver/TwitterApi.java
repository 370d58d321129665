/*
 * Part of the stub server: replacement for the Twitter REST API 1.1 (api.twitter.com).
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the stub server (see StubServer): the stand-in for the Twitter REST API 1.1 on
 * api.twitter.com (paths with or without ".json"): users/show, statuses/user_timeline, update
 * and retweet/{id}, followers/list, friendships/show and create, favorites/create. The
 * oauth_token of the "Authorization: OAuth ..." header names the user; errors come in
 * Twitter's "errors" shape.
 */
final class TwitterApi {

    private static final String NETWORK = "twitter";

    private final State state;
    private final Accounts accounts;

    TwitterApi(State state, Accounts accounts) {
        this.state = state;
        this.accounts = accounts;
    }

    void handle(Call c) {
        String path = c.path.replaceFirst("^/1\\.1(?=/)", "").replaceFirst("\\.json$", "");
        // Only the oauth_token value is read, while Twitter verifies the OAuth 1 signature, nonce
        // and timestamp.
        String value = c.oauthParam("oauth_token");
        // Every endpoint here needs a user's OAuth token and answers 400 with code 215 without
        // one. This includes the GET calls that Twitter also serves with an app-only bearer token.
        if (value == null) {
            error(c, 400, 215, "Bad Authentication data.");
            return;
        }
        State.Account me = state.accountByToken(NETWORK, value);
        if (me == null) {
            error(c, 401, 89, "Invalid or expired token.");
            return;
        }
        if (c.is(path, "GET", "/users/show")) {
            State.Account a = target(c, "user_id", "screen_name");
            if (a != null) {
                c.json(200, user(a, me));
            }
        } else if (c.is(path, "GET", "/statuses/user_timeline")) {
            State.Account a = c.param("user_id") == null && c.param("screen_name") == null ? me : target(c, "user_id", "screen_name");
            if (a != null && visible(c, a, me)) {
                timeline(c, state.postsOf(NETWORK, a.id), me);
            }
        } else if (c.is(path, "GET", "/followers/list")) {
            followers(c, me);
        } else if (c.is(path, "GET", "/friendships/show")) {
            relationship(c, me);
        } else if (c.is(path, "POST", "/friendships/create")) {
            follow(c, me);
        } else if (c.is(path, "POST", "/favorites/create")) {
            favorite(c, me);
        } else if (c.is(path, "POST", "/statuses/retweet/*")) {
            retweet(c, c.arg(0), me);
        } else if (c.is(path, "POST", "/statuses/update")) {
            update(c, me);
        } else {
            error(c, 404, 34, "Sorry, that page does not exist.");
        }
    }

    private static void error(Call c, int status, int code, String message) {
        c.json(status, Call.map("errors", new Object[]{Call.map("code", code, "message", message)}));
    }

    // ---- lookups

    private State.Account target(Call c, String idParam, String nameParam) {
        String id = c.param(idParam);
        State.Account a = id != null ? state.account(NETWORK, id) : state.findAccount(NETWORK, c.param(nameParam));
        if (a == null) {
            error(c, 404, 50, "User not found.");
        }
        return a;
    }

    private State.Post status(Call c, String id) {
        State.Post p = state.post(NETWORK, id);
        if (p == null) {
            error(c, 404, 144, "No status found with that ID.");
        }
        return p;
    }

    /** Protected accounts show their tweets only to themselves and their followers. */
    private boolean visible(Call c, State.Account a, State.Account me) {
        if (a.restricted && a != me && !state.linked(NETWORK, "follow", me.id, a.id)) {
            error(c, 401, 179, "Sorry, you are not authorized to see this status.");
            return false;
        }
        return true;
    }

    // ---- rendering

    private static String time(long t) {
        return State.format(t, "EEE MMM dd HH:mm:ss Z yyyy");
    }

    Map<String, Object> user(State.Account a, State.Account viewer) {
        int favourites = 0;
        for (State.Post p : state.posts.values()) {
            if (p.network.equals(NETWORK) && p.likes.contains(a.id)) {
                favourites++;
            }
        }
        String picture = Accounts.picture(a);
        return Call.map("id", Long.parseLong(a.id), "id_str", a.id, "name", a.name, "screen_name", a.screenName,
                "location", a.location != null ? a.location : "", "description", a.about != null ? a.about : "",
                "url", a.website, "protected", a.restricted,
                "followers_count", state.linkedIds(NETWORK, "follow", a.id, false).size(),
                "friends_count", state.linkedIds(NETWORK, "follow", a.id, true).size(),
                "statuses_count", state.postsOf(NETWORK, a.id).size(), "favourites_count", favourites,
                "created_at", time(a.created), "profile_image_url", picture.replaceFirst("^https:", "http:"),
                "profile_image_url_https", picture,
                "profile_background_image_url", StubServer.pictureUrl("api.twitter.com", "background-" + a.id)
                        .replaceFirst("^https:", "http:"),
                "verified", false, "lang", "en", "following", state.linked(NETWORK, "follow", viewer.id, a.id),
                "follow_request_sent", state.linked(NETWORK, "request", viewer.id, a.id), "notifications", false);
    }

    private boolean retweetedBy(State.Post p, String accountId) {
        for (State.Post other : state.posts.values()) {
            if (other.network.equals(NETWORK) && p.id.equals(other.parent) && other.owner.equals(accountId)) {
                return true;
            }
        }
        return false;
    }

    private int retweets(State.Post p) {
        int count = 0;
        for (State.Post other : state.posts.values()) {
            if (other.network.equals(NETWORK) && p.id.equals(other.parent)) {
                count++;
            }
        }
        return count;
    }

    Map<String, Object> tweet(State.Post p, State.Account viewer) {
        State.Account author = state.account(NETWORK, p.owner);
        State.Post parent = p.parent == null ? null : state.post(NETWORK, p.parent);
        String text = p.text != null ? p.text : "";
        int end = text.length();
        List<Object> urls = new ArrayList<Object>();
        for (String link : new String[]{p.link, p.video}) {
            if (link != null) {
                // Both indices point at the end of the text. Twitter's indices span the shortened
                // URL inside the text.
                urls.add(Call.map("url", "https://t.co/" + Math.abs(link.hashCode()), "expanded_url", link,
                        "display_url", link.replaceFirst("^https?://", ""), "indices", new int[]{end, end}));
            }
        }
        Map<String, Object> entities = Call.map("hashtags", new Object[0], "symbols", new Object[0],
                "user_mentions", new Object[0], "urls", urls);
        Map<String, Object> result = Call.map("created_at", time(p.time), "id", Long.parseLong(p.id), "id_str", p.id,
                "text", text, "source", "web", "truncated", false);
        if (p.picture != null) {
            String shortId = String.valueOf(Math.abs(p.picture.hashCode()));
            Map<String, Object> size = Call.map("w", 64, "h", 64, "resize", "fit");
            Object[] media = {Call.map("id", Long.parseLong(p.id) + 1, "id_str", String.valueOf(Long.parseLong(p.id) + 1),
                    "indices", new int[]{end, end}, "media_url", p.picture.replaceFirst("^https:", "http:"),
                    "media_url_https", p.picture, "url", "https://t.co/" + shortId, "display_url", "pic.twitter.com/" + shortId,
                    "expanded_url", "https://twitter.com/" + (author == null ? "" : author.screenName) + "/status/" + p.id + "/photo/1",
                    "type", "photo", "sizes", Call.map("thumb", size, "small", size, "medium", size, "large", size))};
            entities.put("media", media);
            result.put("extended_entities", Call.map("media", media));
        }
        result.put("entities", entities);
        State.Post replied = p.replyTo == null ? null : state.post(NETWORK, p.replyTo);
        State.Account repliedTo = replied == null ? null : state.account(NETWORK, replied.owner);
        result.put("in_reply_to_status_id", replied == null ? null : Long.parseLong(replied.id));
        result.put("in_reply_to_status_id_str", replied == null ? null : replied.id);
        result.put("in_reply_to_user_id", repliedTo == null ? null : Long.parseLong(repliedTo.id));
        result.put("in_reply_to_user_id_str", repliedTo == null ? null : repliedTo.id);
        result.put("in_reply_to_screen_name", repliedTo == null ? null : repliedTo.screenName);
        result.put("user", author == null ? null : user(author, viewer));
        if (parent != null) {
            result.put("retweeted_status", tweet(parent, viewer));
        }
        State.Post counted = parent != null ? parent : p;
        result.put("retweet_count", retweets(counted));
        result.put("favorite_count", counted.likes.size());
        result.put("favorited", counted.likes.contains(viewer.id));
        result.put("retweeted", retweetedBy(counted, viewer.id));
        result.put("lang", "en");
        return result;
    }

    private void timeline(Call c, List<State.Post> posts, State.Account me) {
        // Twitter applies count before dropping replies and retweets, so it can return fewer
        // tweets than asked. This loop keeps adding tweets that pass the filters until it reaches
        // count.
        int count = Math.min(200, Math.max(1, c.intParam("count", 20)));
        long since = c.param("since_id") == null ? 0 : Long.parseLong(c.param("since_id"));
        long max = c.param("max_id") == null ? Long.MAX_VALUE : Long.parseLong(c.param("max_id"));
        boolean replies = !"true".equals(c.param("exclude_replies"));
        boolean retweets = !"false".equals(c.param("include_rts"));
        List<Object> tweets = new ArrayList<Object>();
        for (State.Post p : posts) {
            long id = Long.parseLong(p.id);
            if (tweets.size() < count && id > since && id <= max && (replies || p.replyTo == null)
                    && (retweets || p.parent == null)) {
                tweets.add(tweet(p, me));
            }
        }
        c.json(200, tweets);
    }

    // ---- follows

    private void followers(Call c, State.Account me) {
        State.Account a = c.param("user_id") == null && c.param("screen_name") == null ? me : target(c, "user_id", "screen_name");
        if (a == null) {
            return;
        }
        List<State.Account> all = state.linkedAccounts(NETWORK, "follow", a.id, false);
        // Twitter caps count at 200 and uses opaque cursors. Here count has no upper bound, and a
        // cursor is just the start index into the follower list. For example, count 20 from cursor
        // -1 gives next_cursor 20 when there are more than 20 followers, and 0 otherwise.
        int count = Math.max(1, c.intParam("count", 20));
        long cursor = c.param("cursor") == null ? -1 : Long.parseLong(c.param("cursor"));
        int start = cursor < 0 ? 0 : (int) cursor;
        List<Object> items = new ArrayList<Object>();
        for (int i = start; i < Math.min(all.size(), start + count); i++) {
            items.add(user(all.get(i), me));
        }
        long next = start + count < all.size() ? start + count : 0;
        long previous = start > 0 ? Math.max(1, start - count) : 0;
        c.json(200, Call.map("users", items, "next_cursor", next,
                "next_cursor_str", String.valueOf(next), "previous_cursor", -previous,
                "previous_cursor_str", String.valueOf(-previous)));
    }

    private void relationship(Call c, State.Account me) {
        State.Account source = c.param("source_id") == null && c.param("source_screen_name") == null
                ? me : target(c, "source_id", "source_screen_name");
        if (source == null) {
            return;
        }
        State.Account target = target(c, "target_id", "target_screen_name");
        if (target == null) {
            return;
        }
        boolean following = state.linked(NETWORK, "follow", source.id, target.id);
        boolean followedBy = state.linked(NETWORK, "follow", target.id, source.id);
        boolean requested = state.linked(NETWORK, "request", source.id, target.id);
        boolean received = state.linked(NETWORK, "request", target.id, source.id);
        c.json(200, Call.map("relationship", Call.map(
                "source", Call.map("id", Long.parseLong(source.id), "id_str", source.id, "screen_name", source.screenName,
                        "following", following, "followed_by", followedBy, "following_received", received,
                        "following_requested", requested, "notifications_enabled", false, "can_dm", followedBy,
                        "blocking", false, "blocked_by", false, "muting", false, "want_retweets", following,
                        "all_replies", false, "marked_spam", false),
                "target", Call.map("id", Long.parseLong(target.id), "id_str", target.id, "screen_name", target.screenName,
                        "following", followedBy, "followed_by", following, "following_received", requested,
                        "following_requested", received))));
    }

    private void follow(Call c, State.Account me) {
        State.Account a = target(c, "user_id", "screen_name");
        if (a == null) {
            return;
        }
        if (a == me) {
            error(c, 403, 158, "You can't follow yourself.");
            return;
        }
        if (!state.linked(NETWORK, "follow", me.id, a.id)) {
            if (a.restricted) {
                if (state.linked(NETWORK, "request", me.id, a.id)) {
                    error(c, 403, 160, "You've already requested to follow " + a.screenName + ".");
                    return;
                }
                state.link(NETWORK, "request", me.id, a.id);
            } else {
                state.link(NETWORK, "follow", me.id, a.id);
            }
        }
        c.json(200, user(a, me));
    }

    // ---- tweeting

    private void favorite(Call c, State.Account me) {
        State.Post p = status(c, c.param("id"));
        if (p == null) {
            return;
        }
        State.Post target = p.parent != null && state.post(NETWORK, p.parent) != null ? state.post(NETWORK, p.parent) : p;
        if (target.likes.contains(me.id)) {
            error(c, 403, 139, "You have already favorited this status.");
            return;
        }
        target.likes.add(me.id);
        c.json(200, tweet(p, me));
    }

    private void retweet(Call c, String id, State.Account me) {
        State.Post p = status(c, id);
        if (p == null) {
            return;
        }
        State.Post original = p.parent != null && state.post(NETWORK, p.parent) != null ? state.post(NETWORK, p.parent) : p;
        State.Account author = state.account(NETWORK, original.owner);
        if (author != null && author.restricted && author != me) {
            error(c, 403, 328, "Retweet is not permissible for this status.");
            return;
        }
        if (retweetedBy(original, me.id)) {
            error(c, 403, 327, "You have already retweeted this Tweet.");
            return;
        }
        State.Post retweet = accounts.newPost(NETWORK, me.id, "retweet");
        retweet.parent = original.id;
        retweet.text = "RT @" + (author == null ? "" : author.screenName) + ": " + (original.text == null ? "" : original.text);
        c.json(200, tweet(retweet, me));
    }

    private void update(Call c, State.Account me) {
        String text = c.param("status");
        if (text == null || text.trim().isEmpty()) {
            error(c, 400, 170, "Missing required parameter: status.");
            return;
        }
        // Length is counted in code points. Twitter weights characters instead, counting CJK and
        // similar ranges double and every URL as 23, so some texts accepted here are rejected
        // there and the reverse.
        if (text.codePointCount(0, text.length()) > 280) {
            error(c, 403, 186, "Tweet needs to be a bit shorter.");
            return;
        }
        for (State.Post p : state.postsOf(NETWORK, me.id)) {
            if (p.parent == null) {
                if (text.equals(p.text)) {
                    error(c, 403, 187, "Status is a duplicate.");
                    return;
                }
                break;
            }
        }
        // Twitter ignores in_reply_to_status_id unless the text mentions the replied-to author or
        // reply metadata is auto-populated. Here any existing id is kept as the reply target.
        String replyTo = c.param("in_reply_to_status_id");
        if (replyTo != null && state.post(NETWORK, replyTo) == null) {
            error(c, 404, 144, "No status found with that ID.");
            return;
        }
        State.Post p = accounts.newPost(NETWORK, me.id, "tweet");
        p.text = text;
        p.replyTo = replyTo;
        c.json(200, tweet(p, me));
    }
}
