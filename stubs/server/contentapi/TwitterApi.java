// Twitter stand-in: the Twitter service that the app signs in to with signpost (OAuth 1.0a: request
// token, authorisation page, access token) and posts to with twitter4j (REST API 1.1). Paths:
//   POST /oauth/request_token                   a request token for a registered app (oauth_callback)
//   GET  /oauth/authorize?oauth_token=          the authorisation page: the account of twitter.json
//                                               allows the app and the page redirects to the app's
//                                               callback with oauth_token and oauth_verifier
//   POST /oauth/access_token                    the access token for a request token and its verifier
//   GET  /1.1/account/verify_credentials.json   the signed-in account
//   POST /1.1/statuses/update.json              posts a status (status)
//   POST /1.1/statuses/update_with_media.json   posts a status with a picture (multipart: status, media[])
//   GET  /1.1/statuses/user_timeline.json       the account's statuses, newest first (count)
// Every request must carry an OAuth 1.0a HMAC-SHA1 signature made with the secret of a registered
// app (twitter.json) and of the token it names. The tokens are self-checking (a MAC over what they
// stand for), so any instance of the stand-in takes the tokens another one gave out; the posted
// statuses are kept in Kept, shared by all instances.
package contentapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class TwitterApi {

	/** The stand-in's own key for the MACs in its tokens and verifiers. */
	private static final byte[] TOKEN_KEY = "contentapi twitter stand-in".getBytes(StandardCharsets.UTF_8);
	/** How far a request's oauth_timestamp may be from the stand-in's clock, in seconds. */
	private static final long MAX_CLOCK_SKEW = 15 * 60;
	private static final String STATUSES = "twitter-statuses";
	private static final SecureRandom RANDOM = new SecureRandom();

	private final Map<String, String> mConsumerSecrets = new LinkedHashMap<>();
	private final JsonObject mUser;
	private final int mMaxStatusLength;

	TwitterApi() {
		JsonObject data = ContentData.load("twitter.json");
		for (JsonElement app : data.getAsJsonArray("apps")) {
			JsonObject a = app.getAsJsonObject();
			mConsumerSecrets.put(a.get("consumerKey").getAsString(), a.get("consumerSecret").getAsString());
		}
		mUser = data.getAsJsonObject("user");
		mMaxStatusLength = data.get("maxStatusLength").getAsInt();
	}

	static boolean serves(String rawPath) {
		return rawPath.startsWith("/oauth/") || rawPath.startsWith("/1.1/");
	}

	ContentApi.Answer answer(HttpExchange exchange, String method, String rawPath, String rawQuery, byte[] body) {
		Request request = new Request(exchange, method, rawPath, rawQuery, body);
		switch (rawPath) {
			case "/oauth/request_token":
				return method.equals("POST") ? requestToken(request) : notAllowed("POST");
			case "/oauth/authorize":
			case "/oauth/authenticate":
				return method.equals("GET") ? authorize(request) : notAllowed("GET");
			case "/oauth/access_token":
				return method.equals("POST") ? accessToken(request) : notAllowed("POST");
			case "/1.1/account/verify_credentials.json":
				return method.equals("GET") ? verifyCredentials(request) : notAllowed("GET");
			case "/1.1/statuses/update.json":
			case "/1.1/statuses/update_with_media.json":
				return method.equals("POST") ? update(request, rawPath.endsWith("with_media.json")) : notAllowed("POST");
			case "/1.1/statuses/user_timeline.json":
				return method.equals("GET") ? userTimeline(request) : notAllowed("GET");
			default:
				return error(404, 34, "Sorry, that page does not exist");
		}
	}

	// ------------------------------------------------------------------ OAuth

	/** oauth_token, oauth_token_secret, oauth_callback_confirmed: the token stands for the callback. */
	private ContentApi.Answer requestToken(Request request) {
		String failure = request.verify(mConsumerSecrets, null);
		if (failure != null) {
			return error(401, 32, failure);
		}
		String callback = request.oauth.get("oauth_callback");
		// Any non-empty oauth_callback is taken here; Twitter refuses a callback URL that is not
		// registered for the app.
		if (callback == null || callback.isEmpty()) {
			return error(401, 32, "oauth_callback is missing");
		}
		String consumerKey = request.oauth.get("oauth_consumer_key");
		String body = "r" + Base64.getUrlEncoder().withoutPadding().encodeToString((consumerKey + "\n" + callback).getBytes(StandardCharsets.UTF_8))
				+ "." + nonce();
		// A request token made this way has no time limit and can be exchanged for access tokens
		// any number of times. Twitter's request tokens expire after a short time and can be used
		// only once.
		String token = body + "." + mac("request " + body).substring(0, 20);
		return form("oauth_token", token, "oauth_token_secret", secretOf(token), "oauth_callback_confirmed", "true");
	}

	/**
	 * The account allows the app at once: the page redirects to the callback that the request token
	 * stands for, with the verifier ("oob": a page showing the verifier as PIN).
	 */
	private ContentApi.Answer authorize(Request request) {
		String token = request.params.get("oauth_token");
		String[] app = token == null ? null : requestTokenParts(token);
		if (app == null) {
			return html(401, "Fehler", "<p>Dieser Anfrage-Token ist ungültig oder abgelaufen.</p>");
		}
		String verifier = verifierOf(token);
		String callback = app[1];
		if (callback.equals("oob")) {
			return html(200, "App autorisiert", "<p>" + escape(mUser.get("name").getAsString()) + " hat die App autorisiert. PIN: <code>"
					+ verifier + "</code></p>");
		}
		String location = callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + encode(token) + "&oauth_verifier="
				+ encode(verifier);
		ContentApi.Answer answer = html(302, "Weiterleitung", "<p>Sie werden zur App weitergeleitet: <a href=\"" + escape(location)
				+ "\">weiter</a></p>");
		answer.headers.put("Location", location);
		return answer;
	}

	/** oauth_token, oauth_token_secret, user_id, screen_name: for a request token of this app and its verifier. */
	private ContentApi.Answer accessToken(Request request) {
		String token = request.oauth.get("oauth_token");
		String[] app = token == null ? null : requestTokenParts(token);
		if (app == null) {
			return error(401, 89, "Invalid request token");
		}
		String failure = request.verify(mConsumerSecrets, secretOf(token));
		if (failure != null) {
			return error(401, 32, failure);
		}
		if (!app[0].equals(request.oauth.get("oauth_consumer_key"))) {
			return error(401, 89, "The request token was given to another app");
		}
		if (!verifierOf(token).equals(request.oauth.get("oauth_verifier"))) {
			return error(401, 32, "Invalid oauth_verifier");
		}
		String userId = mUser.get("id").getAsString();
		String body = userId + "-" + nonce();
		String access = body + mac("access " + app[0] + " " + body).substring(0, 20);
		return form("oauth_token", access, "oauth_token_secret", secretOf(access), "user_id", userId, "screen_name",
				mUser.get("screen_name").getAsString());
	}

	/** The consumer key and the callback a request token stands for, or null if the stand-in didn't give it out. */
	private static String[] requestTokenParts(String token) {
		int last = token.lastIndexOf('.');
		int first = token.indexOf('.');
		if (!token.startsWith("r") || first < 0 || last <= first || !equal(token.substring(last + 1), mac("request " + token.substring(0, last)).substring(0, 20))) {
			return null;
		}
		String[] parts = new String(Base64.getUrlDecoder().decode(token.substring(1, first)), StandardCharsets.UTF_8).split("\n", 2);
		return parts.length == 2 ? parts : null;
	}

	/** The user id an access token stands for, or null if the stand-in didn't give it to this app. */
	private static String accessTokenUser(String token, String consumerKey) {
		int dash = token.indexOf('-');
		if (dash < 0 || token.length() < 20) {
			return null;
		}
		String body = token.substring(0, token.length() - 20);
		return equal(token.substring(token.length() - 20), mac("access " + consumerKey + " " + body).substring(0, 20))
				? token.substring(0, dash) : null;
	}

	private static String secretOf(String token) {
		return mac("secret " + token).substring(0, 40);
	}

	private static String verifierOf(String token) {
		return mac("verifier " + token).substring(0, 24);
	}

	// ------------------------------------------------------------------ REST API 1.1

	/** The access token of a signed request, checked; null with the answer set in failure[0] otherwise. */
	private String signedInUser(Request request, ContentApi.Answer[] failure) {
		String token = request.oauth.get("oauth_token");
		String consumerKey = request.oauth.get("oauth_consumer_key");
		String user = token == null || consumerKey == null ? null : accessTokenUser(token, consumerKey);
		if (user == null) {
			failure[0] = error(401, 89, "Invalid or expired token");
			return null;
		}
		String problem = request.verify(mConsumerSecrets, secretOf(token));
		if (problem != null) {
			failure[0] = error(401, 32, problem);
			return null;
		}
		return user;
	}

	private ContentApi.Answer verifyCredentials(Request request) {
		ContentApi.Answer[] failure = new ContentApi.Answer[1];
		if (signedInUser(request, failure) == null) {
			return failure[0];
		}
		return ContentApi.Answer.json(user());
	}

	/**
	 * Keeps the status (at most maxStatusLength characters; with media, the picture must be an image)
	 * and answers with it.
	 */
	private ContentApi.Answer update(Request request, boolean withMedia) {
		ContentApi.Answer[] failure = new ContentApi.Answer[1];
		String userId = signedInUser(request, failure);
		if (userId == null) {
			return failure[0];
		}
		String text;
		JsonArray media = new JsonArray();
		if (withMedia) {
			Map<String, Part> parts = request.multipart();
			Part status = parts.get("status");
			Part picture = parts.containsKey("media[]") ? parts.get("media[]") : parts.get("media");
			if (picture == null || imageType(picture.data) == null) {
				return error(400, 195, "Missing or invalid url parameter: media[] must be a GIF, JPEG or PNG picture");
			}
			text = status == null ? null : new String(status.data, StandardCharsets.UTF_8);
			JsonObject m = new JsonObject();
			m.addProperty("type", imageType(picture.data));
			m.addProperty("bytes", picture.data.length);
			m.addProperty("filename", picture.filename);
			media.add(m);
		} else {
			text = request.params.get("status");
		}
		if (text == null || text.trim().isEmpty()) {
			return error(403, 170, "Missing required parameter: status");
		}
		// Counts plain code points. Twitter weighs the text and counts each link as a t.co link of
		// fixed length, so the same text can pass one limit and fail the other.
		if (text.codePointCount(0, text.length()) > mMaxStatusLength) {
			return error(403, 186, "Status is over " + mMaxStatusLength + " characters.");
		}
		// A text equal to the account's latest status is kept again here; Twitter refuses such a
		// duplicate with error code 187.
		JsonObject kept = new JsonObject();
		kept.addProperty("id", (System.currentTimeMillis() << 12) | RANDOM.nextInt(4096));
		kept.addProperty("user_id", userId);
		kept.addProperty("app", request.oauth.get("oauth_consumer_key"));
		kept.addProperty("text", text);
		kept.addProperty("time", System.currentTimeMillis());
		kept.add("media", media);
		Kept.add(STATUSES, kept);
		return ContentApi.Answer.json(status(kept));
	}

	/** The account's statuses, newest first, at most count (20 if not given, 200 at most). */
	private ContentApi.Answer userTimeline(Request request) {
		ContentApi.Answer[] failure = new ContentApi.Answer[1];
		String userId = signedInUser(request, failure);
		if (userId == null) {
			return failure[0];
		}
		int count = 20;
		try {
			if (request.params.containsKey("count")) {
				count = Math.max(1, Math.min(200, Integer.parseInt(request.params.get("count"))));
			}
		} catch (NumberFormatException e) {
			return error(400, 44, "count parameter is invalid");
		}
		List<JsonObject> all = Kept.all(STATUSES);
		JsonArray timeline = new JsonArray();
		for (int i = all.size() - 1; i >= 0 && timeline.size() < count; i--) {
			if (userId.equals(all.get(i).get("user_id").getAsString())) {
				timeline.add(status(all.get(i)));
			}
		}
		return ContentApi.Answer.json(timeline);
	}

	private JsonObject user() {
		JsonObject user = mUser.deepCopy();
		user.addProperty("id_str", user.get("id").getAsString());
		user.addProperty("protected", false);
		user.addProperty("statuses_count", statusCount(user.get("id").getAsString()));
		return user;
	}

	private static int statusCount(String userId) {
		int n = 0;
		for (JsonObject s : Kept.all(STATUSES)) {
			n += userId.equals(s.get("user_id").getAsString()) ? 1 : 0;
		}
		return n;
	}

	/**
	 * A status as the API gives it: the text HTML-escaped as Twitter sends it, a picture as a media
	 * entity whose short link ends the text, and its user.
	 */
	private JsonObject status(JsonObject kept) {
		String id = kept.get("id").getAsString();
		String text = kept.get("text").getAsString();
		JsonObject status = new JsonObject();
		status.addProperty("id", kept.get("id").getAsLong());
		status.addProperty("id_str", id);
		JsonArray media = kept.getAsJsonArray("media");
		// Here entities is present only with a picture and holds only media. Twitter always sends
		// entities, with the hashtags, urls and user_mentions found in the text.
		if (media != null && media.size() > 0) {
			String code = Long.toString(kept.get("id").getAsLong(), 36);
			String link = "http://t.co/" + code;
			int start = text.codePointCount(0, text.length()) + 1;
			text = text + " " + link;
			JsonObject picture = new JsonObject();
			picture.addProperty("id", kept.get("id").getAsLong() + 1);
			picture.addProperty("type", "photo");
			picture.addProperty("url", link);
			picture.addProperty("display_url", "pic.twitter.com/" + code);
			picture.addProperty("expanded_url", "http://twitter.com/" + mUser.get("screen_name").getAsString() + "/status/" + id + "/photo/1");
			String type = media.get(0).getAsJsonObject().get("type").getAsString();
			picture.addProperty("media_url", "http://pbs.twimg.com/media/" + code + "." + type);
			picture.addProperty("media_url_https", "https://pbs.twimg.com/media/" + code + "." + type);
			// sizes is left empty here; Twitter lists the thumb, small, medium and large sizes of
			// the picture.
			picture.add("sizes", new JsonObject());
			JsonArray indices = new JsonArray();
			indices.add(start);
			indices.add(start + link.length());
			picture.add("indices", indices);
			JsonArray pictures = new JsonArray();
			pictures.add(picture);
			JsonObject entities = new JsonObject();
			entities.add("media", pictures);
			status.add("entities", entities);
		}
		status.addProperty("text", text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		status.addProperty("created_at", format.format(new Date(kept.get("time").getAsLong())));
		status.addProperty("source", "web");
		status.addProperty("truncated", false);
		status.addProperty("favorited", false);
		status.addProperty("retweeted", false);
		status.addProperty("retweet_count", 0);
		status.add("user", user());
		return status;
	}

	// ------------------------------------------------------------------ a request and its signature

	/** A request with its parameters: query, form body, and the OAuth parameters of its Authorization header. */
	private static final class Request {
		final HttpExchange exchange;
		final String method;
		final String rawPath;
		final byte[] body;
		/** The query and form parameters, decoded (the first value of each name). */
		final Map<String, String> params = new LinkedHashMap<>();
		/** Every query, form and OAuth parameter, decoded, in the order given: what the signature covers. */
		final List<Map.Entry<String, String>> signed = new ArrayList<>();
		final Map<String, String> oauth = new LinkedHashMap<>();
		String signature;

		Request(HttpExchange exchange, String method, String rawPath, String rawQuery, byte[] body) {
			this.exchange = exchange;
			this.method = method;
			this.rawPath = rawPath;
			this.body = body;
			addForm(rawQuery);
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
				addForm(new String(body, StandardCharsets.UTF_8));
			}
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			if (authorization != null && authorization.regionMatches(true, 0, "OAuth ", 0, 6)) {
				for (String pair : authorization.substring(6).split(",")) {
					int eq = pair.indexOf('=');
					if (eq < 0) {
						continue;
					}
					String name = ContentApi.decode(pair.substring(0, eq).trim());
					String value = pair.substring(eq + 1).trim();
					if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
						value = value.substring(1, value.length() - 1);
					}
					value = ContentApi.decode(value);
					if (name.equals("realm")) {
						continue;
					}
					if (name.equals("oauth_signature")) {
						signature = value;
					} else {
						oauth.put(name, value);
						signed.add(new SimpleEntry<>(name, value));
					}
				}
			}
		}

		private void addForm(String form) {
			if (form == null) {
				return;
			}
			for (String pair : form.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String name = ContentApi.decode(eq < 0 ? pair : pair.substring(0, eq));
				String value = eq < 0 ? "" : ContentApi.decode(pair.substring(eq + 1));
				params.putIfAbsent(name, value);
				signed.add(new SimpleEntry<>(name, value));
			}
		}

		/** Checks the OAuth 1.0a HMAC-SHA1 signature; null if it holds, else what is wrong. */
		String verify(Map<String, String> consumerSecrets, String tokenSecret) {
			String consumerSecret = consumerSecrets.get(oauth.get("oauth_consumer_key"));
			if (consumerSecret == null) {
				return "Unknown oauth_consumer_key";
			}
			if (!"HMAC-SHA1".equals(oauth.get("oauth_signature_method")) || signature == null) {
				return "The request must be signed with HMAC-SHA1";
			}
			if (oauth.containsKey("oauth_version") && !"1.0".equals(oauth.get("oauth_version"))) {
				return "Unsupported oauth_version";
			}
			// Only the nonce's presence is checked, so the same nonce and timestamp are taken
			// again. Twitter refuses a nonce it has already seen.
			if (oauth.get("oauth_nonce") == null || oauth.get("oauth_nonce").isEmpty()) {
				return "oauth_nonce is missing";
			}
			try {
				long timestamp = Long.parseLong(oauth.get("oauth_timestamp"));
				if (Math.abs(System.currentTimeMillis() / 1000 - timestamp) > MAX_CLOCK_SKEW) {
					return "Timestamp out of bounds";
				}
			} catch (NumberFormatException e) {
				return "oauth_timestamp is missing or invalid";
			}
			String expected = hmacSha1(encode(consumerSecret) + "&" + (tokenSecret == null ? "" : encode(tokenSecret)), baseString());
			return equal(expected, signature) ? null : "Could not authenticate you (the signature does not match)";
		}

		/** The signature base string of RFC 5849, 3.4.1. */
		String baseString() {
			String host = exchange.getRequestHeaders().getFirst("Host");
			boolean https = exchange instanceof HttpsExchange;
			String scheme = https ? "https" : "http";
			host = host == null ? "127.0.0.1" : host.toLowerCase(Locale.ROOT);
			if ((https && host.endsWith(":443")) || (!https && host.endsWith(":80"))) {
				host = host.substring(0, host.lastIndexOf(':'));
			}
			List<String> pairs = new ArrayList<>();
			for (Map.Entry<String, String> p : signed) {
				pairs.add(encode(p.getKey()) + "=" + encode(p.getValue()));
			}
			pairs.sort((a, b) -> {
				String[] x = a.split("=", 2);
				String[] y = b.split("=", 2);
				int byName = x[0].compareTo(y[0]);
				return byName != 0 ? byName : x[1].compareTo(y[1]);
			});
			return method + "&" + encode(scheme + "://" + host + rawPath) + "&" + encode(String.join("&", pairs));
		}

		/** The parts of a multipart/form-data body by name. */
		Map<String, Part> multipart() {
			Map<String, Part> parts = new LinkedHashMap<>();
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			int b = contentType == null ? -1 : contentType.indexOf("boundary=");
			if (b < 0) {
				return parts;
			}
			String boundary = contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
			// ISO-8859-1 keeps every byte as one char, so the picture's bytes survive the split
			String all = new String(body, StandardCharsets.ISO_8859_1);
			for (String section : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
				int headerEnd = section.indexOf("\r\n\r\n");
				if (headerEnd < 0) {
					continue;
				}
				String headers = section.substring(0, headerEnd);
				String content = section.substring(headerEnd + 4);
				if (content.endsWith("\r\n")) {
					content = content.substring(0, content.length() - 2);
				}
				Part part = new Part();
				for (String header : headers.split("\r\n")) {
					if (header.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
						part.name = attribute(header, "name");
						part.filename = attribute(header, "filename");
					}
				}
				part.data = content.getBytes(StandardCharsets.ISO_8859_1);
				if (part.name != null) {
					parts.putIfAbsent(part.name, part);
				}
			}
			return parts;
		}

		private static String attribute(String header, String name) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(header);
			return m.find() ? m.group(1) : null;
		}
	}

	private static final class Part {
		String name;
		String filename;
		byte[] data;
	}

	/** gif, jpeg or png by the picture's first bytes, else null. */
	private static String imageType(byte[] data) {
		if (data.length > 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
			return "png";
		}
		if (data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
			return "jpeg";
		}
		if (data.length > 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
			return "gif";
		}
		return null;
	}

	// ------------------------------------------------------------------ answers and helpers

	private static ContentApi.Answer error(int status, int code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonArray errors = new JsonArray();
		errors.add(error);
		JsonObject body = new JsonObject();
		body.add("errors", errors);
		ContentApi.Answer json = ContentApi.Answer.json(body);
		return new ContentApi.Answer(status, json.contentType, json.body);
	}

	private static ContentApi.Answer notAllowed(String allowed) {
		ContentApi.Answer answer = error(405, 0, "Only " + allowed + " is allowed here");
		answer.headers.put("Allow", allowed);
		return answer;
	}

	/** A form-encoded answer of name, value, name, value, ... as the OAuth endpoints give it. */
	private static ContentApi.Answer form(String... nameValues) {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < nameValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(encode(nameValues[i])).append('=').append(encode(nameValues[i + 1]));
		}
		return ContentApi.Answer.text("text/html; charset=utf-8", form.toString());
	}

	private static ContentApi.Answer html(int status, String title, String body) {
		byte[] page = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
				+ "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
		return new ContentApi.Answer(status, "text/html; charset=utf-8", page);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Percent-encoding of RFC 3986 (unreserved characters stay), as OAuth signs with it. */
	static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static String nonce() {
		byte[] bytes = new byte[8];
		RANDOM.nextBytes(bytes);
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static String mac(String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(TOKEN_KEY, "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hmacSha1(String key, String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Compares in constant time, as a signature check should. */
	private static boolean equal(String a, String b) {
		return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
	}
}
