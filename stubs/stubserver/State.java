/*
 * Part of the stub server that replaces the app's REST server and the social networks' APIs:
 * everything it keeps, in memory.
 */
package stubserver;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Part of the stub server that stands in for the app's own REST server and the social networks'
 * APIs (see StubServer). Everything the server knows, in memory: the app's users with their
 * tokens, authentications, pictures, handles, histories, notifications, sharing statuses and
 * push devices; and for each social network its users, tokens, friendships and follows, posts
 * with likes and comments, and the sign-in grants in flight. All access happens under the
 * server's single lock (StubServer synchronizes on this object).
 */
final class State {

    static final String[] NETWORKS = {"facebook", "twitter", "instagram", "linkedin", "tumblr"};

    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastTime;

    // ---- the app's server

    static final class AppUser {
        String id;
        String firstName;
        String lastName;
        String aboutMe;
        String pictureUrl;
        String education;
        String work;
        String homeTown;
        String email;
        boolean virtual;
        List<List<String>> virtualDetails;
        Double latitude;
        Double longitude;
        long created;
        long updated;
        final List<Auth> auths = new ArrayList<Auth>();
        final List<History> histories = new ArrayList<History>();
        final List<Picture> pictures = new ArrayList<Picture>();
        final Map<String, String> handles = new LinkedHashMap<String, String>();
        final List<Map<String, Object>> devices = new ArrayList<Map<String, Object>>();

        String name() {
            return ((firstName != null ? firstName : "") + (lastName != null ? " " + lastName : "")).trim();
        }

        Auth auth(String provider) {
            for (Auth auth : auths) {
                if (auth.provider.equals(provider)) {
                    return auth;
                }
            }
            return null;
        }

        Picture pictureAt(int order) {
            for (Picture picture : pictures) {
                if (picture.order == order) {
                    return picture;
                }
            }
            return null;
        }
    }

    static final class Auth {
        String id;
        String provider;
        String uid;
        String token;
        String secret;
        String expiresAt;
        List<String> granted;
        List<String> declined;
        long created;
        long updated;
    }

    static final class Picture {
        int id;
        int order;
        String url;
        String type;
        transient byte[] data;
    }

    static final class History {
        String provider;
        String uid;
        String status;
        long time;
    }

    static final class Notification {
        String id;
        String owner;
        String type;
        String userId;
        String question;
        String message;
        List<String> asksFor = new ArrayList<String>();
        String accepted;
        boolean isNew;
        long time;
    }

    final Map<String, AppUser> users = new LinkedHashMap<String, AppUser>();
    final Map<String, String> accessTokens = new LinkedHashMap<String, String>();
    final List<Notification> notifications = new ArrayList<Notification>();
    /** "owner|viewer|email" or "owner|viewer|phone" to requested / approved / declined. */
    final Map<String, String> sharing = new LinkedHashMap<String, String>();
    final List<Map<String, Object>> pushes = new ArrayList<Map<String, Object>>();
    final Map<Integer, Picture> pictures = new HashMap<Integer, Picture>();

    // ---- the social networks

    static final class Account {
        String network;
        String id;
        String name;
        String firstName;
        String lastName;
        String screenName;
        String email;
        String about;
        String headline;
        String industry;
        String school;
        String position;
        String employer;
        String hometown;
        String location;
        String website;
        String picture;
        boolean restricted;
        long created;
    }

    static final class Token {
        String network;
        String value;
        String secret;
        String account;
        long expiresAt;
        List<String> permissions = new ArrayList<String>();
    }

    static final class Comment {
        String id;
        String from;
        String text;
        long time;
    }

    static final class Post {
        String network;
        String id;
        String owner;
        String author;
        String type;
        String text;
        String title;
        String link;
        String description;
        String picture;
        String video;
        String source;
        String parent;
        String replyTo;
        String reblogKey;
        String objectId;
        long time;
        final List<String> likes = new ArrayList<String>();
        final List<Comment> comments = new ArrayList<Comment>();
    }

    /** A sign-in in flight: an OAuth 1 request token or an OAuth 2 code. */
    static final class Grant {
        String network;
        String value;
        String secret;
        String callback;
        String account;
        String verifier;
    }

    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final Map<String, Token> tokens = new LinkedHashMap<String, Token>();
    /** "network|kind|from|to": kind friend (both ways), follow, request (pending follow/invite). */
    final Set<String> links = new LinkedHashSet<String>();
    final Map<String, Post> posts = new LinkedHashMap<String, Post>();
    final Map<String, Grant> grants = new LinkedHashMap<String, Grant>();
    /** LinkedIn x-li-auth-token values handed out, to the member they open. */
    final Map<String, String> linkedInKeys = new HashMap<String, String>();
    final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();

    private long sequence = 1000;

    // ---- ids, time, tokens

    synchronized long next() {
        return ++sequence;
    }

    String nextId() {
        return String.valueOf(next());
    }

    /** Wall-clock milliseconds, strictly increasing, so that "since" comparisons are exact. */
    static synchronized long now() {
        long t = new Date().getTime();
        lastTime = Math.max(lastTime + 1, t);
        return lastTime;
    }

    static String random(int length) {
        String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    static String format(long time, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /** ISO time as the app's server writes it. */
    static String iso(long time) {
        return format(time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    /** Token expiry as the app reads it ("yyyy-MM-dd'T'HH:mm:ssZ"). */
    static String expiry(long time) {
        return time <= 0 ? null : format(time, "yyyy-MM-dd'T'HH:mm:ssZ");
    }

    /** Parses the dates clients send; unreadable text counts as the beginning of time. */
    static long parseTime(String text) {
        if (text == null || text.trim().isEmpty()) {
            return 0;
        }
        String t = text.trim();
        if (t.matches("\\d{9,}")) {
            long n = Long.parseLong(t);
            return n < 100000000000L ? n * 1000 : n;
        }
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss Z", "yyyy-MM-dd HH:mm:ss",
                "EEE MMM dd HH:mm:ss zzz yyyy", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                format.setLenient(false);
                return format.parse(t).getTime();
            } catch (java.text.ParseException e) {
                // try the next pattern
            } catch (IllegalArgumentException e) {
                // try the next pattern
            }
        }
        return 0;
    }

    // ---- the app's users

    AppUser user(String id) {
        return id == null ? null : users.get(id);
    }

    AppUser userByToken(String token) {
        return token == null ? null : user(accessTokens.get(token));
    }

    AppUser newUser() {
        AppUser user = new AppUser();
        user.id = nextId();
        user.created = now();
        user.updated = user.created;
        users.put(user.id, user);
        return user;
    }

    String issueAccessToken(AppUser user) {
        String token = random(64).toLowerCase(Locale.US);
        accessTokens.put(token, user.id);
        return token;
    }

    /** The app user whose authentication for this provider has this uid. */
    AppUser userBySocial(String provider, String uid) {
        for (AppUser user : users.values()) {
            Auth auth = user.auth(provider);
            if (auth != null && auth.uid != null && auth.uid.equals(uid)) {
                return user;
            }
        }
        return null;
    }

    Auth setAuth(AppUser user, String provider, String uid, String token, String secret, String expiresAt) {
        for (AppUser other : users.values()) {
            Auth auth = other.auth(provider);
            if (other != user && auth != null && uid.equals(auth.uid)) {
                other.auths.remove(auth);
                other.updated = now();
            }
        }
        Auth auth = user.auth(provider);
        if (auth == null) {
            auth = new Auth();
            auth.id = nextId();
            auth.provider = provider;
            auth.created = now();
            user.auths.add(auth);
        }
        auth.uid = uid;
        auth.token = token;
        auth.secret = secret;
        auth.expiresAt = expiresAt;
        Token known = token(provider, token);
        if (known != null && "facebook".equals(provider)) {
            auth.granted = new ArrayList<String>(known.permissions);
            auth.declined = new ArrayList<String>();
        }
        if (auth.expiresAt == null && known != null) {
            auth.expiresAt = expiry(known.expiresAt);
        }
        auth.updated = now();
        user.updated = auth.updated;
        return auth;
    }

    void notifyUser(String userId, Notification notification, String text) {
        notification.time = now();
        notifications.add(notification);
        AppUser user = user(userId);
        if (user == null) {
            return;
        }
        for (Map<String, Object> device : user.devices) {
            Map<String, Object> push = new LinkedHashMap<String, Object>();
            push.put("user_id", userId);
            push.put("device_type", device.get("device_type"));
            push.put("token", device.get("token"));
            push.put("notification_id", notification.id);
            push.put("message", text);
            push.put("time", iso(notification.time));
            pushes.add(push);
        }
    }

    // ---- the networks' users and tokens

    static String key(String network, String id) {
        return network + "|" + id;
    }

    static boolean isNetwork(String network) {
        return network != null && Arrays.asList(NETWORKS).contains(network);
    }

    Account account(String network, String id) {
        return id == null ? null : accounts.get(key(network, id));
    }

    /** By id, or by screen name (Twitter, Instagram) or blog name (Tumblr), ignoring case. */
    Account findAccount(String network, String idOrName) {
        Account account = account(network, idOrName);
        if (account != null || idOrName == null) {
            return account;
        }
        for (Account a : accounts.values()) {
            if (a.network.equals(network) && a.screenName != null && a.screenName.equalsIgnoreCase(idOrName)) {
                return a;
            }
        }
        return null;
    }

    Token token(String network, String value) {
        return value == null ? null : tokens.get(key(network, value));
    }

    /** The account a token opens, or null when the token is unknown or expired. */
    Account accountByToken(String network, String value) {
        Token token = token(network, value);
        if (token == null || (token.expiresAt > 0 && token.expiresAt < now())) {
            return null;
        }
        return account(network, token.account);
    }

    Token issueToken(Account account, String value, String secret) {
        Token token = new Token();
        token.network = account.network;
        token.account = account.id;
        if ("facebook".equals(account.network)) {
            token.value = value != null ? value : "EAA" + random(60);
            token.expiresAt = now() + 60L * 24 * 3600 * 1000;
            // Every Facebook token issued here carries this fixed set of permissions, whatever the
            // sign-in asked for or the user accepted. Facebook grants only the permissions that
            // were requested and approved, so setAuth also records this full list as granted, with
            // none declined.
            token.permissions.addAll(Arrays.asList("public_profile", "email", "user_friends", "user_posts",
                    "user_photos", "user_education_history", "user_hometown", "user_work_history", "publish_actions"));
        } else if ("twitter".equals(account.network)) {
            token.value = value != null ? value : account.id + "-" + random(40);
            token.secret = secret != null ? secret : random(45);
        } else if ("instagram".equals(account.network)) {
            token.value = value != null ? value : account.id + "." + random(7) + "." + random(32).toLowerCase(Locale.US);
        } else if ("linkedin".equals(account.network)) {
            token.value = value != null ? value : "AQ" + random(150);
            token.expiresAt = now() + 60L * 24 * 3600 * 1000;
        } else {
            token.value = value != null ? value : random(50);
            token.secret = secret != null ? secret : random(50);
        }
        tokens.put(key(account.network, token.value), token);
        return token;
    }

    /** The newest token of an account, issuing one when it has none. */
    Token tokenOf(Account account) {
        Token found = null;
        for (Token token : tokens.values()) {
            if (token.network.equals(account.network) && token.account.equals(account.id)) {
                found = token;
            }
        }
        return found != null ? found : issueToken(account, null, null);
    }

    // ---- friendships and follows

    boolean linked(String network, String kind, String from, String to) {
        return links.contains(network + "|" + kind + "|" + from + "|" + to);
    }

    void link(String network, String kind, String from, String to) {
        links.add(network + "|" + kind + "|" + from + "|" + to);
        if (kind.equals("friend")) {
            links.add(network + "|" + kind + "|" + to + "|" + from);
            unlink(network, "request", from, to);
            unlink(network, "request", to, from);
        } else if (kind.equals("follow")) {
            unlink(network, "request", from, to);
        }
    }

    void unlink(String network, String kind, String from, String to) {
        links.remove(network + "|" + kind + "|" + from + "|" + to);
        if (kind.equals("friend")) {
            links.remove(network + "|" + kind + "|" + to + "|" + from);
        }
    }

    /** Ids linked from this one (outgoing) or to it (incoming), in the order the links were made. */
    List<String> linkedIds(String network, String kind, String id, boolean outgoing) {
        List<String> result = new ArrayList<String>();
        String prefix = network + "|" + kind + "|";
        for (String link : links) {
            if (link.startsWith(prefix)) {
                String[] parts = link.split("\\|", 4);
                if (outgoing && parts[2].equals(id)) {
                    result.add(parts[3]);
                } else if (!outgoing && parts[3].equals(id)) {
                    result.add(parts[2]);
                }
            }
        }
        return result;
    }

    List<Account> linkedAccounts(String network, String kind, String id, boolean outgoing) {
        List<Account> result = new ArrayList<Account>();
        for (String other : linkedIds(network, kind, id, outgoing)) {
            Account account = account(network, other);
            if (account != null) {
                result.add(account);
            }
        }
        return result;
    }

    // ---- posts

    Post post(String network, String id) {
        return id == null ? null : posts.get(key(network, id));
    }

    Post newPost(String network, String id, String owner) {
        Post post = new Post();
        post.network = network;
        post.id = id;
        post.owner = owner;
        post.author = owner;
        post.time = now();
        posts.put(key(network, id), post);
        return post;
    }

    /** Posts of one owner, newest first. */
    List<Post> postsOf(String network, String owner) {
        List<Post> result = new ArrayList<Post>();
        for (Post post : posts.values()) {
            if (post.network.equals(network) && post.owner.equals(owner)) {
                result.add(0, post);
            }
        }
        return result;
    }

    Comment comment(Post post, String from, String text) {
        Comment comment = new Comment();
        comment.id = post.id + "_" + next();
        comment.from = from;
        comment.text = text;
        comment.time = now();
        post.comments.add(comment);
        return comment;
    }

    void clear() {
        users.clear();
        accessTokens.clear();
        notifications.clear();
        sharing.clear();
        pushes.clear();
        pictures.clear();
        accounts.clear();
        tokens.clear();
        links.clear();
        posts.clear();
        grants.clear();
        linkedInKeys.clear();
        messages.clear();
    }
}
