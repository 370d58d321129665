/*
 * Part of the stub server: its admin endpoints (/__stub/...) and the social networks' sign-in
 * endpoints.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stub server (see StubServer). Two things around the accounts of the stand-in
 * social networks:
 *
 * - the admin endpoints, under /__stub/ on any host, through which tests seed and read the state
 *   (JSON or form bodies; every answer is JSON):
 *   POST /__stub/users       {network, id?, name?, first_name?, last_name?, screen_name?, email?,
 *                             about?, headline?, industry?, education?, work?, hometown?, location?,
 *                             website?, picture?, private?, token?, secret?}
 *                            creates a user of a network with a token (returned with the user)
 *   POST /__stub/friends     {network, a, b} Facebook friends / LinkedIn connections
 *   POST /__stub/follows     {network, from, to, pending?} Twitter/Instagram/Tumblr follow
 *   POST /__stub/posts       {network, owner, type?, text?, title?, link?, description?,
 *                             picture?, video?, source?, author?} a post, tweet, media or blog post
 *   POST /__stub/likes       {network, post, user}
 *   POST /__stub/app_users   {first_name?, last_name?, about_me?, picture_url?, education?, work?,
 *                             home_town?, email?, latitude?, longitude?, is_virtual?,
 *                             picture_urls?: [url] (orders 1, 2...), handles?: {name: value},
 *                             networks?: [{network, id}]}
 *                            a user of the app's server with an access token
 *   GET  /__stub/pushes      the pushes sent to registered devices
 *   GET  /__stub/state       everything kept
 *   POST /__stub/reset       forgets everything
 *
 * - the sign-in endpoints of the networks: OAuth 1 request token, authorize step and access
 *   token (Tumblr), OAuth 2 authorize step and code exchange (LinkedIn, Instagram). The
 *   authorize step takes the signing-in user as user=ID (where a person would sign in on the
 *   network's page) and redirects to the callback with the verifier, code or token.
 */
final class Accounts {

    private final State state;
    private AppApi app;

    Accounts(State state) {
        this.state = state;
    }

    void setApp(AppApi app) {
        this.app = app;
    }

    // ---- pictures of network users

    static String hostOf(String network) {
        if ("facebook".equals(network)) {
            return "graph.facebook.com";
        }
        return "api." + network + ".com";
    }

    static String picture(State.Account a) {
        if (a.picture != null) {
            return a.picture;
        }
        if ("facebook".equals(a.network)) {
            return "https://graph.facebook.com/" + a.id + "/picture";
        }
        return StubServer.pictureUrl(hostOf(a.network), a.network + "-" + a.id);
    }

    // ---- creating network users and posts (also used by the networks' own endpoints)

    State.Account createAccount(String network, Call c) {
        State.Account a = new State.Account();
        a.network = network;
        String name = c.param("name");
        String first = c.param("first_name");
        String last = c.param("last_name");
        String screen = c.param("screen_name", c.param("username"));
        if (name == null) {
            name = first != null ? (first + (last != null ? " " + last : "")) : screen;
        }
        if (name == null) {
            name = network.substring(0, 1).toUpperCase(Locale.US) + network.substring(1) + " User " + (state.next() % 1000);
        }
        if (first == null) {
            int space = name.indexOf(' ');
            first = space < 0 ? name : name.substring(0, space);
            last = space < 0 ? last : name.substring(space + 1);
        }
        a.name = name;
        a.firstName = first;
        a.lastName = last;
        String id = c.param("id");
        if (id == null) {
            if ("facebook".equals(network)) {
                id = String.valueOf(100000000000000L + state.next());
            } else if ("twitter".equals(network)) {
                id = String.valueOf(700000000L + state.next());
            } else if ("instagram".equals(network)) {
                id = String.valueOf(3000000000L + state.next());
            } else if ("linkedin".equals(network)) {
                id = State.random(10);
            } else {
                String base = (screen != null ? screen : name).toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-")
                        .replaceAll("^-|-$", "");
                id = base.isEmpty() ? "blog" : base;
                while (state.account(network, id) != null) {
                    id = base + "-" + state.next();
                }
            }
        }
        a.id = id;
        if (screen == null && ("twitter".equals(network) || "instagram".equals(network))) {
            screen = name.toLowerCase(Locale.US).replaceAll("[^a-z0-9_]+", "_");
        }
        a.screenName = "tumblr".equals(network) ? id : screen;
        a.email = c.param("email");
        a.about = c.param("about", c.param("bio", c.param("description")));
        a.headline = c.param("headline");
        a.industry = c.param("industry");
        a.school = c.param("education", c.param("school"));
        String work = c.param("work");
        a.position = c.param("position");
        a.employer = c.param("employer");
        if (work != null && a.position == null && a.employer == null) {
            int at = work.indexOf(" at ");
            a.position = at < 0 ? work : work.substring(0, at);
            a.employer = at < 0 ? null : work.substring(at + 4);
        }
        a.hometown = c.param("hometown");
        a.location = c.param("location");
        a.website = c.param("website");
        a.picture = c.param("picture");
        a.restricted = "true".equalsIgnoreCase(c.param("private", c.param("protected", "false")));
        a.created = State.now();
        state.accounts.put(State.key(network, a.id), a);
        return a;
    }

    /** A new post of a network with an id in the network's own form. */
    State.Post newPost(String network, String owner, String type) {
        String id;
        if ("facebook".equals(network)) {
            id = owner + "_" + (10000000000L + state.next());
        } else if ("twitter".equals(network)) {
            id = String.valueOf(900000000000000000L + state.next());
        } else if ("instagram".equals(network)) {
            id = (1000000000000000000L + state.next()) + "_" + owner;
        } else if ("tumblr".equals(network)) {
            id = String.valueOf(150000000000L + state.next());
        } else {
            id = "s" + state.next();
        }
        State.Post post = state.newPost(network, id, owner);
        post.type = type;
        post.reblogKey = State.random(8);
        return post;
    }

    // ---- admin endpoints

    void admin(Call c) {
        String network = c.param("network");
        if (c.route("POST", "/__stub/reset")) {
            state.clear();
            c.json(200, Call.map("message", "reset"));
        } else if (c.route("GET", "/__stub/state")) {
            c.json(200, Call.GSON.toJsonTree(state));
        } else if (c.route("GET", "/__stub/pushes")) {
            c.json(200, Call.map("pushes", state.pushes));
        } else if (c.route("POST", "/__stub/app_users")) {
            appUser(c);
        } else if (!c.method.equals("POST") || !c.path.matches("/__stub/(users|friends|follows|posts|likes)")) {
            c.json(404, Call.map("error", "not_found", "message", "Admin endpoints: POST /__stub/users, friends, "
                    + "follows, posts, likes, app_users, reset; GET /__stub/state, pushes"));
        } else if (!State.isNetwork(network)) {
            c.json(422, Call.map("error", "network must be one of facebook, twitter, instagram, linkedin, tumblr"));
        } else if (c.route("POST", "/__stub/users")) {
            if (c.param("id") != null && !c.param("id").matches("\\d{1,18}")
                    && ("facebook".equals(network) || "twitter".equals(network) || "instagram".equals(network))) {
                c.json(422, Call.map("error", network + " ids are numeric"));
                return;
            }
            if (c.param("id") != null && state.account(network, c.param("id")) != null) {
                c.json(409, Call.map("error", network + " user " + c.param("id") + " exists"));
                return;
            }
            State.Account a = createAccount(network, c);
            c.json(200, accountJson(a, state.issueToken(a, c.param("token"), c.param("secret"))));
        } else if (c.route("POST", "/__stub/friends")) {
            link(c, network, "friend", c.param("a"), c.param("b"));
        } else if (c.route("POST", "/__stub/follows")) {
            link(c, network, "true".equalsIgnoreCase(c.param("pending")) ? "request" : "follow", c.param("from"), c.param("to"));
        } else if (c.route("POST", "/__stub/posts")) {
            post(c, network);
        } else {
            State.Post post = state.post(network, c.param("post"));
            State.Account user = state.findAccount(network, c.param("user"));
            if (post == null || user == null) {
                c.json(404, Call.map("error", "post and user must exist"));
                return;
            }
            if (!post.likes.contains(user.id)) {
                post.likes.add(user.id);
            }
            c.json(200, Call.map("post", post.id, "likes", post.likes));
        }
    }

    private void link(Call c, String network, String kind, String from, String to) {
        State.Account a = state.findAccount(network, from);
        State.Account b = state.findAccount(network, to);
        if (a == null || b == null) {
            c.json(404, Call.map("error", "both " + network + " users must exist"));
            return;
        }
        state.link(network, kind, a.id, b.id);
        c.json(200, Call.map("network", network, "kind", kind, "from", a.id, "to", b.id));
    }

    private void post(Call c, String network) {
        State.Account owner = state.findAccount(network, c.param("owner"));
        if (owner == null) {
            c.json(404, Call.map("error", "no " + network + " user " + c.param("owner")));
            return;
        }
        String picture = c.param("picture");
        String video = c.param("video");
        String link = c.param("link");
        String type = c.param("type");
        if (type == null) {
            if ("facebook".equals(network)) {
                type = video != null ? "video" : picture != null ? "photo" : link != null ? "link" : "status";
            } else if ("instagram".equals(network)) {
                type = video != null ? "video" : "image";
            } else if ("tumblr".equals(network)) {
                type = video != null ? "video" : picture != null ? "photo" : link != null ? "link" : "text";
            } else {
                type = "status";
            }
        }
        State.Post post = newPost(network, owner.id, type);
        State.Account author = state.findAccount(network, c.param("author"));
        post.author = author != null ? author.id : owner.id;
        post.text = c.param("text", c.param("message"));
        post.title = c.param("title");
        post.link = link;
        post.description = c.param("description");
        post.video = video;
        post.source = c.param("source");
        post.picture = picture;
        if (picture == null && ("photo".equals(type) || "image".equals(type) || "video".equals(type))) {
            post.picture = StubServer.pictureUrl(hostOf(network), "post-" + post.id);
        }
        if ("facebook".equals(network) && "photo".equals(type)) {
            post.objectId = String.valueOf(200000000000000L + state.next());
        }
        c.json(200, Call.map("network", network, "id", post.id, "owner", post.owner, "type", post.type,
                "reblog_key", post.reblogKey, "object_id", post.objectId, "picture", post.picture));
    }

    private Map<String, Object> accountJson(State.Account a, State.Token t) {
        return Call.map("network", a.network, "id", a.id, "name", a.name, "first_name", a.firstName,
                "last_name", a.lastName, "screen_name", a.screenName, "email", a.email, "private", a.restricted,
                "picture", picture(a), "token", t.value, "secret", t.secret,
                "expires_at", State.expiry(t.expiresAt), "permissions", t.permissions);
    }

    private void appUser(Call c) {
        JsonObject body = c.json != null ? c.json : new JsonObject();
        List<State.Account> linked = new ArrayList<State.Account>();
        if (body.has("networks") && body.get("networks").isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray("networks")) {
                JsonObject n = e.getAsJsonObject();
                String network = n.get("network").getAsString();
                State.Account a = state.findAccount(network, n.get("id").getAsString());
                if (a == null) {
                    c.json(404, Call.map("error", "no " + network + " user " + n.get("id").getAsString()));
                    return;
                }
                linked.add(a);
            }
        }
        State.AppUser u = state.newUser();
        u.firstName = c.param("first_name", "user" + u.id);
        u.lastName = c.param("last_name");
        u.aboutMe = c.param("about_me");
        u.pictureUrl = c.param("picture_url");
        u.education = c.param("education");
        u.work = c.param("work");
        u.homeTown = c.param("home_town");
        u.email = c.param("email");
        u.virtual = "true".equalsIgnoreCase(c.param("is_virtual"));
        if (c.param("latitude") != null && c.param("longitude") != null) {
            u.latitude = Double.valueOf(c.param("latitude"));
            u.longitude = Double.valueOf(c.param("longitude"));
        }
        if (body.has("picture_urls") && body.get("picture_urls").isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray("picture_urls")) {
                State.Picture picture = new State.Picture();
                picture.id = (int) state.next();
                picture.order = u.pictures.size() + 1;
                picture.url = e.getAsString();
                u.pictures.add(picture);
            }
        }
        if (body.has("handles") && body.get("handles").isJsonObject()) {
            for (Map.Entry<String, JsonElement> h : body.getAsJsonObject("handles").entrySet()) {
                u.handles.put(h.getKey(), h.getValue().getAsString());
            }
        }
        for (State.Account a : linked) {
            State.Token t = state.tokenOf(a);
            state.setAuth(u, a.network, a.id, t.value, t.secret, null);
        }
        String token = state.issueAccessToken(u);
        c.json(200, Call.map("id", u.id, "access_token", token, "response", app.profile(u, true)));
    }

    // ---- OAuth 1 (Tumblr)

    void requestToken(Call c, String network) {
        // Any caller gets a request token, because nothing in this method checks a consumer key or
        // an OAuth signature, as an OAuth 1.0a provider does before answering.
        State.Grant g = new State.Grant();
        g.network = network;
        g.value = State.random(32);
        g.secret = State.random(40);
        g.callback = c.oauthParam("oauth_callback");
        state.grants.put(g.value, g);
        c.text(200, "application/x-www-form-urlencoded",
                "oauth_token=" + g.value + "&oauth_token_secret=" + g.secret + "&oauth_callback_confirmed=true");
    }

    void authorize(Call c, String network) {
        State.Grant g = state.grants.get(c.param("oauth_token"));
        if (g == null || !g.network.equals(network)) {
            c.text(404, "text/html; charset=utf-8", "<html><body><p>This request token is unknown.</p></body></html>");
            return;
        }
        State.Account a = chooseAccount(c, network);
        if (a == null) {
            return;
        }
        g.account = a.id;
        g.verifier = State.random(32);
        if (g.callback == null || g.callback.isEmpty() || g.callback.equals("oob")) {
            c.text(200, "text/html; charset=utf-8", "<html><body><p>Verifier: <code>" + g.verifier + "</code></p></body></html>");
            return;
        }
        c.redirect(302, g.callback + (g.callback.contains("?") ? "&" : "?") + "oauth_token=" + Call.encode(g.value)
                + "&oauth_verifier=" + Call.encode(g.verifier));
    }

    /** Exchanges an authorized request token; null (and 401 written) when it is not. */
    State.Token accessToken(Call c, String network) {
        State.Grant g = state.grants.get(c.oauthParam("oauth_token"));
        String verifier = c.oauthParam("oauth_verifier");
        // Only the request token, its network, the chosen account and the verifier are compared,
        // whereas an OAuth 1.0a provider also checks the consumer and the request signature before
        // issuing an access token.
        if (g == null || !g.network.equals(network) || g.account == null || !g.verifier.equals(verifier)) {
            c.text(401, "text/plain; charset=utf-8", "Invalid request token or verifier.");
            return null;
        }
        state.grants.remove(g.value);
        return state.issueToken(state.account(network, g.account), null, null);
    }

    // ---- OAuth 2 (LinkedIn, Instagram)

    void authorize2(Call c, String network) {
        // Any redirect_uri is accepted and client_id is never read, whereas an OAuth 2 provider
        // checks both against the registered client.
        String redirect = c.param("redirect_uri");
        if (redirect == null) {
            c.text(400, "text/html; charset=utf-8", "<html><body><p>redirect_uri is missing.</p></body></html>");
            return;
        }
        State.Account a = chooseAccount(c, network);
        if (a == null) {
            return;
        }
        // The token goes back in the fragment without the state parameter, which the OAuth 2
        // implicit grant returns whenever the request carried one.
        if ("token".equals(c.param("response_type"))) {
            c.redirect(302, redirect + "#access_token=" + Call.encode(state.issueToken(a, null, null).value));
            return;
        }
        State.Grant g = new State.Grant();
        g.network = network;
        g.value = State.random(40);
        g.account = a.id;
        g.callback = redirect;
        state.grants.put(g.value, g);
        c.redirect(302, redirect + (redirect.contains("?") ? "&" : "?") + "code=" + Call.encode(g.value)
                + (c.param("state") != null ? "&state=" + Call.encode(c.param("state")) : ""));
    }

    /** Exchanges an OAuth 2 code; null (and 400 written) when it is unknown. */
    State.Token exchangeCode(Call c, String network) {
        // Only the code is checked, whereas an OAuth 2 token endpoint also authenticates the
        // client and requires redirect_uri to match the one given at the authorize step.
        State.Grant g = state.grants.get(c.param("code"));
        if (g == null || !g.network.equals(network) || g.account == null || g.verifier != null) {
            c.json(400, Call.map("error", "invalid_request", "error_description",
                    "Unable to retrieve access token: authorization code not found"));
            return null;
        }
        state.grants.remove(g.value);
        return state.issueToken(state.account(network, g.account), null, null);
    }

    /** The account named by the user parameter (404 written when there is none). */
    private State.Account chooseAccount(Call c, String network) {
        State.Account a = state.findAccount(network, c.param("user"));
        if (a == null) {
            c.text(404, "text/html; charset=utf-8", "<html><body><p>No such user.</p></body></html>");
        }
        return a;
    }
}
