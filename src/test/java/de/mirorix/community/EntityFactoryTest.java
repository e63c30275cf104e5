/*
 * Checks the JSON bodies that EntityFactory builds for login, registration, password change, new
 * conditions and new comments, reading each result back through org.json getters. Every factory
 * call is static and returns a JSONObject that is inspected field by field, so no network is
 * involved. For the condition, the image helper writes a real PNG into the app's cache directory
 * so the factory has a file to read and re-encode, while a second image points at a path with no
 * file. Native graphics mode lets Bitmap compression produce real bytes.
 */
package de.mirorix.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import de.mirorix.bundles.ImageWithTitle;
import de.mirorix.bundles.MapLocation;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.start.AppTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

/** The bodies of the community requests, as EntityFactory builds them from the screens' data. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntityFactoryTest {

	@Test
	public void loginAndRegisterCarryTheCredentialsWithTheAppSecret() throws Exception {
		// The login body sends username and password unchanged next to UserData.getSecret(). The
		// length check pins that secret at eight characters, so a secret of another length fails
		// here.
		JSONObject login = EntityFactory.createLoginOptions("anna.berger@example.org", "zirbenweg");
		assertEquals("anna.berger@example.org", login.getString("username"));
		assertEquals("zirbenweg", login.getString("password"));
		assertEquals(UserData.getSecret(), login.getString("secret"));
		assertEquals(8, UserData.getSecret().length());

		// The false argument shows up as oaNewsletterCommon false, while acceptGTC is true. The
		// scheme argument becomes the start of the activation command. createdIn reads the same
		// value here and in the condition body, which is given no such argument.
		JSONObject register = EntityFactory.createRegisterOptions("Lena", "Hofer", "lena@example.org", "almrausch", false, "wanderapp",
				"wanderregion");
		assertEquals("Lena", register.getString("forename"));
		assertEquals("lena@example.org", register.getJSONObject("auth").getString("username"));
		assertEquals("almrausch", register.getJSONObject("auth").getString("password"));
		assertEquals(UserData.getSecret(), register.getJSONObject("auth").getString("secret"));
		assertTrue(register.getJSONObject("configuration").getBoolean("acceptGTC"));
		assertFalse(register.getJSONObject("configuration").getBoolean("oaNewsletterCommon"));
		assertEquals("wanderregion", register.getJSONObject("meta").getJSONObject("system").getString("createdIn"));
		assertEquals("wanderapp://community/activate", register.getString("mobileAppCommand"));

		// The password change reads its three values from a Bundle under MyAccountFragment's keys.
		// The repeated password is sent along as is; nothing here compares it with the new one.
		Bundle change = new Bundle();
		change.putString(MyAccountFragment.OLD_PASSWORD_KEY, "zirbenweg");
		change.putString(MyAccountFragment.PASSWORD_KEY, "latschenkiefer");
		change.putString(MyAccountFragment.PASSWORD_REPEATED_KEY, "latschenkiefer");
		JSONObject password = EntityFactory.createChangePasswordOptions(change);
		assertEquals("zirbenweg", password.getString("oldPassword"));
		assertEquals("latschenkiefer", password.getString("newPassword"));
		assertEquals("latschenkiefer", password.getString("newPasswordRetyped"));
	}

	@Test
	public void conditionSendsItsLocationAsLonLatAndOnlyTheFieldsFilledIn() throws Exception {
		// Latitude and longitude are set separately, but the body's geometry must come out
		// longitude first, as 11.4921,47.2151.
		RoutingAddress address = new RoutingAddress(Locale.GERMANY);
		address.setLatitude(47.2151);
		address.setLongitude(11.4921);
		address.setFeatureName("Tulfeinalm");
		Condition condition = new Condition();
		// The blanks around the title are trimmed in the body.
		condition.setTitle("  Weg vereist ");
		condition.setLocation(new MapLocation(address));
		condition.setRelatedObjectId("1102");
		condition.setRiskDescription("Glatteis");
		// dayOfInspection is only checked for the shape yyyy-MM-ddTHH:mm:ssZ, so the asserts do
		// not depend on which day or zone the milliseconds fall in.
		condition.setDate("Heute", 1_700_000_000_000L);
		ArrayList<ImageWithTitle> images = new ArrayList<>();
		images.add(image("Eis am Weg"));
		// A path with no file behind it; the factory must drop this picture rather than fail the
		// whole body.
		images.add(new ImageWithTitle(new File("/nowhere/missing.jpg").getPath(), null));
		condition.setImages(images);

		// longText and weatherDescription were never set, so their keys must be absent rather than
		// sent empty.
		JSONObject entity = EntityFactory.createNewConditionOptions(condition);
		assertEquals("Weg vereist", entity.getString("title"));
		assertEquals("11.4921,47.2151", entity.getString("geometry"));
		assertEquals("1102", entity.getJSONArray("relatedOOI").getString(0));
		assertEquals("Glatteis", entity.getString("riskDescription"));
		assertFalse(entity.has("longText"));
		assertFalse(entity.has("weatherDescription"));
		assertTrue(entity.getString("dayOfInspection").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
		assertEquals("wanderregion", entity.getJSONObject("meta").getJSONObject("system").getString("createdIn"));
		// the picture that can't be read is left out, the other goes as JPEG
		assertEquals(1, entity.getJSONObject("images").getJSONArray("image").length());
		JSONObject sent = entity.getJSONObject("images").getJSONArray("image").getJSONObject(0);
		assertEquals("Eis am Weg", sent.getString("title"));
		assertEquals("image/jpeg", sent.getString("mimeType"));
		// The picture went in as PNG. The first two decoded bytes, 0xff 0xd8, are the JPEG start
		// marker, which shows the factory re-encodes the file instead of passing it through.
		byte[] jpeg = Base64.decode(sent.getString("data"), Base64.DEFAULT);
		assertEquals(0xff, jpeg[0] & 0xff);
		assertEquals(0xd8, jpeg[1] & 0xff);
	}

	@Test
	public void commentSendsRatingAndTextForItsObject() throws Exception {
		Comment comment = new Comment();
		comment.setRelatedObjectId("1102");
		comment.setNumberOfStars(4);
		comment.setDate(1_700_000_000_000L);
		// A comment with stars but no text: relatedData carries the object id as a plain string,
		// and description and images are left out.
		JSONObject entity = EntityFactory.createNewCommentOptions(comment);
		assertEquals("1102", entity.getString("relatedData"));
		assertEquals(4, entity.getInt("assessment"));
		assertFalse(entity.has("description"));
		assertFalse(entity.has("images"));

		comment.setDescription("Wunderbar ruhig am Morgen.");
		// Zero stars counts as no rating, so with a description added, assessment disappears from
		// the body.
		comment.setNumberOfStars(0);
		entity = EntityFactory.createNewCommentOptions(comment);
		assertEquals("Wunderbar ruhig am Morgen.", entity.getString("description"));
		assertFalse(entity.has("assessment"));
	}

	/** A photo as the camera leaves it in a file. */
	private static ImageWithTitle image(String title) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3a6ea5);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ImageWithTitle image = new ImageWithTitle(file.getPath(), null);
		image.setTitle(title);
		return image;
	}
}
