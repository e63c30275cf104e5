/*
 * Tests CommunityBundles, which keeps LoginData in the "ApplicationPreferences" shared preferences
 * so the app can log in automatically, and the Parcelable round trip of LoginData. Every step uses
 * a new CommunityBundles, so what it reads back comes from the preferences and not from an
 * instance.
 */
package de.mirorix.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import de.mirorix.bundles.LoginData;
import de.mirorix.start.AppTestRunner;

/** The login data kept for the auto-login, stored encrypted by CommunityBundles, and handed between the screens. */
@RunWith(AppTestRunner.class)
public class CommunityBundlesTest {

	private static LoginData loginData(String user, String password, boolean keep) {
		LoginData data = new LoginData();
		data.setUser(user);
		data.setPassword(password);
		data.setRememberData(keep);
		return data;
	}

	@Test
	public void keptLoginDataComesBackFromTheStoreButIsNotReadableThere() {
		Context context = RuntimeEnvironment.getApplication();
		// nothing stored: no auto-login
		assertFalse(new CommunityBundles(context).loadLoginData().autoLogin());

		new CommunityBundles(context).saveLoginData(loginData("anna.berger@example.org", "zirbenweg", true));
		// Dumps all stored preferences as one string to show that neither the password nor the
		// user name appears in it as written.
		String stored = context.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE).getAll().toString();
		assertFalse(stored, stored.contains("zirbenweg"));
		assertFalse(stored, stored.contains("anna.berger"));

		// a later start reads them back
		LoginData loaded = new CommunityBundles(context).loadLoginData();
		assertEquals("anna.berger@example.org", loaded.getUser());
		assertEquals("zirbenweg", loaded.getPassword());
		// Auto-login holds once a user and a password were saved with the keep flag set.
		assertTrue(loaded.autoLogin());

		// after a password change or logout the user stays, the password goes
		new CommunityBundles(context).clearPasswordFromLoginData();
		loaded = new CommunityBundles(context).loadLoginData();
		assertEquals("anna.berger@example.org", loaded.getUser());
		// The cleared password reads back as an empty string, which turns auto-login off.
		assertEquals("", loaded.getPassword());
		assertFalse(loaded.autoLogin());

		// data the user chose not to keep is taken out of the store
		new CommunityBundles(context).saveLoginData(loginData("anna.berger@example.org", "zirbenweg", false));
		// Although user and password are given, saving with the keep flag off leaves nothing to
		// log in with.
		assertFalse(new CommunityBundles(context).loadLoginData().autoLogin());
	}

	@Test
	public void loginDataCrossesBetweenScreensWhole() {
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(loginData("anna.berger@example.org", "zirbenweg", false), 0);
		// The parcel is rewound to its start before reading, or the read would begin after the
		// written data.
		parcel.setDataPosition(0);
		LoginData copy = parcel.readParcelable(LoginData.class.getClassLoader());
		parcel.recycle();
		assertEquals("anna.berger@example.org", copy.getUser());
		assertEquals("zirbenweg", copy.getPassword());
		// The keep flag crosses along with the user and password.
		assertFalse(copy.getKeepData());
		// a login needs both fields
		assertFalse(loginData("anna.berger@example.org", "", true).isLoginReady());
		assertFalse(loginData("", "zirbenweg", true).isLoginReady());
	}
}
