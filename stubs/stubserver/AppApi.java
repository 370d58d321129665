/*
 * Part of the stub server: replacement for the app's own REST server (its hosts in stubs/hosts).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stub server (see StubServer): the stand-in for the app's own REST server, on the
 * app's hosts. The app's access token names the user (query or form parameter "access_token",
 * the same key in a JSON body, or "Authorization: Bearer"); a bad one gets 401 with an OAuth
 * error body. Answers come from the users, tokens, pictures, handles, histories, notifications
 * and devices kept in State.
 */
final class AppApi {

    /** GET /1/near_by and POST /1/nearby_users_sync list users within this distance. */
    static final double NEARBY_RADIUS_KM = 100;

    private final State state;

    AppApi(State state) {
        this.state = state;
    }

    void handle(Call c) {
        if (c.route("POST", "/oauth/token")) {
            token(c);
        } else if (c.route("GET", "/1/pictures/*")) {
            servePicture(c);
        } else if (c.route("POST", "/1/register_social")) {
            registerSocial(c);
        } else if (c.route("GET", "/1/me")) {
            State.AppUser me = me(c);
            if (me != null) {
                c.json(200, Call.map("response", profile(me, true)));
            }
        } else if (c.route("PUT", "/1/me")) {
            updateProfile(c);
        } else if (c.route("POST", "/1/me/logout")) {
            logout(c);
        } else if (c.route("PUT", "/1/me/location")) {
            location(c);
        } else if (c.route("GET", "/1/users/*")) {
            user(c);
        } else if (c.route("GET", "/1/near_by")) {
            nearBy(c);
        } else if (c.route("POST", "/1/nearby_users_sync")) {
            nearbySync(c);
        } else if (c.route("POST", "/1/check_invites")) {
            checkInvites(c);
        } else if (c.route("POST", "/1/me/history")) {
            history(c);
        } else if (c.route("POST", "/1/photo")) {
            uploadPhoto(c);
        } else if (c.route("GET", "/1/remove_picture_by_order")) {
            removePhoto(c);
        } else if (c.route("GET", "/2/me/handles")) {
            State.AppUser me = me(c);
            if (me != null) {
                c.json(200, handles(me, me, null));
            }
        } else if (c.route("POST", "/2/handles/for_user")) {
            saveHandles(c);
        } else if (c.route("GET", "/2/handles/for_user/*")) {
            userHandles(c);
        } else if (c.route("GET", "/2/notifications")) {
            notifications(c);
        } else if (c.route("GET", "/2/notifications/new/count")) {
            newCount(c);
        } else if (c.route("POST", "/2/notifications")) {
            ask(c);
        } else if (c.route("PUT", "/2/notifications")) {
            answer(c);
        } else if (c.route("POST", "/2/push_devices")) {
            pushDevice(c);
        } else {
            c.json(404, Call.map("error", "not_found", "error_description", "No route " + c.method + " " + c.path));
        }
    }

    // ---- access

    private static String accessToken(Call c) {
        String token = c.param("access_token");
        return token != null && !token.isEmpty() ? token : c.bearer();
    }

    /** The user the call's access token names; otherwise answers 401 and returns null. */
    private State.AppUser me(Call c) {
        State.AppUser me = state.userByToken(accessToken(c));
        if (me == null) {
            unauthorized(c);
        }
        return me;
    }

    private static void unauthorized(Call c) {
        c.outHeaders.put("WWW-Authenticate",
                "Bearer realm=\"Doorkeeper\", error=\"invalid_token\", error_description=\"The access token is invalid\"");
        c.json(401, Call.map("error", "invalid_token", "error_description", "The access token is invalid"));
    }

    private static void invalid(Call c, String message) {
        c.json(422, Call.map("error", "invalid_request", "error_description", message, "message", message));
    }

    private static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return null;
        }
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    // ---- sign-in

    private void token(Call c) {
        JsonObject social = c.object("social");
        String provider = str(social, "provider");
        String uid = str(social, "uid");
        String socialToken = str(social, "auth_token");
        State.AppUser user = empty(provider) || empty(uid) ? null : state.userBySocial(provider, uid);
        State.Auth auth = user == null ? null : user.auth(provider);
        if (auth == null || empty(auth.token) || !auth.token.equals(socialToken)) {
            c.json(401, Call.map("error", "invalid_grant", "error_description",
                    "The provided authorization grant is invalid, expired, revoked, does not match the redirection URI used in the authorization request, or was issued to another client."));
            return;
        }
        String token = state.issueAccessToken(user);
        c.json(200, Call.map("access_token", token, "token_type", "bearer", "scope", "",
                "created_at", State.now() / 1000));
    }

    private void registerSocial(Call c) {
        JsonObject social = c.object("social");
        JsonObject userJson = c.object("user");
        String provider = str(social, "provider");
        String uid = str(social, "uid");
        String socialToken = str(social, "auth_token");
        if (!State.isNetwork(provider) || empty(uid) || empty(socialToken)) {
            invalid(c, "social needs a known provider, a uid and an auth_token");
            return;
        }
        State.Account account = state.accountByToken(provider, socialToken);
        if (account == null || !account.id.equals(uid)) {
            c.json(401, Call.map("error", "invalid_social_token", "error_description",
                    "The " + provider + " token is not valid for uid " + uid));
            return;
        }
        String accessToken = accessToken(c);
        State.AppUser me = null;
        if (!empty(accessToken)) {
            me = me(c);
            if (me == null) {
                return;
            }
        }
        if (me == null) {
            me = state.userBySocial(provider, uid);
        }
        if (me == null) {
            me = state.newUser();
            String first = str(userJson, "first_name");
            me.firstName = empty(first) ? "user" + me.id : first;
            me.lastName = str(userJson, "last_name");
            me.virtual = userJson != null && userJson.has("is_virtual") && userJson.get("is_virtual").getAsBoolean();
        }
        if (empty(me.email)) {
            me.email = str(userJson, "email");
        }
        if (userJson != null && userJson.has("latitude") && userJson.has("longitude")) {
            double lat = userJson.get("latitude").getAsDouble();
            double lon = userJson.get("longitude").getAsDouble();
            if (lat != 0 || lon != 0) {
                me.latitude = lat;
                me.longitude = lon;
            }
        }
        state.setAuth(me, provider, uid, socialToken, str(social, "auth_secret"), str(social, "auth_token_expires_at"));
        c.json(200, Call.map("response", profile(me, true)));
    }

    private void logout(Call c) {
        State.AppUser me = me(c);
        if (me == null) {
            return;
        }
        String provider = c.param("provider");
        State.Auth auth = provider == null ? null : me.auth(provider);
        if (auth == null) {
            c.json(404, Call.map("error", "not_connected", "error_description", "No " + provider + " authentication"));
            return;
        }
        auth.token = "";
        auth.secret = "";
        auth.updated = State.now();
        me.updated = auth.updated;
        c.json(200, Call.map("response", profile(me, true)));
    }

    // ---- profiles

    private void updateProfile(Call c) {
        State.AppUser me = me(c);
        if (me == null) {
            return;
        }
        JsonObject u = c.object("user");
        if (u == null) {
            invalid(c, "user is missing");
            return;
        }
        if (u.has("first_name")) {
            me.firstName = str(u, "first_name");
        }
        if (u.has("last_name")) {
            me.lastName = str(u, "last_name");
        }
        if (u.has("about_me")) {
            me.aboutMe = str(u, "about_me");
        }
        if (u.has("picture_url")) {
            me.pictureUrl = str(u, "picture_url");
        }
        if (u.has("education")) {
            me.education = str(u, "education");
        }
        if (u.has("work")) {
            me.work = str(u, "work");
        }
        if (u.has("home_town")) {
            me.homeTown = str(u, "home_town");
        }
        if (u.has("email")) {
            me.email = str(u, "email");
        }
        if (u.has("is_virtual") && !u.get("is_virtual").isJsonNull()) {
            me.virtual = u.get("is_virtual").getAsBoolean();
        }
        if (u.has("virtual_details") && u.get("virtual_details").isJsonArray()) {
            List<List<String>> details = new ArrayList<List<String>>();
            for (JsonElement row : u.getAsJsonArray("virtual_details")) {
                List<String> strings = new ArrayList<String>();
                if (row.isJsonArray()) {
                    for (JsonElement s : row.getAsJsonArray()) {
                        strings.add(s.isJsonNull() ? null : s.getAsString());
                    }
                }
                details.add(strings);
            }
            me.virtualDetails = details;
        }
        if (u.has("location") && u.get("location").isJsonArray() && u.getAsJsonArray("location").size() == 2) {
            me.longitude = u.getAsJsonArray("location").get(0).getAsDouble();
            me.latitude = u.getAsJsonArray("location").get(1).getAsDouble();
        }
        if (u.has("picture_urls") && u.get("picture_urls").isJsonArray()) {
            List<State.Picture> pictures = new ArrayList<State.Picture>();
            for (JsonElement e : u.getAsJsonArray("picture_urls")) {
                if (!e.isJsonObject()) {
                    continue;
                }
                String url = str(e.getAsJsonObject(), "picture_url");
                String order = str(e.getAsJsonObject(), "order_id");
                if (empty(url)) {
                    continue;
                }
                State.Picture picture = null;
                for (State.Picture old : me.pictures) {
                    if (url.equals(old.url)) {
                        picture = old;
                    }
                }
                if (picture == null) {
                    picture = new State.Picture();
                    picture.id = (int) state.next();
                    picture.url = url;
                }
                picture.order = empty(order) ? pictures.size() : (int) Double.parseDouble(order);
                pictures.add(picture);
            }
            me.pictures.clear();
            me.pictures.addAll(pictures);
        }
        me.updated = State.now();
        c.json(200, Call.map("response", profile(me, true)));
    }

    private void location(Call c) {
        State.AppUser me = me(c);
        if (me == null) {
            return;
        }
        JsonArray location = c.json != null && c.json.has("location") && c.json.get("location").isJsonArray()
                ? c.json.getAsJsonArray("location") : null;
        if (location == null || location.size() != 2) {
            invalid(c, "location must be [latitude, longitude]");
            return;
        }
        me.latitude = location.get(0).getAsDouble();
        me.longitude = location.get(1).getAsDouble();
        me.updated = State.now();
        c.json(200, Call.map("response", profile(me, true)));
    }

    private void user(Call c) {
        if (me(c) == null) {
            return;
        }
        State.AppUser user = state.user(c.arg(0));
        if (user == null) {
            c.json(404, Call.map("error", "not_found", "error_description", "No user " + c.arg(0)));
            return;
        }
        c.json(200, Call.map("response", profile(user, false)));
    }

    /** The profile as GET /1/me returns it; histories only for the user's own. */
    Map<String, Object> profile(State.AppUser u, boolean own) {
        List<Object> auths = new ArrayList<Object>();
        for (State.Auth a : u.auths) {
            auths.add(Call.map("id", a.id, "provider", a.provider, "uid", a.uid, "auth_token", a.token,
                    "auth_secret", a.secret, "auth_token_expires_at", a.expiresAt,
                    "auth_granted_permissions", a.granted, "auth_declined_permissions", a.declined,
                    "created_at", State.iso(a.created), "updated_at", State.iso(a.updated)));
        }
        Map<String, Object> m = Call.map("id", u.id, "first_name", u.firstName, "last_name", u.lastName,
                "about_me", u.aboutMe, "picture_url", u.pictureUrl, "education", u.education, "work", u.work,
                "home_town", u.homeTown, "email", u.email, "picture_urls", pictures(u),
                "virtual_details", u.virtualDetails,
                "location", u.latitude == null ? null : new double[]{u.longitude, u.latitude},
                "authentications", auths, "is_virtual", u.virtual,
                "created_at", State.iso(u.created), "updated_at", State.iso(u.updated));
        if (own) {
            List<Object> histories = new ArrayList<Object>();
            for (State.History h : u.histories) {
                histories.add(history(h));
            }
            m.put("histories", histories);
        }
        return m;
    }

    private static List<Object> pictures(State.AppUser u) {
        List<State.Picture> sorted = new ArrayList<State.Picture>(u.pictures);
        Collections.sort(sorted, new Comparator<State.Picture>() {
            @Override
            public int compare(State.Picture a, State.Picture b) {
                return a.order - b.order;
            }
        });
        List<Object> result = new ArrayList<Object>();
        for (State.Picture p : sorted) {
            result.add(Call.map("picture_id", p.id, "order_id", p.order, "picture_url", p.url));
        }
        return result;
    }

    private Map<String, Object> history(State.History h) {
        State.AppUser account = state.userBySocial(h.provider, h.uid);
        return Call.map("uid", h.uid, "provider", h.provider, "status", h.status,
                "account_id", account == null ? null : account.id,
                "account", account == null ? null : profile(account, false),
                "picture_urls", account == null ? null : pictures(account),
                "created_at", State.iso(h.time));
    }

    // ---- nearby

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Other users with a location within the radius, nearest first, changed after since. */
    private List<Object> nearby(State.AppUser me, final double lat, final double lon, long since) {
        List<State.AppUser> found = new ArrayList<State.AppUser>();
        for (State.AppUser u : state.users.values()) {
            if (u != me && u.latitude != null && u.updated > since
                    && distanceKm(lat, lon, u.latitude, u.longitude) <= NEARBY_RADIUS_KM) {
                found.add(u);
            }
        }
        Collections.sort(found, new Comparator<State.AppUser>() {
            @Override
            public int compare(State.AppUser a, State.AppUser b) {
                return Double.compare(distanceKm(lat, lon, a.latitude, a.longitude),
                        distanceKm(lat, lon, b.latitude, b.longitude));
            }
        });
        List<Object> result = new ArrayList<Object>();
        for (State.AppUser u : found) {
            // Nearby entries carry the email: the app lists only those that have one.
            Map<String, Object> profile = profile(u, false);
            profile.put("email", u.email);
            result.add(profile);
        }
        return result;
    }

    private void nearBy(Call c) {
        State.AppUser me = me(c);
        if (me == null) {
            return;
        }
        try {
            double lat = c.param("lat") != null ? Double.parseDouble(c.param("lat")) : me.latitude;
            double lon = c.param("lon") != null ? Double.parseDouble(c.param("lon")) : me.longitude;
            c.json(200, Call.map("response", nearby(me, lat, lon, 0)));
        } catch (RuntimeException e) {
            invalid(c, "lat and lon are needed");
        }
    }

    private void nearbySync(Call c) {
        State.AppUser me = me(c);
        if (me == null) {
            return;
        }
        JsonObject location = c.object("location");
        if (location == null || !location.has("latitude") || !location.has("longitude")) {
            invalid(c, "location needs latitude and longitude");
            return;
        }
        me.latitude = location.get("latitude").getAsDouble();
        me.longitude = location.get("longitude").getAsDouble();
        me.updated = State.now();
        List<Object> users = nearby(me, me.latitude, me.longitude, State.parseTime(c.param("last_update_at")));
        c.json(200, Call.map("response", Call.map("update_needed", !users.isEmpty(), "new_users", users)));
    }

    private void checkInvites(Call c) {
        State.AppUser me = me(c);
        if (me == null) {
            return;
        }
        Set<String> uids = new HashSet<String>();
        if (c.json != null && c.json.has("uids") && c.json.get("uids").isJsonArray()) {
            for (JsonElement e : c.json.getAsJsonArray("uids")) {
                String uid = e.isJsonObject() ? str(e.getAsJsonObject(), "uid") : e.getAsString();
                if (uid != null) {
                    uids.add(uid);
                }
            }
        }
        List<Object> found = new ArrayList<Object>();
        for (State.AppUser u : state.users.values()) {
            State.Auth auth = u.auth("facebook");
            if (u != me && auth != null && uids.contains(auth.uid)) {
                found.add(profile(u, false));
            }
        }
        c.json(200, Call.map("response", found));
    }

    private void history(Call c) {
        State.AppUser me = me(c);
        if (me == null) {
            return;
        }
        JsonObject social = c.object("social");
        String provider = str(social, "provider");
        String uid = str(social, "uid");
        String status = str(social, "status");
        if (!State.isNetwork(provider) || empty(uid) || empty(status)) {
            invalid(c, "social needs provider, uid and status");
            return;
        }
        State.History history = null;
        for (State.History h : me.histories) {
            if (h.provider.equals(provider) && h.uid.equals(uid)) {
                history = h;
            }
        }
        if (history == null) {
            history = new State.History();
            history.provider = provider;
            history.uid = uid;
            me.histories.add(history);
        }
        history.status = status;
        history.time = State.now();
        c.json(200, Call.map("response", history(history)));
    }

    // ---- photos

    private void uploadPhoto(Call c) {
        State.AppUser me = me(c);
        if (me == null) {
            return;
        }
        Call.Part image = c.files.get("image");
        int order = c.intParam("order_id", -1);
        if (image == null || image.data.length == 0 || order < 0) {
            invalid(c, "image and order_id are needed");
            return;
        }
        State.Picture old = me.pictureAt(order);
        if (old != null) {
            me.pictures.remove(old);
            state.pictures.remove(old.id);
        }
        State.Picture picture = new State.Picture();
        picture.id = (int) state.next();
        picture.order = order;
        picture.data = image.data;
        picture.type = image.contentType != null && image.contentType.startsWith("image/") ? image.contentType : "image/jpeg";
        picture.url = "https://" + c.host + "/1/pictures/" + picture.id;
        me.pictures.add(picture);
        state.pictures.put(picture.id, picture);
        me.updated = State.now();
        c.json(200, Call.map("message", "Photo uploaded", "picture_id", picture.id, "order_id", order,
                "picture_url", picture.url));
    }

    private void removePhoto(Call c) {
        State.AppUser me = me(c);
        if (me == null) {
            return;
        }
        int order = c.intParam("order_id", -1);
        State.Picture picture = me.pictureAt(order);
        if (picture == null) {
            c.json(404, Call.map("error", "not_found", "message", "No picture with order_id " + order));
            return;
        }
        me.pictures.remove(picture);
        state.pictures.remove(picture.id);
        me.updated = State.now();
        c.json(200, Call.map("message", "Picture removed", "order_id", order));
    }

    private void servePicture(Call c) {
        State.Picture picture = null;
        try {
            picture = state.pictures.get(Integer.valueOf(c.arg(0)));
        } catch (NumberFormatException e) {
            picture = null;
        }
        if (picture == null || picture.data == null) {
            c.json(404, Call.map("error", "not_found", "message", "No picture " + c.arg(0)));
            return;
        }
        c.bytes(200, picture.type, picture.data);
    }

    // ---- handles

    private boolean approved(State.AppUser owner, State.AppUser viewer, String kind) {
        return "approved".equals(state.sharing.get(owner.id + "|" + viewer.id + "|" + kind));
    }

    /**
     * Handles of owner for viewer. The list holds every handle: the app offers to ask for an email
     * or phone handle that it finds there, and shows it only once the sharing status says approved.
     * email_phone_handles carries the values only once owner shared them.
     */
    private Map<String, Object> handles(State.AppUser owner, State.AppUser viewer, String message) {
        boolean self = owner == viewer;
        boolean email = self || approved(owner, viewer, "email");
        boolean phone = self || approved(owner, viewer, "phone");
        List<Object> handles = new ArrayList<Object>();
        for (Map.Entry<String, String> h : owner.handles.entrySet()) {
            handles.add(Call.map("social_network_name", h.getKey(), "username", h.getValue()));
        }
        String emailValue = owner.handles.containsKey("email_handle") ? owner.handles.get("email_handle") : owner.email;
        Map<String, Object> sharing = Call.map(
                "email_sharing_status", self ? null : state.sharing.get(owner.id + "|" + viewer.id + "|email"),
                "phone_sharing_status", self ? null : state.sharing.get(owner.id + "|" + viewer.id + "|phone"),
                "email", email ? emailValue : null,
                "phone", phone ? owner.handles.get("phone_handle") : null);
        return Call.map("handles", handles, "email_phone_handles", sharing, "message", message);
    }

    private void saveHandles(Call c) {
        State.AppUser me = me(c);
        if (me == null) {
            return;
        }
        if (c.json == null || !c.json.has("handles") || !c.json.get("handles").isJsonArray()) {
            invalid(c, "handles are missing");
            return;
        }
        for (JsonElement e : c.json.getAsJsonArray("handles")) {
            if (!e.isJsonObject()) {
                continue;
            }
            String name = str(e.getAsJsonObject(), "social_network_name");
            String value = str(e.getAsJsonObject(), "username");
            if (empty(name)) {
                continue;
            }
            if (empty(value)) {
                me.handles.remove(name);
            } else {
                me.handles.put(name, value);
            }
        }
        me.updated = State.now();
        c.json(200, handles(me, me, "Handles saved"));
    }

    private void userHandles(Call c) {
        State.AppUser me = me(c);
        if (me == null) {
            return;
        }
        State.AppUser owner = state.user(c.arg(0));
        if (owner == null) {
            c.json(404, Call.map("error", "not_found", "message", "No user " + c.arg(0)));
            return;
        }
        c.json(200, handles(owner, me, null));
    }

    // ---- notifications

    private Map<String, Object> notification(State.Notification n) {
        State.AppUser other = state.user(n.userId);
        return Call.map("notification_id", n.id, "notification_type", n.type, "question", n.question,
                "message", n.message, "asks_for", n.asksFor, "is_accepted", n.accepted, "is_new", n.isNew,
                "user_id", n.userId, "user_name", other == null ? null : other.name(),
                "user_avatar_url", other == null ? null : other.pictureUrl, "created_at", State.iso(n.time));
    }

    private List<State.Notification> notificationsOf(State.AppUser me) {
        List<State.Notification> result = new ArrayList<State.Notification>();
        for (State.Notification n : state.notifications) {
            if (n.owner.equals(me.id)) {
                result.add(0, n);
            }
        }
        return result;
    }

    private void notifications(Call c) {
        State.AppUser me = me(c);
        if (me == null) {
            return;
        }
        List<Object> list = new ArrayList<Object>();
        for (State.Notification n : notificationsOf(me)) {
            list.add(notification(n));
            n.isNew = false;
        }
        c.json(200, Call.map("notifications", list));
    }

    private void newCount(Call c) {
        State.AppUser me = me(c);
        if (me == null) {
            return;
        }
        int count = 0;
        for (State.Notification n : notificationsOf(me)) {
            if (n.isNew) {
                count++;
            }
        }
        c.json(200, Call.map("count", count));
    }

    private static String what(List<String> kinds) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < kinds.size(); i++) {
            sb.append(i == 0 ? "" : " and ").append(kinds.get(i));
        }
        return sb.toString();
    }

    private void ask(Call c) {
        State.AppUser me = me(c);
        if (me == null) {
            return;
        }
        JsonObject request = c.object("request");
        State.AppUser target = state.user(str(request, "user_id"));
        if (target == null || target == me) {
            c.json(404, Call.map("error", "not_found", "message", "No such user to ask"));
            return;
        }
        List<String> kinds = new ArrayList<String>();
        if (request.has("asks_for") && request.get("asks_for").isJsonArray()) {
            for (JsonElement e : request.getAsJsonArray("asks_for")) {
                String kind = e.isJsonNull() ? null : e.getAsString();
                if (("email".equals(kind) || "phone".equals(kind)) && !kinds.contains(kind)) {
                    kinds.add(kind);
                }
            }
        }
        if (kinds.isEmpty()) {
            invalid(c, "asks_for must name email or phone");
            return;
        }
        String message = str(request, "message");
        if (empty(message)) {
            message = me.name() + " asks for your " + what(kinds);
        }
        State.Notification incoming = new State.Notification();
        incoming.id = state.nextId();
        incoming.owner = target.id;
        incoming.type = "request";
        incoming.userId = me.id;
        incoming.question = str(request, "question");
        incoming.message = message;
        incoming.asksFor.addAll(kinds);
        incoming.isNew = true;
        State.Notification sent = new State.Notification();
        sent.id = state.nextId();
        sent.owner = me.id;
        sent.type = "sent_request";
        sent.userId = target.id;
        sent.question = incoming.question;
        sent.message = "You asked " + target.name() + " for " + what(kinds);
        sent.asksFor.addAll(kinds);
        for (String kind : kinds) {
            String key = target.id + "|" + me.id + "|" + kind;
            if (!"approved".equals(state.sharing.get(key))) {
                state.sharing.put(key, "requested");
            }
        }
        state.notifyUser(target.id, incoming, message);
        state.notifyUser(me.id, sent, sent.message);
        c.json(200, Call.map("message", "Your request was sent to " + target.name()));
    }

    private void answer(Call c) {
        State.AppUser me = me(c);
        if (me == null) {
            return;
        }
        JsonObject body = c.object("notification");
        String id = str(body, "notification_id");
        State.Notification request = null;
        for (State.Notification n : state.notifications) {
            if (n.id.equals(id) && n.owner.equals(me.id)) {
                request = n;
            }
        }
        if (request == null) {
            c.json(404, Call.map("error", "not_found", "message", "No notification " + id));
            return;
        }
        if (!request.type.equals("request")) {
            c.json(409, Call.map("error", "already_answered", "message", "This request was answered already"));
            return;
        }
        boolean accepted = "true".equalsIgnoreCase(str(body, "is_accepted"));
        State.AppUser requester = state.user(request.userId);
        for (String kind : request.asksFor) {
            state.sharing.put(me.id + "|" + request.userId + "|" + kind, accepted ? "approved" : "declined");
        }
        String requesterName = requester == null ? "the user" : requester.name();
        String mine = accepted ? "You shared your " + what(request.asksFor) + " with " + requesterName
                : "You declined " + requesterName + "'s request";
        String theirs = accepted ? me.name() + " shared " + what(request.asksFor) + " with you"
                : me.name() + " declined your request for " + what(request.asksFor);
        request.type = "report";
        request.accepted = String.valueOf(accepted);
        request.message = mine;
        request.isNew = false;
        State.Notification response = new State.Notification();
        response.id = state.nextId();
        response.owner = request.userId;
        response.type = "response";
        response.userId = me.id;
        response.question = request.question;
        response.message = theirs;
        response.asksFor.addAll(request.asksFor);
        response.accepted = request.accepted;
        response.isNew = true;
        state.notifyUser(request.userId, response, theirs);
        c.json(200, Call.map("message", mine));
    }

    private void pushDevice(Call c) {
        State.AppUser me = me(c);
        if (me == null) {
            return;
        }
        JsonObject device = c.object("push_device");
        String token = str(device, "token");
        String owner = str(device, "owner_id");
        if (empty(token)) {
            invalid(c, "push_device needs a token");
            return;
        }
        if (!empty(owner) && !owner.equals(me.id)) {
            c.json(403, Call.map("error", "forbidden", "message", "owner_id is not the signed-in user"));
            return;
        }
        for (State.AppUser u : state.users.values()) {
            for (Iterator<Map<String, Object>> it = u.devices.iterator(); it.hasNext(); ) {
                if (token.equals(it.next().get("token"))) {
                    it.remove();
                }
            }
        }
        me.devices.add(Call.map("device_type", str(device, "device_type"), "token", token,
                "created_at", State.iso(State.now())));
        c.json(200, Call.map("message", "Device registered"));
    }
}
