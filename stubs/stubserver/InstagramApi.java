/*
 * Part of the stub server: replacement for the Instagram API v1 (api.instagram.com).
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the stub server (see StubServer): the stand-in for the Instagram API v1 on
 * api.instagram.com: users/{id|self}, users/{id}/media/recent, users/{id}/relationship (GET, and
 * POST with action follow), users/{id}/followed-by, POST media/{id}/comments and POST
 * media/{id}/likes; and the OAuth 2 sign-in (oauth/authorize, which hands the token back in the
 * redirect). The access_token parameter names the user; answers come in Instagram's
 * {"meta", "data", "pagination"} envelope.
 */
final class InstagramApi {

    private static final String NETWORK = "instagram";

    private final State state;
    private final Accounts accounts;

    InstagramApi(State state, Accounts accounts) {
        this.state = state;
        this.accounts = accounts;
    }

    void handle(Call c) {
        if (c.route("GET", "/oauth/authorize")) {
            accounts.authorize2(c, NETWORK);
            return;
        }
        String path = c.path.replaceFirst("^/v1(?=/)", "");
        State.Account me = state.accountByToken(NETWORK, c.param("access_token"));
        if (me == null) {
            error(c, 400, "OAuthAccessTokenException", "The access_token provided is invalid.");
            return;
        }
        if (c.is(path, "GET", "/users/*")) {
            State.Account a = account(c, c.arg(0), me);
            if (a != null) {
                ok(c, full(a), null);
            }
        } else if (c.is(path, "GET", "/users/*/media/recent")) {
            recent(c, me);
        } else if (c.is(path, "GET", "/users/*/relationship")) {
            State.Account a = account(c, c.arg(0), me);
            if (a != null) {
                ok(c, relationship(me, a, true), null);
            }
        } else if (c.is(path, "POST", "/users/*/relationship")) {
            relate(c, me);
        } else if (c.is(path, "GET", "/users/*/followed-by")) {
            State.Account a = account(c, c.arg(0), me);
            if (a != null && visible(c, a, me)) {
                users(c, state.linkedAccounts(NETWORK, "follow", a.id, false));
            }
        } else if (c.is(path, "POST", "/media/*/comments")) {
            State.Post p = media(c, c.arg(0), me);
            String text = c.param("text");
            if (p != null && (text == null || text.trim().isEmpty())) {
                error(c, 400, "APIInvalidParametersError", "Missing 'text'");
            } else if (p != null) {
                ok(c, comment(state.comment(p, me.id, text)), null);
            }
        } else if (c.is(path, "POST", "/media/*/likes")) {
            State.Post p = media(c, c.arg(0), me);
            if (p != null) {
                if (!p.likes.contains(me.id)) {
                    p.likes.add(me.id);
                }
                ok(c, null, null);
            }
        } else {
            error(c, 404, "APINotFoundError", "this client has not been approved to access this endpoint or it does not exist");
        }
    }

    private static void error(Call c, int status, String type, String message) {
        c.json(status, Call.map("meta", Call.map("error_type", type, "code", status, "error_message", message)));
    }

    private static void ok(Call c, Object data, Object pagination) {
        Map<String, Object> body = Call.map("meta", Call.map("code", 200), "data", data);
        if (pagination != null) {
            body.put("pagination", pagination);
        }
        c.json(200, body);
    }

    // ---- lookups

    private State.Account account(Call c, String id, State.Account me) {
        State.Account a = id.equals("self") ? me : state.account(NETWORK, id);
        if (a == null) {
            error(c, 400, "APINotFoundError", "this user does not exist");
        }
        return a;
    }

    /** Private accounts show themselves only to followers. */
    private boolean visible(Call c, State.Account a, State.Account me) {
        if (a.restricted && a != me && !state.linked(NETWORK, "follow", me.id, a.id)) {
            error(c, 400, "APINotAllowedError", "you cannot view this resource");
            return false;
        }
        return true;
    }

    private State.Post media(Call c, String id, State.Account me) {
        State.Post p = state.post(NETWORK, id);
        if (p == null) {
            error(c, 400, "APINotFoundError", "invalid media id");
            return null;
        }
        State.Account owner = state.account(NETWORK, p.owner);
        return owner == null || visible(c, owner, me) ? p : null;
    }

    // ---- rendering

    private Map<String, Object> compact(State.Account a) {
        return a == null ? null : Call.map("id", a.id, "username", a.screenName, "full_name", a.name,
                "profile_picture", Accounts.picture(a));
    }

    private Map<String, Object> full(State.Account a) {
        Map<String, Object> m = compact(a);
        m.put("bio", a.about != null ? a.about : "");
        m.put("website", a.website != null ? a.website : "");
        // is_business is always false in this stub. Instagram reported the account's actual type.
        m.put("is_business", false);
        m.put("counts", Call.map("media", state.postsOf(NETWORK, a.id).size(),
                "follows", state.linkedIds(NETWORK, "follow", a.id, true).size(),
                "followed_by", state.linkedIds(NETWORK, "follow", a.id, false).size()));
        return m;
    }

    private Map<String, Object> comment(State.Comment comment) {
        return Call.map("id", comment.id, "created_time", String.valueOf(comment.time / 1000), "text", comment.text,
                "from", compact(state.account(NETWORK, comment.from)));
    }

    private static Map<String, Object> image(String url, int size) {
        return Call.map("width", size, "height", size, "url", url);
    }

    private Map<String, Object> media(State.Post p, State.Account viewer) {
        List<Object> likers = new ArrayList<Object>();
        for (String liker : p.likes) {
            likers.add(compact(state.account(NETWORK, liker)));
        }
        List<Object> comments = new ArrayList<Object>();
        for (State.Comment comment : p.comments) {
            comments.add(comment(comment));
        }
        String picture = p.picture != null ? p.picture : StubServer.pictureUrl("api.instagram.com", "post-" + p.id);
        // In this stub, tags and users_in_photo are always empty and filter is always Normal. The
        // link path is built from a hash of the post id. Instagram returned the post's own tags,
        // tagged users, filter and shortcode link.
        Map<String, Object> m = Call.map("id", p.id, "user", compact(state.account(NETWORK, p.owner)),
                "images", Call.map("thumbnail", image(picture, 150), "low_resolution", image(picture, 320),
                        "standard_resolution", image(picture, 640)),
                "created_time", String.valueOf(p.time / 1000),
                "caption", p.text == null ? null : Call.map("id", p.id + "c", "text", p.text,
                        "created_time", String.valueOf(p.time / 1000), "from", compact(state.account(NETWORK, p.owner))),
                "user_has_liked", p.likes.contains(viewer.id),
                "likes", Call.map("count", p.likes.size(), "data", likers),
                "comments", Call.map("count", p.comments.size(), "data", comments),
                "tags", new Object[0], "filter", "Normal", "type", "video".equals(p.type) ? "video" : "image",
                "link", "https://www.instagram.com/p/" + Long.toString(Math.abs(p.id.hashCode()), 36) + "/",
                "users_in_photo", new Object[0]);
        if ("video".equals(p.type) && p.video != null) {
            m.put("videos", Call.map("standard_resolution", image(p.video, 640), "low_resolution", image(p.video, 480),
                    "low_bandwidth", image(p.video, 480)));
        }
        return m;
    }

    private Map<String, Object> relationship(State.Account me, State.Account a, boolean withIncoming) {
        String outgoing = state.linked(NETWORK, "follow", me.id, a.id) ? "follows"
                : state.linked(NETWORK, "request", me.id, a.id) ? "requested" : "none";
        Map<String, Object> m = Call.map("outgoing_status", outgoing);
        if (withIncoming) {
            m.put("incoming_status", state.linked(NETWORK, "follow", a.id, me.id) ? "followed_by"
                    : state.linked(NETWORK, "request", a.id, me.id) ? "requested_by" : "none");
        }
        m.put("target_user_is_private", a.restricted);
        return m;
    }

    // ---- endpoints

    private void recent(Call c, State.Account me) {
        State.Account a = account(c, c.arg(0), me);
        if (a == null || !visible(c, a, me)) {
            return;
        }
        int count = Math.max(1, c.intParam("count", 20));
        String maxId = c.param("max_id");
        List<Object> data = new ArrayList<Object>();
        boolean started = maxId == null;
        String nextMax = null;
        for (State.Post p : state.postsOf(NETWORK, a.id)) {
            if (!started) {
                started = p.id.equals(maxId);
                continue;
            }
            if (data.size() == count) {
                nextMax = data.isEmpty() ? null : p.id;
                break;
            }
            data.add(media(p, me));
        }
        Map<String, Object> pagination = Call.map();
        if (nextMax != null) {
            String last = (String) ((Map<?, ?>) data.get(data.size() - 1)).get("id");
            pagination.put("next_max_id", last);
            pagination.put("next_url", "https://api.instagram.com/v1/users/" + a.id + "/media/recent?access_token="
                    + Call.encode(c.param("access_token")) + "&count=" + count + "&max_id=" + Call.encode(last));
        }
        ok(c, data, pagination);
    }

    private void relate(Call c, State.Account me) {
        State.Account a = account(c, c.arg(0), me);
        if (a == null) {
            return;
        }
        String action = c.param("action");
        // Only the follow action is accepted here, and any other value gets
        // APIInvalidParametersError. Instagram's v1 relationship endpoint also accepted unfollow,
        // approve and ignore.
        if ("follow".equals(action)) {
            if (a != me && !state.linked(NETWORK, "follow", me.id, a.id)) {
                state.link(NETWORK, a.restricted ? "request" : "follow", me.id, a.id);
            }
        } else {
            error(c, 400, "APIInvalidParametersError", "please supply a valid action");
            return;
        }
        ok(c, relationship(me, a, false), null);
    }

    private void users(Call c, List<State.Account> list) {
        List<Object> data = new ArrayList<Object>();
        for (State.Account a : list) {
            data.add(compact(a));
        }
        // followed-by returns every follower at once with an empty pagination object here.
        // Instagram paged this list and gave a next_url cursor for the following page.
        ok(c, data, Call.map());
    }
}
