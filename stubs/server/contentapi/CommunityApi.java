// Content API stand-in: the community part of the web API (accounts, logins and their sessions,
// profiles, password and activation mails, new current conditions and comments), and the inbox of the
// mails it sends. Accounts, sessions, profiles, conditions and comments are kept in memory while the
// stand-in runs; new conditions and comments go into the content data set, so that the content paths
// (category lists, oois) serve them like any other.
// Paths (under http[s]://<api host>/api/, with the project's credentials; the bodies are JSON):
//   POST   community/login                          {username, password, secret} -> {user, token}
//   POST   community/logout                         {token}
//   POST   community/register                       {forename, lastname, email, configuration, auth, meta, mobileAppCommand}
//   POST   community/resendactivationemail          {username}
//   POST   community/resetpasswordmail              {username, mobileAppCommand}: a mail with a link holding a hash
//   POST   community/changepassword?hash=<hash>     {newPassword, newPasswordRetyped}
//   POST   user/<id>/changepassword?token=<t>       {oldPassword, newPassword, newPasswordRetyped}
//   GET    user/<id>?token=<t>                      the profile
//   PUT    user/<id>?token=<t>                      changes to the profile (names, about me, image, lists, newsletter)
//   DELETE user/<id>/profileimage?token=<t>         removes the profile image (answers without a body)
//   GET    platform/data/favouredSports|outdoorQualifications   the trees a profile chooses from
//   PUT    condition?token=<t>                      a new current condition -> {id}
//   DELETE condition/<id>?token=<t>                 removes one of the user's own conditions
//   PUT    user/<id>/community/<object>/comment?token=<t>   a comment (text, rating, photos) on a tour or offer -> {id}
//   GET    /mailbox/<address>                       the mails sent to an address, newest last
// A request the API turns down is answered with {"status": "<reason>"}, in the words the app's
// community messages know.
package contentapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CommunityApi {

	/** An account of the community with its profile. */
	private static final class Account {
		int id;
		String email, password, forename, lastname, aboutMe, birthday, imageId;
		boolean active, newsletter;
		List<Integer> sports = new ArrayList<>();
		List<Integer> qualifications = new ArrayList<>();

		String name() {
			return (forename + " " + lastname).trim();
		}
	}

	/** A login: the account and the app's secret it was made with. */
	private static final class Session {
		final Account account;
		final String secret;

		Session(Account account, String secret) {
			this.account = account;
			this.secret = secret;
		}
	}

	private static final int MIN_PASSWORD_LENGTH = 8;

	private final ContentData mData;
	private final JsonObject mCommunity;
	private final Map<String, Account> mAccounts = new LinkedHashMap<>();
	private final Map<String, Session> mSessions = new HashMap<>();
	/** Open password resets: hash -> account. */
	private final Map<String, Account> mResets = new HashMap<>();
	private final Map<String, JsonArray> mMailboxes = new HashMap<>();
	private final SecureRandom mRandom = new SecureRandom();
	private int mNextAccountId = 1;

	CommunityApi(ContentData data) {
		mData = data;
		mCommunity = ContentData.load("community.json");
		for (JsonElement e : mCommunity.getAsJsonArray("accounts")) {
			JsonObject json = e.getAsJsonObject();
			Account a = new Account();
			a.id = json.get("id").getAsInt();
			a.email = json.get("email").getAsString();
			a.password = json.get("password").getAsString();
			a.active = json.get("active").getAsBoolean();
			a.forename = json.get("forename").getAsString();
			a.lastname = json.get("lastname").getAsString();
			a.aboutMe = ContentData.str(json, "aboutMe");
			a.birthday = ContentData.str(json, "birthday");
			a.newsletter = json.get("newsletter").getAsBoolean();
			for (JsonElement s : json.getAsJsonArray("favouredSports")) {
				a.sports.add(s.getAsInt());
			}
			for (JsonElement q : json.getAsJsonArray("outdoorQualifications")) {
				a.qualifications.add(q.getAsInt());
			}
			mAccounts.put(key(a.email), a);
			mNextAccountId = Math.max(mNextAccountId, a.id + 1);
		}
		if (!mData.categories.containsKey(mCommunity.get("conditionCategory").getAsString())) {
			throw new IllegalStateException("community.json: unknown conditionCategory");
		}
	}

	/** Whether the path is one of the community's. */
	boolean handles(String rawPath) {
		return rawPath.startsWith("/api/community/") || rawPath.startsWith("/api/user/") || rawPath.equals("/api/condition")
				|| rawPath.startsWith("/api/condition/") || rawPath.startsWith("/api/platform/data/") || rawPath.startsWith("/mailbox/");
	}

	/** The answer to a community request; the path in segments, the body as sent. */
	ContentApi.Answer answer(String method, List<String> path, Map<String, String> query, byte[] body) {
		JsonObject entity;
		try {
			JsonElement parsed = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
			entity = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
		} catch (RuntimeException e) {
			return status("fail");
		}
		synchronized (mData) {
			return dispatch(method, path, query, entity);
		}
	}

	private ContentApi.Answer dispatch(String method, List<String> path, Map<String, String> query, JsonObject entity) {
		String p = String.join("/", path);
		if (method.equals("GET") && path.size() == 2 && path.get(0).equals("mailbox")) {
			JsonArray mails = mMailboxes.get(key(path.get(1)));
			JsonObject answer = new JsonObject();
			answer.add("mail", mails != null ? mails.deepCopy() : new JsonArray());
			return ContentApi.Answer.json(answer);
		}
		if (method.equals("POST")) {
			switch (p) {
			case "api/community/login":
				return login(entity);
			case "api/community/logout":
				mSessions.remove(text(entity, "token"));
				return status("logged out");
			case "api/community/register":
				return register(entity);
			case "api/community/resendactivationemail":
				return activationMail(entity);
			case "api/community/resetpasswordmail":
				return resetMail(entity);
			case "api/community/changepassword":
				return resetPassword(query.get("hash"), entity);
			default:
				break;
			}
		}
		if (method.equals("GET") && path.size() == 4 && p.startsWith("api/platform/data/")) {
			JsonElement tree = mCommunity.get(path.get(3));
			return tree != null && tree.isJsonObject() ? ContentApi.Answer.json(tree.deepCopy()) : ContentApi.Answer.notFound();
		}
		if (path.size() >= 3 && path.get(1).equals("user")) {
			Account account = accountOfSession(path.get(2), query.get("token"));
			if (path.size() == 3 && method.equals("GET")) {
				return account != null ? ContentApi.Answer.json(profile(account)) : status("fail");
			}
			if (path.size() == 3 && method.equals("PUT")) {
				return account != null ? updateProfile(account, entity) : status("failed");
			}
			if (path.size() == 4 && path.get(3).equals("profileimage") && method.equals("DELETE")) {
				if (account == null || account.imageId == null) {
					return status("failed");
				}
				account.imageId = null;
				return new ContentApi.Answer(204, "application/json; charset=utf-8", new byte[0]);
			}
			if (path.size() == 4 && path.get(3).equals("changepassword") && method.equals("POST")) {
				return changePassword(account, entity);
			}
			if (path.size() == 6 && path.get(3).equals("community") && path.get(5).equals("comment") && method.equals("PUT")) {
				return comment(account, path.get(4), entity);
			}
		}
		if (path.size() == 2 && path.get(1).equals("condition") && method.equals("PUT")) {
			return newCondition(accountOfToken(query.get("token")), entity);
		}
		if (path.size() == 3 && path.get(1).equals("condition") && method.equals("DELETE")) {
			return deleteCondition(accountOfToken(query.get("token")), path.get(2));
		}
		return ContentApi.Answer.notFound();
	}

	// ------------------------------------------------------------------ accounts and sessions

	private ContentApi.Answer login(JsonObject entity) {
		String username = text(entity, "username");
		String password = text(entity, "password");
		String secret = text(entity, "secret");
		if (username.isEmpty() || password.isEmpty()) {
			return status("data missing");
		}
		if (!validSecret(secret)) {
			return status("bad secret");
		}
		Account account = mAccounts.get(key(username));
		if (account == null) {
			return status("sth went wrong");
		}
		if (!account.password.equals(password)) {
			return status("wrong password");
		}
		if (!account.active) {
			return status("user not active - accept tos");
		}
		String token = newToken();
		mSessions.put(token, new Session(account, secret));
		JsonObject answer = new JsonObject();
		answer.addProperty("user", account.id);
		answer.addProperty("token", token);
		return ContentApi.Answer.json(answer);
	}

	/** The app's secret: eight lower-case letters or digits, made anew by each app process. */
	private static boolean validSecret(String secret) {
		return secret.matches("[0-9a-z]{8}");
	}

	private ContentApi.Answer register(JsonObject entity) {
		JsonObject auth = object(entity, "auth");
		JsonObject configuration = object(entity, "configuration");
		String forename = text(entity, "forename");
		String lastname = text(entity, "lastname");
		String email = text(entity, "email");
		String password = text(auth, "password");
		if (forename.isEmpty() || lastname.isEmpty()) {
			return status("name missing");
		}
		if (email.isEmpty() || password.isEmpty() || !email.equalsIgnoreCase(text(auth, "username"))) {
			return status("data missing");
		}
		if (!validEmail(email)) {
			return status("wrong email");
		}
		if (password.length() < MIN_PASSWORD_LENGTH) {
			return status("password too short");
		}
		if (!validSecret(text(auth, "secret"))) {
			return status("data missing");
		}
		if (mAccounts.containsKey(key(email))) {
			return status("email in use");
		}
		Account a = new Account();
		a.id = mNextAccountId++;
		a.email = email;
		a.password = password;
		a.forename = forename;
		a.lastname = lastname;
		a.aboutMe = "";
		// the terms of use accepted, the account is open at once; the mail welcomes and confirms
		a.active = flag(configuration, "acceptGTC");
		a.newsletter = flag(configuration, "oaNewsletterCommon") || flag(configuration, "oaNewsletterSpecial");
		mAccounts.put(key(email), a);
		mail(a, "Willkommen in der Community", "Hallo " + a.forename + ", dein Konto ist angelegt.", text(entity, "mobileAppCommand"));
		return status("success");
	}

	private ContentApi.Answer activationMail(JsonObject entity) {
		Account account = mAccounts.get(key(text(entity, "username")));
		if (account == null) {
			return status("sth went wrong");
		}
		mail(account, "Dein Konto", "Hallo " + account.forename + ", hier ist der Link zu deinem Konto.", "");
		return status("success");
	}

	private ContentApi.Answer resetMail(JsonObject entity) {
		String username = text(entity, "username");
		if (username.isEmpty()) {
			return status("");
		}
		Account account = mAccounts.get(key(username));
		if (account == null) {
			return status("username unkown");
		}
		String hash = newToken();
		mResets.put(hash, account);
		String link = text(entity, "mobileAppCommand");
		mail(account, "Neues Passwort", "Hallo " + account.forename + ", mit diesem Link setzt du ein neues Passwort.",
				link.isEmpty() ? "" : link + "?hash=" + hash);
		return status("success");
	}

	/** A new password through the hash of a reset mail; the hash holds once. */
	private ContentApi.Answer resetPassword(String hash, JsonObject entity) {
		String password = text(entity, "newPassword");
		String repeated = text(entity, "newPasswordRetyped");
		if (password.isEmpty() || repeated.isEmpty()) {
			return status("data missing");
		}
		Account account = hash != null ? mResets.get(hash) : null;
		if (account == null) {
			return status("hashkey invalid");
		}
		if (!password.equals(repeated) || password.length() < MIN_PASSWORD_LENGTH) {
			return status("fail");
		}
		mResets.remove(hash);
		account.password = password;
		return status("success");
	}

	private ContentApi.Answer changePassword(Account account, JsonObject entity) {
		if (account == null) {
			return status("fail");
		}
		String old = text(entity, "oldPassword");
		String password = text(entity, "newPassword");
		String repeated = text(entity, "newPasswordRetyped");
		if (old.isEmpty() || password.isEmpty() || repeated.isEmpty()) {
			return status("data missing");
		}
		if (!account.password.equals(old)) {
			return status("wrong password");
		}
		if (!password.equals(repeated) || password.length() < MIN_PASSWORD_LENGTH) {
			return status("fail");
		}
		account.password = password;
		return status("success");
	}

	/** The account of a session whose token is given for this user id, else null. */
	private Account accountOfSession(String userId, String token) {
		Account account = accountOfToken(token);
		return account != null && String.valueOf(account.id).equals(userId) ? account : null;
	}

	private Account accountOfToken(String token) {
		Session session = token != null ? mSessions.get(token) : null;
		return session != null ? session.account : null;
	}

	private String newToken() {
		byte[] bytes = new byte[16];
		mRandom.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private void mail(Account to, String subject, String text, String link) {
		JsonObject mail = new JsonObject();
		mail.addProperty("to", to.email);
		mail.addProperty("subject", subject);
		mail.addProperty("text", text);
		mail.addProperty("link", link);
		mMailboxes.computeIfAbsent(key(to.email), k -> new JsonArray()).add(mail);
	}

	// ------------------------------------------------------------------ profiles

	/** The profile as the API gives it, with the counts of what the user has published. */
	private JsonObject profile(Account a) {
		JsonObject json = new JsonObject();
		json.addProperty("id", a.id);
		json.addProperty("forename", a.forename);
		json.addProperty("lastname", a.lastname);
		json.addProperty("aboutMe", a.aboutMe);
		if (a.birthday != null) {
			json.addProperty("birthday", a.birthday);
		}
		if (a.imageId != null) {
			JsonObject image = new JsonObject();
			image.addProperty("id", a.imageId);
			json.add("profileImage", image);
		}
		JsonArray sports = new JsonArray();
		a.sports.forEach(sports::add);
		json.add("favouredSports", sports);
		JsonArray qualifications = new JsonArray();
		a.qualifications.forEach(qualifications::add);
		json.add("outdoorQualifications", qualifications);
		JsonObject configuration = new JsonObject();
		configuration.addProperty("oaNewsletterCommon", a.newsletter);
		configuration.addProperty("oaNewsletterSpecial", a.newsletter);
		json.add("configuration", configuration);

		int conditions = 0;
		int comments = 0;
		for (JsonObject o : mData.objects.values()) {
			if (o.has("createdBy") && o.get("createdBy").getAsInt() == a.id) {
				conditions++;
			}
			for (JsonElement c : comments(o)) {
				JsonObject meta = object(c.getAsJsonObject(), "meta");
				if (meta.has("createdBy") && meta.get("createdBy").getAsInt() == a.id) {
					comments++;
				}
			}
		}
		JsonObject author = new JsonObject();
		author.addProperty("name", a.name());
		author.addProperty("publishedToursCount", 0);
		author.addProperty("publishedConditionsCount", conditions);
		author.addProperty("userCommentsCount", comments);
		JsonObject meta = new JsonObject();
		meta.add("authorFull", author);
		json.add("meta", meta);
		return json;
	}

	/** Takes the fields sent (all or none: an empty name or an unknown activity changes nothing). */
	private ContentApi.Answer updateProfile(Account a, JsonObject entity) {
		if ((entity.has("forename") && text(entity, "forename").isEmpty()) || (entity.has("lastname") && text(entity, "lastname").isEmpty())) {
			return status("failed");
		}
		List<Integer> sports = ids(entity, "favouredSports", mCommunity.getAsJsonObject("favouredSports"));
		List<Integer> qualifications = ids(entity, "outdoorQualifications", mCommunity.getAsJsonObject("outdoorQualifications"));
		if (sports == null || qualifications == null) {
			return status("failed");
		}
		String imageId = null;
		if (entity.has("profileImage")) {
			imageId = storeImage(object(entity, "profileImage"), "Profilbild " + a.name());
			if (imageId == null) {
				return status("failed");
			}
		}
		if (entity.has("forename")) {
			a.forename = text(entity, "forename");
		}
		if (entity.has("lastname")) {
			a.lastname = text(entity, "lastname");
		}
		if (entity.has("aboutMe")) {
			a.aboutMe = text(entity, "aboutMe");
		}
		if (imageId != null) {
			a.imageId = imageId;
		}
		if (entity.has("favouredSports")) {
			a.sports = sports;
		}
		if (entity.has("outdoorQualifications")) {
			a.qualifications = qualifications;
		}
		JsonObject configuration = object(entity, "configuration");
		if (configuration.has("oaNewsletterCommon") || configuration.has("oaNewsletterSpecial")) {
			a.newsletter = flag(configuration, "oaNewsletterCommon") || flag(configuration, "oaNewsletterSpecial");
		}
		return ContentApi.Answer.json(profile(a));
	}

	/** The ids of a list sent, each a leaf of the tree; an empty list if none was sent, null if one is unknown. */
	private static List<Integer> ids(JsonObject entity, String field, JsonObject tree) {
		List<Integer> ids = new ArrayList<>();
		if (!entity.has(field)) {
			return ids;
		}
		if (!entity.get(field).isJsonArray()) {
			return null;
		}
		for (JsonElement e : entity.getAsJsonArray(field)) {
			int id;
			try {
				id = e.getAsInt();
			} catch (RuntimeException notANumber) {
				return null;
			}
			if (!isLeaf(tree, id)) {
				return null;
			}
			if (!ids.contains(id)) {
				ids.add(id);
			}
		}
		return ids;
	}

	private static boolean isLeaf(JsonObject node, int id) {
		JsonArray children = node.getAsJsonArray("property");
		if (children == null || children.size() == 0) {
			return node.get("id").getAsInt() == id;
		}
		for (JsonElement child : children) {
			if (isLeaf(child.getAsJsonObject(), id)) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------ conditions and comments

	/**
	 * A new current condition: needs a title and a location ("lon,lat"); it lies in the regions
	 * around its location, carries the user as author, and the objects it relates to list it.
	 */
	private ContentApi.Answer newCondition(Account a, JsonObject entity) {
		if (a == null) {
			return status("fail");
		}
		String title = text(entity, "title").trim();
		if (title.isEmpty()) {
			return status("no title");
		}
		double[] location = location(text(entity, "geometry"));
		if (location == null) {
			return status("no location");
		}
		List<String> regions = regionsAt(location[0], location[1]);
		if (regions.isEmpty()) {
			return status("fail");
		}
		Long inspected = ContentData.parseDateParameter(text(entity, "dayOfInspection"));
		if (entity.has("dayOfInspection") && inspected == null) {
			return status("fail");
		}
		long day = 24L * 60 * 60 * 1000;
		int daysAgo = inspected == null ? 0 : (int) Math.max(0, (ContentData.atHour(System.currentTimeMillis(), 0) - ContentData.atHour(inspected, 0)) / day);

		JsonArray related = new JsonArray();
		if (entity.has("relatedOOI") && entity.get("relatedOOI").isJsonArray()) {
			for (JsonElement r : entity.getAsJsonArray("relatedOOI")) {
				if (!mData.objects.containsKey(r.getAsString())) {
					return status("fail");
				}
				related.add(r.getAsString());
			}
		}
		JsonArray images = storeImages(imagesSent(entity), title, false);
		if (images == null) {
			return status("fail");
		}

		String id = nextObjectId();
		JsonObject condition = new JsonObject();
		condition.addProperty("id", id);
		condition.addProperty("frontendtype", "condition");
		condition.addProperty("title", title);
		condition.addProperty("category", mCommunity.get("conditionCategory").getAsString());
		JsonArray regionList = new JsonArray();
		regions.forEach(regionList::add);
		condition.add("regions", regionList);
		condition.addProperty("inspectedDaysAgo", daysAgo);
		for (String field : new String[] { "longText", "riskDescription", "weatherDescription" }) {
			if (!text(entity, field).trim().isEmpty()) {
				condition.addProperty(field, text(entity, field).trim());
			}
		}
		condition.addProperty("geometry", location[0] + "," + location[1]);
		if (related.size() > 0) {
			condition.add("relatedOOI", related);
		}
		condition.add("images", images);
		condition.addProperty("author", a.name());
		condition.addProperty("createdBy", a.id);
		mData.objects.put(id, condition);
		for (JsonElement r : related) {
			currentConditions(mData.objects.get(r.getAsString())).add(reference(id));
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("id", id);
		return ContentApi.Answer.json(answer);
	}

	private ContentApi.Answer deleteCondition(Account a, String id) {
		JsonObject condition = mData.objects.get(id);
		if (a == null || condition == null || !condition.has("createdBy") || condition.get("createdBy").getAsInt() != a.id) {
			return status("fail");
		}
		mData.objects.remove(id);
		for (JsonObject o : mData.objects.values()) {
			if (o.has("currentConditions")) {
				JsonArray list = currentConditions(o);
				for (int i = list.size() - 1; i >= 0; i--) {
					if (list.get(i).getAsJsonObject().get("id").getAsString().equals(id)) {
						list.remove(i);
					}
				}
			}
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("id", id);
		return ContentApi.Answer.json(answer);
	}

	/**
	 * A comment on a tour or an offer: a text, a rating of one to five stars or photos, at least one
	 * of them; a rating goes into the object's community rating.
	 */
	private ContentApi.Answer comment(Account a, String objectId, JsonObject entity) {
		JsonObject o = mData.objects.get(objectId);
		if (a == null || o == null || !(mData.type(o).equals("tour") || mData.type(o).equals("offer"))) {
			return status("fail");
		}
		if (entity.has("relatedData") && !text(entity, "relatedData").equals(objectId)) {
			return status("fail");
		}
		String description = text(entity, "description").trim();
		int assessment = entity.has("assessment") ? entity.get("assessment").getAsInt() : 0;
		JsonArray imagesSent = imagesSent(entity);
		if (assessment < 0 || assessment > 5 || (description.isEmpty() && assessment == 0 && imagesSent.size() == 0)) {
			return status("fail");
		}
		Long experienced = entity.has("dayOfExperience") ? ContentData.parseDateParameter(text(entity, "dayOfExperience")) : Long.valueOf(System.currentTimeMillis());
		if (experienced == null) {
			return status("fail");
		}
		JsonArray images = storeImages(imagesSent, "", true);
		if (images == null) {
			return status("fail");
		}

		String id = objectId + "-" + (comments(o).size() + 1);
		JsonObject comment = new JsonObject();
		comment.addProperty("id", id);
		comment.addProperty("description", description);
		comment.addProperty("assessment", assessment);
		comment.addProperty("dayOfExperience", ContentData.formatDate(experienced));
		JsonObject imageList = new JsonObject();
		imageList.add("image", images);
		comment.add("images", imageList);
		JsonObject meta = new JsonObject();
		meta.addProperty("author", a.name());
		meta.addProperty("createdBy", a.id);
		comment.add("meta", meta);
		if (!o.has("comments")) {
			JsonObject comments = new JsonObject();
			comments.add("comment", new JsonArray());
			o.add("comments", comments);
		}
		o.getAsJsonObject("comments").getAsJsonArray("comment").add(comment);

		if (assessment > 0 && o.has("rating")) {
			JsonObject rating = o.getAsJsonObject("rating");
			int count = rating.has("communityRatingCount") ? rating.get("communityRatingCount").getAsInt() : 0;
			double average = rating.has("communityRating") ? rating.get("communityRating").getAsDouble() : 0;
			double updated = (average * count + assessment) / (count + 1);
			rating.addProperty("communityRating", Math.round(updated * 10) / 10.0);
			rating.addProperty("communityRatingCount", count + 1);
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("id", id);
		return ContentApi.Answer.json(answer);
	}

	static JsonArray comments(JsonObject o) {
		JsonObject comments = o.getAsJsonObject("comments");
		return comments != null && comments.has("comment") ? comments.getAsJsonArray("comment") : new JsonArray();
	}

	/** The list of current conditions of an object, made if it has none. */
	private static JsonArray currentConditions(JsonObject o) {
		if (!o.has("currentConditions")) {
			JsonObject conditions = new JsonObject();
			conditions.add("currentCondition", new JsonArray());
			o.add("currentConditions", conditions);
		}
		return o.getAsJsonObject("currentConditions").getAsJsonArray("currentCondition");
	}

	private static JsonObject reference(String id) {
		JsonObject ref = new JsonObject();
		ref.addProperty("id", id);
		return ref;
	}

	/** The images of a body: {"images": {"image": [{mimeType, data, title}]}}. */
	private static JsonArray imagesSent(JsonObject entity) {
		JsonObject images = object(entity, "images");
		return images.has("image") && images.get("image").isJsonArray() ? images.getAsJsonArray("image") : new JsonArray();
	}

	/** Keeps a JPEG or PNG sent in Base64 as an image of the data set; its id, or null if it is none. */
	/**
	 * Stores the images sent, each under its own title or else the given one; their references
	 * (marked for the gallery where asked), or null if one of them can't be read.
	 */
	private JsonArray storeImages(JsonArray imagesSent, String untitled, boolean gallery) {
		JsonArray images = new JsonArray();
		for (JsonElement i : imagesSent) {
			JsonObject sent = i.getAsJsonObject();
			String imageTitle = text(sent, "title").isEmpty() ? untitled : text(sent, "title");
			String imageId = storeImage(sent, imageTitle);
			if (imageId == null) {
				return null;
			}
			JsonObject image = new JsonObject();
			image.addProperty("id", imageId);
			image.addProperty("title", imageTitle);
			if (gallery) {
				image.addProperty("gallery", true);
			}
			images.add(image);
		}
		return images;
	}

	private String storeImage(JsonObject image, String title) {
		byte[] bytes;
		try {
			bytes = Base64.getMimeDecoder().decode(text(image, "data"));
		} catch (IllegalArgumentException e) {
			return null;
		}
		boolean jpeg = bytes.length > 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
		boolean png = bytes.length > 8 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
		if (!jpeg && !png) {
			return null;
		}
		int id = 9001;
		while (mData.images.containsKey(String.valueOf(id))) {
			id++;
		}
		mData.images.put(String.valueOf(id), title);
		return String.valueOf(id);
	}

	/** The next free object id: one above the highest numeric id of the data set. */
	private String nextObjectId() {
		long max = 0;
		for (String id : mData.objects.keySet()) {
			if (id.matches("\\d{1,18}")) {
				max = Math.max(max, Long.parseLong(id));
			}
		}
		return String.valueOf(max + 1);
	}

	/** "lon,lat" as the app sends a location; null if it isn't one. */
	private static double[] location(String geometry) {
		String[] parts = geometry.split(",");
		if (parts.length != 2) {
			return null;
		}
		try {
			double lon = Double.parseDouble(parts[0].trim());
			double lat = Double.parseDouble(parts[1].trim());
			return lon >= -180 && lon <= 180 && lat >= -90 && lat <= 90 ? new double[] { lon, lat } : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The smallest regions around the point: those whose box holds it and none of whose sub-regions does. */
	private List<String> regionsAt(double lon, double lat) {
		List<String> ids = new ArrayList<>();
		for (ContentData.Region r : mData.regions.values()) {
			if (!contains(r, lon, lat)) {
				continue;
			}
			boolean smaller = false;
			for (ContentData.Region child : r.children) {
				smaller |= contains(child, lon, lat);
			}
			if (!smaller) {
				ids.add(r.id);
			}
		}
		return ids;
	}

	private static boolean contains(ContentData.Region r, double lon, double lat) {
		if (!r.json.has("bbox")) {
			return false;
		}
		String[] b = r.json.get("bbox").getAsString().split(",");
		return lon >= Double.parseDouble(b[0]) && lat >= Double.parseDouble(b[1]) && lon <= Double.parseDouble(b[2])
				&& lat <= Double.parseDouble(b[3]);
	}

	// ------------------------------------------------------------------ helpers

	private static ContentApi.Answer status(String status) {
		JsonObject answer = new JsonObject();
		answer.addProperty("status", status);
		return ContentApi.Answer.json(answer);
	}

	private static String key(String email) {
		return email.trim().toLowerCase(java.util.Locale.ROOT);
	}

	private static boolean validEmail(String email) {
		return email.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
	}

	private static String text(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
	}

	private static JsonObject object(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
	}

	private static boolean flag(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e != null && e.isJsonPrimitive() && e.getAsBoolean();
	}
}
