// Stand-in for the Twitter (OAuth 1.0a, statuses) and Facebook (OAuth dialog, Graph photos) endpoints that twitter4j and facebook4j call.
package standin.server;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Twitter under /twitter/ (oauth/request_token, oauth/authorize, oauth/access_token,
 * 1.1/statuses/update(_with_media).json, 1.1/account/verify_credentials.json). Facebook under
 * /facebook/ (dialog/oauth, oauth/access_token, &lt;id&gt;/photos). Requests must carry a token
 * that this server issued; any other is refused, as each service refuses an invalid or expired one.
 */
final class Social {
	private static final String TW = StandInServer.SELF + "twitter/";
	private static final String FB = StandInServer.SELF + "facebook/";

	static final class User {
		long id;
		String name;
		final long created = System.currentTimeMillis();
		final List<String> posts = new ArrayList<>();
		final List<byte[]> media = new ArrayList<>();
	}

	/** request token: {secret, callback, verifier} */
	private static final Map<String, String[]> requestTokens = new LinkedHashMap<>();
	private static final Map<String, User> twitterTokens = new LinkedHashMap<>();
	/** code: redirect_uri */
	private static final Map<String, String> facebookCodes = new LinkedHashMap<>();
	private static final Map<String, User> facebookTokens = new LinkedHashMap<>();
	private static long ids = 1000;

	private Social() {
	}

	static void setEndpoints() {
		System.setProperty("twitter4j.restBaseURL", TW + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", TW + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", TW + "oauth/authorize");
		System.setProperty("twitter4j.oauth.authenticationURL", TW + "oauth/authenticate");
		System.setProperty("twitter4j.oauth.accessTokenURL", TW + "oauth/access_token");
		System.setProperty("twitter4j.oauth2.tokenURL", TW + "oauth2/token");
		System.setProperty("twitter4j.oauth2.invalidateTokenURL", TW + "oauth2/invalidate_token");
		System.setProperty("facebook4j.restBaseURL", FB);
		System.setProperty("facebook4j.videoBaseURL", FB);
		System.setProperty("facebook4j.oauth.authorizationURL", FB + "dialog/oauth");
		System.setProperty("facebook4j.oauth.accessTokenURL", FB + "oauth/access_token");
		System.setProperty("facebook4j.oauth.accessTokenInfoURL", FB + "oauth/access_token_info");
		System.setProperty("facebook4j.oauth.deviceTokenURL", FB + "oauth/device");
	}

	static synchronized void handle(StandInServer.Req r) throws IOException {
		if (r.path.startsWith("/twitter/")) twitter(r, r.path.substring(9));
		else facebook(r, r.path.substring(10));
	}

	private static User newUser(String prefix) {
		User u = new User();
		u.id = ++ids;
		u.name = prefix + u.id;
		return u;
	}

	/** The oauth_* fields of an "Authorization: OAuth ..." header. */
	private static Map<String, String> oauth(StandInServer.Req r) {
		Map<String, String> m = new LinkedHashMap<>();
		String h = r.header("Authorization");
		if (h == null || !h.startsWith("OAuth ")) return m;
		Matcher f = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(h);
		while (f.find()) m.put(f.group(1), StandInServer.decode(f.group(2)));
		return m;
	}

	private static void twitterError(StandInServer.Req r, int status, int code, String message) throws IOException {
		StandInServer.text(r.ex, status, "application/json", "{\"errors\":[{\"code\":" + code + ",\"message\":" + Pages.js(message) + "}]}");
	}

	private static void twitter(StandInServer.Req r, String p) throws IOException {
		Map<String, String> o = oauth(r);
		// Photos are served under this server's own media path; Twitter hosts them on a separate
		// media host, not under the API base.
		Matcher served = Pattern.compile("media/(\\d+)\\.jpg").matcher(p);
		if (served.matches()) {
			long id = Long.parseLong(served.group(1));
			for (User u : twitterTokens.values()) {
				int index = (int) (id - u.id * 100000);
				if (index >= 0 && index < u.media.size() && u.media.get(index) != null) {
					StandInServer.send(r.ex, 200, "image/jpeg", u.media.get(index));
					return;
				}
			}
			twitterError(r, 404, 34, "Sorry, that page does not exist.");
			return;
		}
		if (p.equals("oauth/authorize") || p.equals("oauth/authenticate")) {
			String[] rt = requestTokens.get(r.get("oauth_token"));
			if (rt == null) {
				StandInServer.text(r.ex, 401, "text/html", Pages.page("Twitter", "history.back();", "<p>This request token is unknown.</p>"));
				return;
			}
			String sep = rt[1].contains("?") ? "&" : "?";
			String allow = rt[1] + sep + "oauth_token=" + r.get("oauth_token") + "&oauth_verifier=" + rt[2];
			String deny = rt[1] + sep + "denied=" + r.get("oauth_token");
			StandInServer.text(r.ex, 200, "text/html", Pages.page("Authorize CoCoprin to use your account?", "history.back();",
				"<p><a href='" + Pages.esc(allow) + "'>Authorize app</a></p><p><a href='" + Pages.esc(deny) + "'>Cancel</a></p>"));
			return;
		}
		// Only the presence of oauth_consumer_key and oauth_signature is checked and the signature
		// is never verified, whereas Twitter rejects a request whose OAuth signature does not
		// match.
		if (o.get("oauth_consumer_key") == null || o.get("oauth_signature") == null) {
			twitterError(r, 400, 215, "Bad Authentication data.");
		} else if (p.equals("oauth/request_token")) {
			String token = StandInServer.randomToken(24);
			String callback = o.containsKey("oauth_callback") ? o.get("oauth_callback") : r.get("oauth_callback");
			callback = callback == null || callback.isEmpty() ? "oob" : callback;
			requestTokens.put(token, new String[]{StandInServer.randomToken(32), callback, StandInServer.randomToken(16)});
			StandInServer.text(r.ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret="
				+ requestTokens.get(token)[0] + "&oauth_callback_confirmed=true");
		} else if (p.equals("oauth/access_token")) {
			String[] rt = requestTokens.get(o.get("oauth_token"));
			String verifier = o.containsKey("oauth_verifier") ? o.get("oauth_verifier") : r.get("oauth_verifier");
			if (rt == null || !rt[2].equals(verifier)) {
				StandInServer.text(r.ex, 401, "text/plain", "Invalid request token.");
				return;
			}
			requestTokens.remove(o.get("oauth_token"));
			// Every completed authorization creates a new user, so signing in twice gives two
			// accounts; Twitter returns a token for the account that signed in on its authorize
			// page.
			User u = newUser("cocoprin_user");
			String token = u.id + "-" + StandInServer.randomToken(32);
			twitterTokens.put(token, u);
			StandInServer.text(r.ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret="
				+ StandInServer.randomToken(40) + "&user_id=" + u.id + "&screen_name=" + u.name);
		} else if (!twitterTokens.containsKey(o.get("oauth_token"))) {
			twitterError(r, 401, 89, "Invalid or expired token.");
		} else if (p.equals("1.1/statuses/update.json") || p.equals("1.1/statuses/update_with_media.json")) {
			User u = twitterTokens.get(o.get("oauth_token"));
			String status = r.get("status");
			byte[] media = r.files.get("media[]");
			if (status.isEmpty() && media == null) {
				twitterError(r, 403, 170, "Missing required parameter: status.");
			} else if (status.codePointCount(0, status.length()) > 140) {
				twitterError(r, 403, 186, "Status is over 140 characters.");
			} else {
				u.posts.add(status);
				u.media.add(media);
				StandInServer.text(r.ex, 200, "application/json", StandInServer.GSON.toJson(status(u, u.posts.size() - 1)));
			}
		} else if (p.equals("1.1/account/verify_credentials.json")) {
			User u = twitterTokens.get(o.get("oauth_token"));
			Map<String, Object> m = user(u);
			if (!u.posts.isEmpty()) {
				Map<String, Object> latest = status(u, u.posts.size() - 1);
				latest.remove("user");
				m.put("status", latest);
			}
			StandInServer.text(r.ex, 200, "application/json", StandInServer.GSON.toJson(m));
		} else {
			twitterError(r, 404, 34, "Sorry, that page does not exist.");
		}
	}

	private static String date(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	private static Map<String, Object> user(User u) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", u.id);
		m.put("id_str", String.valueOf(u.id));
		m.put("name", u.name);
		m.put("screen_name", u.name);
		m.put("created_at", date(u.created));
		m.put("statuses_count", u.posts.size());
		m.put("followers_count", 0);
		m.put("friends_count", 0);
		m.put("protected", false);
		return m;
	}

	/** A status as twitter4j's Status reads it, with its hashtags and its photo. */
	private static Map<String, Object> status(User u, int index) {
		String text = u.posts.get(index);
		// The status id is the user id times 100000 plus the post's index; for example, user
		// 1001's first post is 100100000. Twitter issues its own unrelated ids.
		long id = u.id * 100000 + index;
		List<Object> hashtags = new ArrayList<>();
		Matcher h = Pattern.compile("#(\\w+)").matcher(text);
		while (h.find()) hashtags.add(Map.of("text", h.group(1), "indices", List.of(h.start(), h.end())));
		Map<String, Object> entities = new LinkedHashMap<>();
		entities.put("hashtags", hashtags);
		// URLs and mentions are always empty here even when the text holds them, whereas Twitter
		// extracts both.
		entities.put("urls", List.of());
		entities.put("user_mentions", List.of());
		if (u.media.get(index) != null) {
			String url = TW + "media/" + id + ".jpg";
			int at = text.length();
			Map<String, Object> size = Map.of("w", 640, "h", 640, "resize", "fit");
			Map<String, Object> media = new LinkedHashMap<>();
			media.put("id", id);
			media.put("id_str", String.valueOf(id));
			media.put("media_url", url);
			media.put("media_url_https", url);
			media.put("url", url);
			media.put("display_url", "pic/" + id);
			media.put("expanded_url", url);
			media.put("type", "photo");
			media.put("sizes", Map.of("large", size, "medium", size, "small", size, "thumb", size));
			// The photo's indices mark an empty span at the end of the text, and no link is added
			// to the text; Twitter appends a shortened link and its indices cover it.
			media.put("indices", List.of(at, at));
			entities.put("media", List.of(media));
		}
		Map<String, Object> m = new LinkedHashMap<>();
		// This is the time of the response, not of the post, so verify_credentials shows the
		// latest status as just posted; Twitter keeps the posting time.
		m.put("created_at", date(System.currentTimeMillis()));
		m.put("id", id);
		m.put("id_str", String.valueOf(id));
		m.put("text", text);
		m.put("source", "CoCoprin");
		m.put("truncated", false);
		m.put("user", user(u));
		m.put("entities", entities);
		m.put("favorited", false);
		m.put("retweeted", false);
		m.put("retweet_count", 0);
		m.put("favorite_count", 0);
		return m;
	}

	private static void facebookError(StandInServer.Req r, int status, int code, String message) throws IOException {
		StandInServer.text(r.ex, status, "application/json", "{\"error\":{\"message\":" + Pages.js(message)
			+ ",\"type\":\"OAuthException\",\"code\":" + code + "}}");
	}

	private static void facebook(StandInServer.Req r, String p) throws IOException {
		r.ex.getResponseHeaders().set("facebook-api-version", "v2.12");
		if (p.equals("dialog/oauth")) {
			String redirect = r.get("redirect_uri");
			if (r.get("client_id").isEmpty() || redirect.isEmpty()) {
				facebookError(r, 400, 191, "The redirect_uri and client_id are required.");
				return;
			}
			String code = StandInServer.randomToken(32);
			facebookCodes.put(code, redirect);
			String sep = redirect.contains("?") ? "&" : "?";
			StandInServer.text(r.ex, 200, "text/html", Pages.page("Log in to CoCoprin with Facebook", "history.back();",
				"<p>CoCoprin asks for: " + Pages.esc(r.get("scope")) + "</p><p><a href='" + Pages.esc(redirect + sep + "code=" + code)
				+ "'>Continue</a></p><p><a href='" + Pages.esc(redirect + sep + "error=access_denied&error_reason=user_denied")
				+ "'>Cancel</a></p>"));
			return;
		}
		if (p.equals("oauth/access_token")) {
			String redirect = facebookCodes.remove(r.get("code"));
			// The client_secret only has to be non-empty here; Facebook rejects a secret that does
			// not belong to the app.
			if (redirect == null || !redirect.equals(r.get("redirect_uri")) || r.get("client_secret").isEmpty()) {
				facebookError(r, 400, 100, "Invalid verification code format.");
				return;
			}
			String token = StandInServer.randomToken(48);
			facebookTokens.put(token, newUser("CoCoprin user "));
			StandInServer.text(r.ex, 200, "application/json", "{\"access_token\":\"" + token
				+ "\",\"token_type\":\"bearer\",\"expires_in\":5183999}");
			return;
		}
		String token = r.get("access_token");
		String h = r.header("Authorization");
		if (token.isEmpty() && h != null) token = h.replaceFirst("(?i)^(OAuth|Bearer)\\s+", "").trim();
		Matcher m = Pattern.compile("([^/]+)/photos").matcher(p);
		if (token.isEmpty()) {
			facebookError(r, 400, 2500, "An active access token must be used to query information about the current user.");
		} else if (!facebookTokens.containsKey(token)) {
			facebookError(r, 400, 190, "Invalid OAuth access token.");
		} else if (m.matches() && r.ex.getRequestMethod().equals("POST")) {
			User u = facebookTokens.get(token);
			byte[] source = r.files.get("source");
			if (source == null && r.get("url").isEmpty()) {
				facebookError(r, 400, 324, "Requires upload file");
				return;
			}
			u.posts.add(r.get("message"));
			u.media.add(source);
			long photo = u.id * 100000 + u.posts.size();
			StandInServer.text(r.ex, 200, "application/json", "{\"id\":\"" + photo + "\",\"post_id\":\"" + u.id + "_" + photo + "\"}");
		} else {
			facebookError(r, 404, 803, "Unknown path components: /" + p);
		}
	}
}
