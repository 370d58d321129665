/*
 * Part of the stub server: replacement for the Facebook Graph API (graph.facebook.com).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stub server (see StubServer): the stand-in for the Facebook Graph API on
 * graph.facebook.com, with or without a version prefix (the SDK sends /v2.x/...): user nodes with
 * fields (context.fields(mutual_friends) included), posts, photos and comments by id, /{id}/feed
 * (read with paging, and posting), /{post}/likes and /{post}/comments, /{id}/friends and
 * /{id}/friends/{other}, /me/permissions, /{id}/picture, token extension, batch requests and the
 * app's settings.
 * The access_token parameter names the user; errors come in Graph's own shape.
 */
final class FacebookApi {

    private static final String NETWORK = "facebook";

    private final State state;
    private final Accounts accounts;

    FacebookApi(State state, Accounts accounts) {
        this.state = state;
        this.accounts = accounts;
    }

    void handle(Call c) {
        // Any version prefix such as /v2.10 is removed and then ignored, so every version gets the
        // same nodes and fields. The Graph API shapes its answers by the version that was
        // requested.
        String path = c.path.replaceFirst("^/v\\d+\\.\\d+(?=/|$)", "");
        if (path.isEmpty()) {
            path = "/";
        }
        String method = c.method;
        if (method.equals("POST") && c.param("method") != null) {
            method = c.param("method").toUpperCase(Locale.US);
        }
        if (path.equals("/") && method.equals("POST") && c.param("batch") != null) {
            batch(c);
            return;
        }
        String[] seg = path.equals("/") ? new String[0] : path.substring(1).split("/");
        if (seg.length == 2 && seg[1].equals("picture") && method.equals("GET") && !seg[0].equals("me")) {
            picture(c, seg[0]);
            return;
        }
        if (path.equals("/oauth/access_token")) {
            extend(c);
            return;
        }
        if (seg.length == 1 && method.equals("GET") && fields(c.param("fields")).contains("android_dialog_configs")
                && state.account(NETWORK, seg[0]) == null && state.post(NETWORK, seg[0]) == null) {
            appSettings(c, seg[0]);
            return;
        }
        State.Token token = state.token(NETWORK, c.param("access_token"));
        if (token == null) {
            error(c, 400, c.param("access_token") == null
                    ? "An active access token must be used to query information about the current user."
                    : "Invalid OAuth access token.", "OAuthException", c.param("access_token") == null ? 2500 : 190);
            return;
        }
        if (token.expiresAt > 0 && token.expiresAt < State.now()) {
            error(c, 400, "Error validating access token: Session has expired.", "OAuthException", 190);
            return;
        }
        State.Account me = state.account(NETWORK, token.account);
        if (seg.length == 0 || me == null) {
            unsupported(c, method, path);
            return;
        }
        String id = seg[0].equals("me") ? me.id : seg[0];
        if (seg.length == 1 && method.equals("GET")) {
            node(c, id, me);
        } else if (seg.length == 2 && seg[1].equals("picture")) {
            picture(c, id);
        } else if (seg.length == 2 && seg[1].equals("feed") && method.equals("GET")) {
            feed(c, id, me);
        } else if (seg.length == 2 && seg[1].equals("feed") && method.equals("POST")) {
            publish(c, id, me, token);
        } else if (seg.length == 2 && seg[1].equals("likes")) {
            likes(c, method, id, me, token);
        } else if (seg.length == 2 && seg[1].equals("comments")) {
            comments(c, method, id, me, token);
        } else if (seg.length == 2 && seg[1].equals("friends") && method.equals("GET")) {
            friends(c, id, me);
        } else if (seg.length == 3 && seg[1].equals("friends") && method.equals("GET")) {
            isFriend(c, id, seg[2]);
        } else if (seg.length == 2 && seg[1].equals("permissions") && method.equals("GET") && id.equals(me.id)) {
            List<Object> data = new ArrayList<Object>();
            for (String p : token.permissions) {
                data.add(Call.map("permission", p, "status", "granted"));
            }
            c.json(200, Call.map("data", data));
        } else {
            unsupported(c, method, path);
        }
    }

    // ---- errors

    private static void error(Call c, int status, String message, String type, int code) {
        c.json(status, Call.map("error", Call.map("message", message, "type", type, "code", code,
                "fbtrace_id", State.random(11))));
    }

    private static void unsupported(Call c, String method, String path) {
        error(c, 400, "Unsupported " + method.toLowerCase(Locale.US) + " request. Object with ID '"
                + (path.length() > 1 ? path.substring(1).split("/")[0] : "") + "' does not exist, cannot be loaded due "
                + "to missing permissions, or does not support this operation.", "GraphMethodException", 100);
    }

    // ---- nodes

    private static String time(long t) {
        return State.format(t, "yyyy-MM-dd'T'HH:mm:ssZ");
    }

    private static String imageOf(State.Account a) {
        return a.picture != null ? a.picture : StubServer.pictureUrl("graph.facebook.com", "facebook-" + a.id);
    }

    private Map<String, Object> ref(String accountId) {
        State.Account a = state.account(NETWORK, accountId);
        return Call.map("id", accountId, "name", a == null ? null : a.name);
    }

    /** Field names of a fields parameter, top level only ("context.fields(x)" gives "context"). */
    private static List<String> fields(String param) {
        List<String> result = new ArrayList<String>();
        if (param == null) {
            return result;
        }
        int depth = 0;
        StringBuilder current = new StringBuilder();
        for (char ch : (param + ",").toCharArray()) {
            if (ch == '(' || ch == '{') {
                depth++;
            } else if (ch == ')' || ch == '}') {
                depth--;
            }
            if (ch == ',' && depth == 0) {
                String field = current.toString().trim().split("[.{(]")[0];
                if (!field.isEmpty()) {
                    result.add(field);
                }
                current.setLength(0);
            } else {
                current.append(ch);
            }
        }
        return result;
    }

    /**
     * An app's settings, which the SDK reads (without a user token) when it starts: no implicit
     * logging, and the dialogs that have a web fallback where the Facebook app is not installed
     * (the app invite).
     */
    private static void appSettings(Call c, String appId) {
        List<Object> dialogs = new ArrayList<Object>();
        dialogs.add(Call.map("name", "com.facebook.platform.action.request.APPINVITES_DIALOG|APP_INVITES_DIALOG",
                "url", "https://m.facebook.com/v2.10/dialog/app_invites", "versions", new int[]{20140701}));
        c.json(200, Call.map("id", appId, "supports_implicit_sdk_logging", false,
                "android_dialog_configs", Call.map("data", dialogs)));
    }

    private void node(Call c, String id, State.Account me) {
        State.Account a = state.account(NETWORK, id);
        if (a != null) {
            c.json(200, user(a, me, c.param("fields")));
            return;
        }
        State.Post post = state.post(NETWORK, id);
        if (post != null) {
            c.json(200, post(post, me));
            return;
        }
        for (State.Post p : state.posts.values()) {
            if (!p.network.equals(NETWORK)) {
                continue;
            }
            if (id.equals(p.objectId)) {
                c.json(200, Call.map("id", p.objectId, "from", ref(p.author), "name", p.text,
                        "picture", p.picture, "source", p.picture,
                        "images", new Object[]{Call.map("source", p.picture, "width", 64, "height", 64)},
                        "link", "https://www.facebook.com/photo.php?fbid=" + p.objectId,
                        "created_time", time(p.time)));
                return;
            }
            for (State.Comment comment : p.comments) {
                if (comment.id.equals(id)) {
                    c.json(200, comment(comment, p, me));
                    return;
                }
            }
        }
        unsupported(c, "GET", "/" + id);
    }

    private Map<String, Object> user(State.Account a, State.Account me, String fieldParam) {
        List<String> fields = fields(fieldParam);
        if (fields.isEmpty()) {
            fields.add("name");
        }
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", a.id);
        // A field name this loop does not know is dropped without a word. Graph answers a request
        // for a field the node does not have with a (#100) error.
        for (String f : fields) {
            if (f.equals("name")) {
                m.put(f, a.name);
            } else if (f.equals("first_name")) {
                m.put(f, a.firstName);
            } else if (f.equals("last_name")) {
                m.put(f, a.lastName);
            } else if (f.equals("email") && a == me) {
                m.put(f, a.email);
            } else if (f.equals("about")) {
                m.put(f, a.about);
            } else if (f.equals("link")) {
                m.put(f, "https://www.facebook.com/app_scoped_user_id/" + a.id + "/");
            } else if (f.equals("education") && a.school != null) {
                m.put(f, new Object[]{Call.map("school", Call.map("id", "school-" + Math.abs(a.school.hashCode()),
                        "name", a.school), "type", "College")});
            } else if (f.equals("work") && (a.position != null || a.employer != null)) {
                Map<String, Object> work = new LinkedHashMap<String, Object>();
                if (a.employer != null) {
                    work.put("employer", Call.map("id", "employer-" + Math.abs(a.employer.hashCode()), "name", a.employer));
                }
                if (a.position != null) {
                    work.put("position", Call.map("id", "position-" + Math.abs(a.position.hashCode()), "name", a.position));
                }
                m.put(f, new Object[]{work});
            } else if (f.equals("hometown") && a.hometown != null) {
                m.put(f, Call.map("id", "place-" + Math.abs(a.hometown.hashCode()), "name", a.hometown));
            } else if (f.equals("location") && a.location != null) {
                m.put(f, Call.map("id", "place-" + Math.abs(a.location.hashCode()), "name", a.location));
            } else if (f.equals("picture")) {
                m.put(f, Call.map("data", Call.map("height", 64, "is_silhouette", false, "url", imageOf(a), "width", 64)));
            } else if (f.equals("friends")) {
                // The friends field always carries an empty data list with only the total count.
                // Graph lists the friends who also use the app.
                m.put(f, Call.map("data", new Object[0], "summary",
                        Call.map("total_count", state.linkedIds(NETWORK, "friend", a.id, true).size())));
            } else if (f.equals("context")) {
                List<Object> mutual = new ArrayList<Object>();
                List<String> mine = state.linkedIds(NETWORK, "friend", me.id, true);
                for (State.Account friend : state.linkedAccounts(NETWORK, "friend", a.id, true)) {
                    if (mine.contains(friend.id)) {
                        mutual.add(Call.map("id", friend.id, "name", friend.name));
                    }
                }
                m.put(f, Call.map("mutual_friends", Call.map("data", mutual, "summary",
                        Call.map("total_count", mutual.size())), "id", "ctx-" + me.id + "-" + a.id));
            }
        }
        return m;
    }

    private Map<String, Object> post(State.Post p, State.Account me) {
        List<Object> likers = new ArrayList<Object>();
        for (String liker : p.likes) {
            likers.add(ref(liker));
        }
        List<Object> comments = new ArrayList<Object>();
        for (State.Comment comment : p.comments) {
            comments.add(comment(comment, p, me));
        }
        String permalink = "https://www.facebook.com/" + p.owner + "/posts/" + p.id.substring(p.id.indexOf('_') + 1);
        return Call.map("id", p.id, "from", ref(p.author), "message", p.text,
                "story", p.author.equals(p.owner) ? null : ref(p.author).get("name") + " wrote on the timeline.",
                "type", p.type, "status_type", "status".equals(p.type) ? "mobile_status_update" : "added_" + p.type,
                "name", p.title, "link", p.link != null ? p.link : "photo".equals(p.type) ? permalink : null,
                "description", p.description, "picture", p.picture, "full_picture", p.picture,
                "source", p.video != null ? p.video : p.source, "object_id", p.objectId,
                "icon", StubServer.pictureUrl("graph.facebook.com", "icon-" + p.type),
                "actions", new Object[]{Call.map("name", "Comment", "link", permalink), Call.map("name", "Like", "link", permalink)},
                "privacy", Call.map("value", "EVERYONE", "description", "Public", "friends", "", "allow", "", "deny", ""),
                "is_hidden", false, "is_expired", false, "subscribed", true,
                "created_time", time(p.time), "updated_time", time(p.time),
                "likes", Call.map("data", likers, "summary", Call.map("total_count", likers.size(), "can_like", true,
                        "has_liked", p.likes.contains(me.id))),
                "comments", Call.map("data", comments, "summary", Call.map("order", "chronological",
                        "total_count", comments.size(), "can_comment", true)));
    }

    private Map<String, Object> comment(State.Comment comment, State.Post p, State.Account me) {
        // The values like_count 0 and user_likes false are fixed for every comment. Graph reports
        // the comment's actual like count and whether the viewer liked it.
        return Call.map("id", comment.id, "from", ref(comment.from), "message", comment.text,
                "created_time", time(comment.time), "like_count", 0,
                "can_remove", comment.from.equals(me.id) || p.owner.equals(me.id), "user_likes", false);
    }

    // ---- edges

    private static String pagingUrl(Call c, String id, String edge, int limit, int offset) {
        return "https://graph.facebook.com/v2.10/" + id + "/" + edge + "?access_token="
                + Call.encode(c.param("access_token")) + "&limit=" + limit + "&offset=" + offset;
    }

    private static <T> Map<String, Object> page(Call c, String id, String edge, List<T> all, List<Object> data) {
        int limit = Math.max(1, c.intParam("limit", 25));
        int offset = Math.max(0, c.intParam("offset", 0));
        Map<String, Object> paging = new LinkedHashMap<String, Object>();
        if (offset > 0) {
            paging.put("previous", pagingUrl(c, id, edge, limit, Math.max(0, offset - limit)));
        }
        if (offset + limit < all.size()) {
            paging.put("next", pagingUrl(c, id, edge, limit, offset + limit));
        }
        Map<String, Object> result = Call.map("data", data);
        if (!paging.isEmpty()) {
            result.put("paging", paging);
        }
        return result;
    }

    private static <T> List<T> slice(Call c, List<T> all) {
        int limit = Math.max(1, c.intParam("limit", 25));
        int offset = Math.max(0, c.intParam("offset", 0));
        return all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()));
    }

    private void feed(Call c, String id, State.Account me) {
        if (state.account(NETWORK, id) == null) {
            unsupported(c, "GET", "/" + id);
            return;
        }
        List<State.Post> all = state.postsOf(NETWORK, id);
        List<Object> data = new ArrayList<Object>();
        for (State.Post p : slice(c, all)) {
            data.add(post(p, me));
        }
        c.json(200, page(c, id, "feed", all, data));
    }

    private boolean mayPublish(Call c, State.Token token) {
        if (!token.permissions.contains("publish_actions")) {
            error(c, 403, "(#200) Requires extended permission: publish_actions", "OAuthException", 200);
            return false;
        }
        return true;
    }

    private void publish(Call c, String id, State.Account me, State.Token token) {
        State.Account wall = state.account(NETWORK, id);
        if (wall == null) {
            unsupported(c, "POST", "/" + id);
            return;
        }
        if (!mayPublish(c, token)) {
            return;
        }
        if (wall != me && !state.linked(NETWORK, "friend", me.id, wall.id)) {
            error(c, 403, "(#200) Permissions error", "OAuthException", 200);
            return;
        }
        String message = c.param("message");
        String link = c.param("link");
        String picture = c.param("picture");
        if ((message == null || message.isEmpty()) && link == null && picture == null) {
            error(c, 400, "(#100) Missing message or attachment", "OAuthException", 100);
            return;
        }
        State.Post post = accounts.newPost(NETWORK, wall.id, link != null ? "link" : picture != null ? "photo" : "status");
        post.author = me.id;
        post.text = message;
        post.link = link;
        post.picture = picture;
        post.title = c.param("name");
        post.description = c.param("description");
        c.json(200, Call.map("id", post.id));
    }

    private void likes(Call c, String method, String id, State.Account me, State.Token token) {
        State.Post post = state.post(NETWORK, id);
        if (post == null) {
            unsupported(c, method, "/" + id);
            return;
        }
        if (method.equals("GET")) {
            List<Object> data = new ArrayList<Object>();
            for (String liker : slice(c, post.likes)) {
                data.add(ref(liker));
            }
            Map<String, Object> result = page(c, id, "likes", post.likes, data);
            result.put("summary", Call.map("total_count", post.likes.size(), "can_like", true,
                    "has_liked", post.likes.contains(me.id)));
            c.json(200, result);
        } else if (!mayPublish(c, token)) {
            return;
        } else if (method.equals("POST")) {
            if (!post.likes.contains(me.id)) {
                post.likes.add(me.id);
            }
            c.json(200, Call.map("success", true));
        } else if (method.equals("DELETE")) {
            post.likes.remove(me.id);
            c.json(200, Call.map("success", true));
        } else {
            unsupported(c, method, "/" + id);
        }
    }

    private void comments(Call c, String method, String id, State.Account me, State.Token token) {
        State.Post post = state.post(NETWORK, id);
        if (post == null) {
            unsupported(c, method, "/" + id);
            return;
        }
        if (method.equals("GET")) {
            List<Object> data = new ArrayList<Object>();
            for (State.Comment comment : slice(c, post.comments)) {
                data.add(comment(comment, post, me));
            }
            Map<String, Object> result = page(c, id, "comments", post.comments, data);
            result.put("summary", Call.map("order", "chronological", "total_count", post.comments.size(),
                    "can_comment", true));
            c.json(200, result);
        } else if (method.equals("POST")) {
            if (!mayPublish(c, token)) {
                return;
            }
            String message = c.param("message");
            if (message == null || message.trim().isEmpty()) {
                error(c, 400, "(#100) Missing message or attachment", "OAuthException", 100);
                return;
            }
            c.json(200, Call.map("id", state.comment(post, me.id, message).id));
        } else {
            unsupported(c, method, "/" + id);
        }
    }

    private void friends(Call c, String id, State.Account me) {
        if (state.account(NETWORK, id) == null) {
            unsupported(c, "GET", "/" + id);
            return;
        }
        List<State.Account> all = state.linkedAccounts(NETWORK, "friend", id, true);
        List<Object> data = new ArrayList<Object>();
        for (State.Account friend : slice(c, all)) {
            data.add(Call.map("id", friend.id, "name", friend.name));
        }
        Map<String, Object> result = page(c, id, "friends", all, data);
        result.put("summary", Call.map("total_count", all.size()));
        c.json(200, result);
    }

    private void isFriend(Call c, String id, String other) {
        State.Account friend = state.account(NETWORK, other);
        if (state.account(NETWORK, id) == null) {
            unsupported(c, "GET", "/" + id);
            return;
        }
        List<Object> data = new ArrayList<Object>();
        if (friend != null && state.linked(NETWORK, "friend", id, other)) {
            data.add(Call.map("id", friend.id, "name", friend.name));
        }
        c.json(200, Call.map("data", data, "summary",
                Call.map("total_count", state.linkedIds(NETWORK, "friend", id, true).size())));
    }

    /**
     * Type, width and height parameters are ignored, so every request gets the same 64 by 64
     * picture. Graph picks the size from those parameters.
     */
    private void picture(Call c, String id) {
        State.Account a = state.account(NETWORK, id);
        if (a == null) {
            unsupported(c, "GET", "/" + id);
        } else if ("false".equals(c.param("redirect")) || "0".equals(c.param("redirect"))) {
            c.json(200, Call.map("data", Call.map("height", 64, "is_silhouette", false, "url", imageOf(a), "width", 64)));
        } else if (a.picture != null) {
            c.redirect(302, a.picture);
        } else {
            StubServer.picture(c, "facebook-" + a.id);
        }
    }

    private void extend(Call c) {
        // No grant_type, client_id or client_secret is checked. The same token value comes back
        // with a later expiry. Graph requires the app's credentials for this exchange and issues a
        // new long-lived token.
        String value = c.param("fb_exchange_token", c.param("access_token"));
        State.Token token = state.token(NETWORK, value);
        if (token == null) {
            error(c, 400, "Invalid OAuth access token.", "OAuthException", 190);
            return;
        }
        token.expiresAt = State.now() + 60L * 24 * 3600 * 1000;
        c.json(200, Call.map("access_token", token.value, "token_type", "bearer",
                "expires_at", token.expiresAt / 1000, "expires_in", 60L * 24 * 3600));
    }

    /** POST / with batch=[{method, relative_url, body}]: each one answered as a request of its own. */
    private void batch(Call c) {
        JsonArray ops;
        try {
            ops = new JsonParser().parse(c.param("batch")).getAsJsonArray();
        } catch (RuntimeException e) {
            error(c, 400, "(#100) The parameter batch must be a JSON array", "OAuthException", 100);
            return;
        }
        List<Object> results = new ArrayList<Object>();
        // Operations run one after another, and references between them (a "name" and
        // "{result=...}" expressions) are not resolved. Each result also reports only a
        // Content-Type header. Graph resolves such references and returns the operation's full
        // response headers.
        for (JsonElement element : ops) {
            JsonObject op = element.getAsJsonObject();
            String method = op.has("method") ? op.get("method").getAsString() : "GET";
            String url = op.has("relative_url") ? op.get("relative_url").getAsString() : "";
            String query = url.contains("?") ? url.substring(url.indexOf('?') + 1) : "";
            String subPath = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
            if (!query.contains("access_token=") && c.param("access_token") != null) {
                query += (query.isEmpty() ? "" : "&") + "access_token=" + Call.encode(c.param("access_token"));
            }
            Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
            List<String> type = new ArrayList<String>();
            type.add("application/x-www-form-urlencoded");
            headers.put("Content-Type", type);
            byte[] body = op.has("body") ? op.get("body").getAsString().getBytes(StandardCharsets.UTF_8) : null;
            Call sub = new Call(method, c.host, (subPath.startsWith("/") ? "" : "/") + subPath, query, headers, body);
            handle(sub);
            results.add(Call.map("code", sub.status,
                    "headers", new Object[]{Call.map("name", "Content-Type", "value", sub.contentType)},
                    "body", new String(sub.out, StandardCharsets.UTF_8)));
        }
        c.json(200, results);
    }
}
