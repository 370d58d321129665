/*
 * Part of the stub server: replacement for the LinkedIn API v1 (api.linkedin.com,
 * www.linkedin.com).
 */
package stubserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stub server (see StubServer): the stand-in for the LinkedIn API v1 on
 * api.linkedin.com and its OAuth 2 sign-in on www.linkedin.com (uas/oauth2/authorization and
 * uas/oauth2/accessToken). It answers /v1/people/~ and /v1/people/id={id} with a field selector
 * ":(first-name,last-name,...)" in JSON (format=json) with LinkedIn's camelCase keys, including
 * distance, num-connections and api-standard-profile-request headers; and POST
 * /v1/people/~/mailbox, whose XML invitation (with the x-li-auth-token from the profile
 * request) records a pending invitation. The oauth2_access_token parameter (or a Bearer header)
 * names the member.
 */
final class LinkedInApi {

    private static final String NETWORK = "linkedin";

    private final State state;
    private final Accounts accounts;

    LinkedInApi(State state, Accounts accounts) {
        this.state = state;
        this.accounts = accounts;
    }

    void handle(Call c) {
        if (c.host.equals("www.linkedin.com")) {
            if (c.route("GET", "/uas/oauth2/authorization")) {
                accounts.authorize2(c, NETWORK);
            } else if (c.route("POST", "/uas/oauth2/accessToken")) {
                State.Token token = accounts.exchangeCode(c, NETWORK);
                if (token != null) {
                    c.json(200, Call.map("access_token", token.value,
                            "expires_in", Math.max(0, (token.expiresAt - State.now()) / 1000)));
                }
            } else {
                error(c, 404, "Not found");
            }
            return;
        }
        String value = c.param("oauth2_access_token");
        State.Account me = state.accountByToken(NETWORK, value != null ? value : c.bearer());
        if (me == null) {
            error(c, 401, "Invalid access token.");
            return;
        }
        if (c.route("GET", "/v1/people/*")) {
            person(c, c.arg(0), me);
        } else if (c.route("POST", "/v1/people/~/mailbox")) {
            mailbox(c, me);
        } else {
            error(c, 404, "Unknown resource " + c.path);
        }
    }

    private static void error(Call c, int status, String message) {
        if ("xml".equals(c.param("format")) || (c.header("Content-Type") != null && c.header("Content-Type").contains("xml"))) {
            c.text(status, "application/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
                    + "<error>\n  <status>" + status + "</status>\n  <timestamp>" + State.now() + "</timestamp>\n  <request-id>"
                    + State.random(10) + "</request-id>\n  <error-code>0</error-code>\n  <message>" + message
                    + "</message>\n</error>\n");
            return;
        }
        c.json(status, Call.map("errorCode", 0, "message", message, "requestId", State.random(10), "status", status,
                "timestamp", State.now()));
    }

    // ---- people

    /** "~", "~:(a,b)", "id=X" or "id=X:(a,b)" to the member and the selector (null when none). */
    private State.Account resolve(String segment, State.Account me, List<String> selector) {
        String who = segment;
        int colon = segment.indexOf(":(");
        if (colon >= 0) {
            who = segment.substring(0, colon);
            selector.addAll(split(segment.substring(colon + 2, segment.length() - (segment.endsWith(")") ? 1 : 0))));
        }
        if (who.equals("~")) {
            return me;
        }
        return who.startsWith("id=") ? state.account(NETWORK, who.substring(3)) : null;
    }

    private static List<String> split(String fields) {
        List<String> result = new ArrayList<String>();
        int depth = 0;
        StringBuilder current = new StringBuilder();
        for (char ch : (fields + ",").toCharArray()) {
            if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            }
            if (ch == ',' && depth == 0) {
                if (current.length() > 0) {
                    result.add(current.toString().trim());
                }
                current.setLength(0);
            } else {
                current.append(ch);
            }
        }
        return result;
    }

    private void person(Call c, String segment, State.Account me) {
        List<String> selector = new ArrayList<String>();
        State.Account a = resolve(segment, me, selector);
        if (a == null) {
            error(c, 404, "Could not find person based on: " + segment);
            return;
        }
        if (selector.isEmpty()) {
            selector.add("first-name");
            selector.add("last-name");
            selector.add("headline");
            selector.add("site-standard-profile-request");
        }
        c.json(200, person(a, me, selector));
    }

    private Map<String, Object> person(State.Account a, State.Account me, List<String> selector) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (String field : selector) {
            String name = field.contains(":") ? field.substring(0, field.indexOf(':')) : field;
            if (name.equals("id")) {
                m.put("id", a.id);
            } else if (name.equals("first-name")) {
                m.put("firstName", a.firstName);
            } else if (name.equals("last-name")) {
                m.put("lastName", a.lastName);
            } else if (name.equals("formatted-name")) {
                m.put("formattedName", a.name);
            } else if (name.equals("headline")) {
                m.put("headline", a.headline);
            } else if (name.equals("industry")) {
                m.put("industry", a.industry);
            } else if (name.equals("summary")) {
                m.put("summary", a.about);
            } else if (name.equals("picture-url")) {
                m.put("pictureUrl", Accounts.picture(a));
            } else if (name.equals("email-address") && a == me) {
                m.put("emailAddress", a.email);
            } else if (name.equals("location") && a.location != null) {
                // The country code is always us in this stub, whatever the member's location.
                // LinkedIn gave the member's own country.
                m.put("location", Call.map("name", a.location, "country", Call.map("code", "us")));
            } else if (name.equals("educations")) {
                List<Object> values = new ArrayList<Object>();
                if (a.school != null) {
                    values.add(Call.map("id", Math.abs(a.school.hashCode()), "schoolName", a.school));
                }
                m.put("educations", Call.map("_total", values.size(), "values", values));
            } else if (name.equals("positions")) {
                List<Object> values = new ArrayList<Object>();
                if (a.position != null || a.employer != null) {
                    values.add(Call.map("id", Math.abs(a.id.hashCode()), "title", a.position, "isCurrent", true,
                            "company", Call.map("name", a.employer)));
                }
                m.put("positions", Call.map("_total", values.size(), "values", values));
            } else if (name.equals("num-connections")) {
                m.put("numConnections", state.linkedIds(NETWORK, "friend", a.id, true).size());
            } else if (name.equals("distance")) {
                m.put("distance", distance(me, a));
            } else if (name.equals("public-profile-url")) {
                // The public profile URL is built from the member id here. LinkedIn used the
                // member's chosen public profile name.
                m.put("publicProfileUrl", "https://www.linkedin.com/in/" + a.id);
            } else if (name.equals("site-standard-profile-request")) {
                m.put("siteStandardProfileRequest", Call.map("url", "https://www.linkedin.com/profile/view?id=" + a.id));
            } else if (name.equals("api-standard-profile-request")) {
                String key = State.random(4).toUpperCase();
                state.linkedInKeys.put(key, a.id);
                m.put("apiStandardProfileRequest", Call.map("headers", Call.map("_total", 1, "values",
                        new Object[]{Call.map("name", "x-li-auth-token", "value", "name:" + key)}),
                        "url", "https://api.linkedin.com/v1/people/" + a.id));
            }
        }
        return m;
    }

    /** Degrees between two members over connections: 0 self, 1..3, -1 beyond (out of network). */
    private int distance(State.Account from, State.Account to) {
        if (from == to) {
            return 0;
        }
        Set<String> seen = new HashSet<String>();
        List<String> level = new ArrayList<String>();
        level.add(from.id);
        seen.add(from.id);
        for (int degree = 1; degree <= 3; degree++) {
            List<String> next = new ArrayList<String>();
            for (String id : level) {
                for (String other : state.linkedIds(NETWORK, "friend", id, true)) {
                    if (other.equals(to.id)) {
                        return degree;
                    }
                    if (seen.add(other)) {
                        next.add(other);
                    }
                }
            }
            level = next;
        }
        // Only friend links are followed, so members who merely share a group count as out of
        // network (-1) here. LinkedIn reported 100 for that case.
        return -1;
    }

    // ---- invitations

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">\\s*(.*?)\\s*</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private void mailbox(Call c, State.Account me) {
        String xml = new String(c.body, java.nio.charset.StandardCharsets.UTF_8);
        Matcher recipient = Pattern.compile("<person\\s+path=\"/people/(?:id=)?([^\"]+)\"").matcher(xml);
        List<State.Account> recipients = new ArrayList<State.Account>();
        while (recipient.find()) {
            State.Account a = recipient.group(1).equals("~") ? me : state.account(NETWORK, recipient.group(1));
            if (a == null) {
                error(c, 404, "Could not find person based on: id=" + recipient.group(1));
                return;
            }
            recipients.add(a);
        }
        if (recipients.isEmpty()) {
            error(c, 400, "Invalid xml: no recipients");
            return;
        }
        String subject = tag(xml, "subject");
        String body = tag(xml, "body");
        boolean invitation = xml.contains("<invitation-request>");
        for (State.Account to : recipients) {
            if (invitation) {
                String name = tag(xml, "name");
                String value = tag(xml, "value");
                if (state.linked(NETWORK, "friend", me.id, to.id)) {
                    error(c, 400, "Already connected with " + to.id);
                    return;
                }
                if (!"name".equals(name) || value == null || !to.id.equals(state.linkedInKeys.get(value))) {
                    error(c, 403, "Invalid authorization for invitation to " + to.id);
                    return;
                }
                state.link(NETWORK, "request", me.id, to.id);
            } else if (!state.linked(NETWORK, "friend", me.id, to.id)) {
                error(c, 403, "Can only send messages to connections");
                return;
            }
            state.messages.add(Call.map("network", NETWORK, "from", me.id, "to", to.id, "subject", subject, "body", body,
                    "invitation", invitation, "time", State.iso(State.now())));
        }
        c.status = 201;
        c.contentType = null;
        c.out = new byte[0];
    }
}
