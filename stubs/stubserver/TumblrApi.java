/*
 * Part of the stub server: replacement for the Tumblr API v2 (api.tumblr.com, www.tumblr.com).
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stub server (see StubServer): the stand-in for the Tumblr API v2 on api.tumblr.com
 * as jumblr calls it (blog names come as "name" or "name.tumblr.com"): user/info, user/following,
 * user/follow, user/like; blog/{name}/avatar[/{size}] (a 301 to the picture), posts[/{type}]
 * (id, limit, offset, notes_info), followers and post/reblog; and the OAuth 1 sign-in on
 * www.tumblr.com (oauth/request_token, authorize, access_token). The oauth_token of the
 * "Authorization: OAuth ..." header names the user; blog reads also work with api_key alone.
 * Answers come in Tumblr's {"meta", "response"} envelope.
 */
final class TumblrApi {

    private static final String NETWORK = "tumblr";

    private final State state;
    private final Accounts accounts;

    TumblrApi(State state, Accounts accounts) {
        this.state = state;
        this.accounts = accounts;
    }

    void handle(Call c) {
        if (c.host.equals("www.tumblr.com")) {
            if (c.route("POST", "/oauth/request_token")) {
                accounts.requestToken(c, NETWORK);
            } else if (c.route("GET", "/oauth/authorize")) {
                accounts.authorize(c, NETWORK);
            } else if (c.route("POST", "/oauth/access_token")) {
                State.Token token = accounts.accessToken(c, NETWORK);
                if (token != null) {
                    c.text(200, "application/x-www-form-urlencoded", "oauth_token=" + Call.encode(token.value)
                            + "&oauth_token_secret=" + Call.encode(token.secret));
                }
            } else {
                c.text(404, "text/plain; charset=utf-8", "Not found");
            }
            return;
        }
        // Paths are served with or without the /v2 prefix, which Tumblr itself always requires.
        String path = c.path.replaceFirst("^/v2(?=/)", "");
        // Only the oauth_token value is looked up here, while Tumblr verifies the OAuth 1
        // signature, nonce and timestamp. A request with no OAuth header is served as anonymous
        // without any api_key, which Tumblr requires for blog reads.
        String value = c.oauthParam("oauth_token");
        State.Account me = value == null ? null : state.accountByToken(NETWORK, value);
        if (value != null && me == null) {
            error(c, 401, "Not Authorized");
            return;
        }
        if (path.startsWith("/user/") && me == null) {
            error(c, 401, "Not Authorized");
        } else if (c.is(path, "GET", "/user/info")) {
            List<Object> blogs = new ArrayList<Object>();
            blogs.add(blog(me, me, true));
            ok(c, Call.map("user", Call.map("name", me.id, "likes", liked(me).size(),
                    "following", state.linkedIds(NETWORK, "follow", me.id, true).size(),
                    "default_post_format", "html", "blogs", blogs)));
        } else if (c.is(path, "GET", "/user/following")) {
            List<State.Account> all = state.linkedAccounts(NETWORK, "follow", me.id, true);
            List<Object> blogs = new ArrayList<Object>();
            for (State.Account a : page(c, all)) {
                blogs.add(blog(a, me, false));
            }
            ok(c, Call.map("total_blogs", all.size(), "blogs", blogs));
        } else if (c.is(path, "POST", "/user/follow")) {
            State.Account a = blogAccount(c, c.param("url"));
            if (a != null) {
                if (a != me) {
                    state.link(NETWORK, "follow", me.id, a.id);
                }
                ok(c, Call.map("blog", blog(a, me, false)));
            }
        } else if (c.is(path, "POST", "/user/like")) {
            like(c, me);
        } else if (c.matches(path, "/blog/*/**")) {
            blogCall(c, c.method, me);
        } else {
            error(c, 404, "Not Found");
        }
    }

    private static void error(Call c, int status, String message) {
        c.json(status, Call.map("meta", Call.map("status", status, "msg", message), "response", new Object[0],
                "errors", new Object[]{Call.map("title", message, "code", 0, "detail", message)}));
    }

    private static void ok(Call c, Object response) {
        c.json(200, Call.map("meta", Call.map("status", 200, "msg", "OK"), "response", response));
    }

    private static <T> List<T> page(Call c, List<T> all) {
        // Tumblr accepts limit only from 1 to 20. Here anything from 1 to 50 passes, so a page can
        // be larger than Tumblr would ever send.
        int limit = Math.max(1, Math.min(c.intParam("limit", 20), 50));
        int offset = Math.max(0, c.intParam("offset", 0));
        return all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()));
    }

    /** "name", "name.tumblr.com" or "http://name.tumblr.com/" to the blog's account (404 written if none). */
    private State.Account blogAccount(Call c, String identifier) {
        String name = identifier == null ? "" : identifier.toLowerCase(Locale.US)
                .replaceFirst("^https?://", "").replaceFirst("/.*$", "").replaceFirst("\\.tumblr\\.com$", "");
        State.Account a = state.account(NETWORK, name);
        if (a == null) {
            error(c, 404, "Not Found");
        }
        return a;
    }

    private List<State.Post> liked(State.Account a) {
        List<State.Post> result = new ArrayList<State.Post>();
        for (State.Post p : state.posts.values()) {
            if (p.network.equals(NETWORK) && p.likes.contains(a.id)) {
                result.add(0, p);
            }
        }
        return result;
    }

    // ---- rendering

    private Map<String, Object> blog(State.Account a, State.Account viewer, boolean own) {
        Map<String, Object> m = Call.map("name", a.id, "title", a.name, "description", a.about != null ? a.about : "",
                "url", "https://" + a.id + ".tumblr.com/", "updated", a.created / 1000,
                "posts", state.postsOf(NETWORK, a.id).size(), "likes", liked(a).size(), "ask", false, "ask_anon", false,
                "is_nsfw", false, "share_likes", true);
        if (own) {
            m.put("followers", state.linkedIds(NETWORK, "follow", a.id, false).size());
            m.put("primary", true);
            m.put("admin", true);
        } else if (viewer != null) {
            m.put("followed", state.linked(NETWORK, "follow", viewer.id, a.id));
        }
        return m;
    }

    private List<Object> posts(List<State.Post> list, State.Account viewer, Call c) {
        List<Object> result = new ArrayList<Object>();
        boolean notes = "true".equals(c.param("notes_info"));
        for (State.Post p : list) {
            result.add(post(p, viewer, notes));
        }
        return result;
    }

    private int reblogCount(State.Post p) {
        int count = 0;
        for (State.Post other : state.posts.values()) {
            if (other.network.equals(NETWORK) && p.id.equals(other.parent)) {
                count++;
            }
        }
        return count;
    }

    Map<String, Object> post(State.Post p, State.Account viewer, boolean withNotes) {
        String url = "https://" + p.owner + ".tumblr.com/post/" + p.id;
        Map<String, Object> m = Call.map("blog_name", p.owner, "id", Long.parseLong(p.id), "post_url", url,
                "slug", "", "type", p.type, "date", State.format(p.time, "yyyy-MM-dd HH:mm:ss 'GMT'"),
                "timestamp", p.time / 1000, "state", "published", "format", "html", "reblog_key", p.reblogKey,
                "tags", new Object[0], "short_url", "https://tmblr.co/" + Long.toString(Long.parseLong(p.id), 36),
                "summary", p.title != null ? p.title : p.text != null ? p.text : "",
                "liked", viewer != null && p.likes.contains(viewer.id), "followed",
                viewer != null && state.linked(NETWORK, "follow", viewer.id, p.owner),
                "note_count", p.likes.size() + reblogCount(p));
        if (p.parent != null) {
            State.Post parent = state.post(NETWORK, p.parent);
            m.put("reblogged_from_id", Long.parseLong(p.parent));
            m.put("reblogged_from_name", parent == null ? null : parent.owner);
        }
        if (withNotes) {
            List<Object> notes = new ArrayList<Object>();
            for (String liker : p.likes) {
                notes.add(Call.map("type", "like", "blog_name", liker, "blog_url", "https://" + liker + ".tumblr.com/",
                        "timestamp", p.time / 1000));
            }
            for (State.Post other : state.posts.values()) {
                if (other.network.equals(NETWORK) && p.id.equals(other.parent)) {
                    notes.add(Call.map("type", "reblog", "blog_name", other.owner,
                            "blog_url", "https://" + other.owner + ".tumblr.com/", "post_id", other.id,
                            "timestamp", other.time / 1000));
                }
            }
            m.put("notes", notes);
        }
        String picture = p.picture != null ? p.picture : StubServer.pictureUrl("api.tumblr.com", "post-" + p.id);
        if ("photo".equals(p.type)) {
            Map<String, Object> size = Call.map("width", 64, "height", 64, "url", picture);
            m.put("caption", p.text != null ? p.text : "");
            m.put("photos", new Object[]{Call.map("caption", "", "alt_sizes", new Object[]{size}, "original_size", size)});
            m.put("width", 64);
            m.put("height", 64);
        } else if ("quote".equals(p.type)) {
            m.put("text", p.text);
            m.put("source", p.source != null ? p.source : "");
        } else if ("link".equals(p.type)) {
            m.put("title", p.title);
            m.put("url", p.link);
            m.put("description", p.description != null ? p.description : p.text);
        } else if ("chat".equals(p.type)) {
            m.put("title", p.title);
            m.put("body", p.text);
            List<Object> dialogue = new ArrayList<Object>();
            for (String line : (p.text == null ? "" : p.text).split("\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    dialogue.add(Call.map("label", line.substring(0, colon + 1), "name", line.substring(0, colon),
                            "phrase", line.substring(colon + 1).trim()));
                }
            }
            m.put("dialogue", dialogue);
        } else if ("video".equals(p.type)) {
            m.put("caption", p.text != null ? p.text : "");
            m.put("permalink_url", p.video);
            m.put("video_type", "unknown");
            m.put("thumbnail_url", picture);
            m.put("thumbnail_width", 64);
            m.put("thumbnail_height", 64);
            m.put("player", new Object[]{Call.map("width", 250, "embed_code",
                    "<iframe src=\"" + p.video + "\" width=\"250\" height=\"140\"></iframe>")});
        } else {
            m.put("title", p.title);
            m.put("body", p.text);
        }
        return m;
    }

    // ---- endpoints

    private void like(Call c, State.Account me) {
        State.Post p = state.post(NETWORK, c.param("id"));
        if (p == null || !p.reblogKey.equals(c.param("reblog_key"))) {
            error(c, 404, "Not Found");
            return;
        }
        if (!p.likes.contains(me.id)) {
            p.likes.add(me.id);
        }
        ok(c, new Object[0]);
    }

    private void blogCall(Call c, String m, State.Account me) {
        String rest = c.arg(1);
        State.Account blog = blogAccount(c, c.arg(0));
        if (blog == null) {
            return;
        }
        String[] parts = rest.split("/");
        // The size path segment is ignored, so every avatar request redirects to the same picture.
        // Tumblr instead returns an avatar of the requested size, from 16 to 512.
        if (m.equals("GET") && parts[0].equals("avatar")) {
            c.redirect(301, Accounts.picture(blog));
        } else if (m.equals("GET") && parts[0].equals("posts") && parts.length <= 2) {
            String type = parts.length == 2 ? parts[1] : c.param("type");
            List<State.Post> all = new ArrayList<State.Post>();
            for (State.Post p : state.postsOf(NETWORK, blog.id)) {
                if ((type == null || type.equals(p.type)) && (c.param("id") == null || p.id.equals(c.param("id")))) {
                    all.add(p);
                }
            }
            ok(c, Call.map("blog", blog(blog, me, blog == me), "posts", posts(page(c, all), me, c),
                    "total_posts", all.size()));
        } else if (m.equals("GET") && parts[0].equals("followers")) {
            if (me == null) {
                error(c, 401, "Not Authorized");
                return;
            }
            List<State.Account> all = state.linkedAccounts(NETWORK, "follow", blog.id, false);
            List<Object> users = new ArrayList<Object>();
            for (State.Account a : page(c, all)) {
                users.add(Call.map("name", a.id, "following", state.linked(NETWORK, "follow", blog.id, a.id),
                        "url", "https://" + a.id + ".tumblr.com/", "updated", a.created / 1000));
            }
            ok(c, Call.map("total_users", all.size(), "users", users));
        } else if (m.equals("POST") && me == null) {
            error(c, 401, "Not Authorized");
        } else if (m.equals("POST") && blog != me) {
            error(c, 403, "Forbidden");
        } else if (m.equals("POST") && rest.equals("post/reblog")) {
            reblog(c, me);
        } else {
            error(c, 404, "Not Found");
        }
    }

    private void reblog(Call c, State.Account me) {
        State.Post original = state.post(NETWORK, c.param("id"));
        if (original == null || !original.reblogKey.equals(c.param("reblog_key"))) {
            error(c, 404, "Not Found");
            return;
        }
        State.Post p = accounts.newPost(NETWORK, me.id, original.type);
        p.parent = original.id;
        p.title = original.title;
        p.text = c.param("comment") != null ? original.text + "\n" + c.param("comment") : original.text;
        p.link = original.link;
        p.description = original.description;
        p.picture = original.picture;
        p.video = original.video;
        p.source = original.source;
        c.json(201, Call.map("meta", Call.map("status", 201, "msg", "Created"),
                "response", Call.map("id", Long.parseLong(p.id), "post", post(p, me, false))));
    }
}
