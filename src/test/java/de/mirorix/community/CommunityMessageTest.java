/*
 * Tests CommunityMessage.getByStatus, which maps an API status string to a message constant within
 * the context of the request. It returns the given fallback when that context does not know the
 * status. An empty status means success in several contexts. The network statuses mean the same in
 * every context except the profile update, where "no result sent" has a meaning of its own.
 */
package de.mirorix.community;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import de.mirorix.start.AppTestRunner;

/** The message the community screens show for each answer of the API, read in its request's context. */
@RunWith(AppTestRunner.class)
public class CommunityMessageTest {

	/**
	 * A null fallback in the tests below shows the result came from a real match.
	 */
	private static CommunityMessage get(int context, String status, CommunityMessage fallback) {
		return CommunityMessage.getByStatus(context, status, fallback);
	}

	@Test
	public void loginAnswersGiveTheirMessagesAndUnknownOnesTheFallback() {
		// an answer without a status is the logged-in user
		assertEquals(CommunityMessage.LOGIN_SUCCEEDED, get(CommunityMessage.CONTEXT_LOGIN, "", CommunityMessage.LOGIN_FAILED));
		assertEquals(CommunityMessage.LOGIN_WRONG_PASSWORD, get(CommunityMessage.CONTEXT_LOGIN, "wrong password", CommunityMessage.LOGIN_FAILED));
		// "sth went wrong" in the login context means the e-mail address is wrong.
		assertEquals(CommunityMessage.LOGIN_WRONG_EMAIL, get(CommunityMessage.CONTEXT_LOGIN, "sth went wrong", CommunityMessage.LOGIN_FAILED));
		assertEquals(CommunityMessage.LOGIN_ACCESS_LOCKED,
				get(CommunityMessage.CONTEXT_LOGIN, "user not active - accept tos", CommunityMessage.LOGIN_FAILED));
		assertEquals(CommunityMessage.LOGIN_DATA_MISSING, get(CommunityMessage.CONTEXT_LOGIN, "data missing", CommunityMessage.LOGIN_FAILED));
		// A status the context does not know returns the fallback unchanged.
		assertEquals(CommunityMessage.LOGIN_FAILED, get(CommunityMessage.CONTEXT_LOGIN, "teapot", CommunityMessage.LOGIN_FAILED));
		// a status of another context is unknown here
		assertEquals(CommunityMessage.LOGIN_FAILED, get(CommunityMessage.CONTEXT_LOGIN, "email in use", CommunityMessage.LOGIN_FAILED));
	}

	@Test
	public void sameStatusMeansWhatItsContextSays() {
		// The same "success" gives a different constant in each context.
		assertEquals(CommunityMessage.REGISTER_SUCCEEDED, get(CommunityMessage.CONTEXT_REGISTER, "success", null));
		assertEquals(CommunityMessage.RESET_SUCCEEDED, get(CommunityMessage.CONTEXT_RESET_PASSWORD, "success", null));
		assertEquals(CommunityMessage.CHANGE_PASSWORD_SUCCESS, get(CommunityMessage.CONTEXT_CHANGE_PASSWORD, "success", null));
		assertEquals(CommunityMessage.REGISTER_DATA_MISSING, get(CommunityMessage.CONTEXT_REGISTER, "data missing", null));
		assertEquals(CommunityMessage.CHANGE_PASSWORD_DATA_MISSING, get(CommunityMessage.CONTEXT_CHANGE_PASSWORD, "data missing", null));
		assertEquals(CommunityMessage.CHANGE_PASSWORD_WRONG_PASSWORD, get(CommunityMessage.CONTEXT_CHANGE_PASSWORD, "wrong password", null));
		assertEquals(CommunityMessage.REGISTER_ALREADY_REGISTERED, get(CommunityMessage.CONTEXT_REGISTER, "email in use", null));
		// a new condition or comment answered without a status went through
		assertEquals(CommunityMessage.CONDITION_SUCCESS, get(CommunityMessage.CONTEXT_NEW_CONDITION, "", CommunityMessage.CONDITION_FAILED));
		assertEquals(CommunityMessage.CONDITION_NO_TITLE, get(CommunityMessage.CONTEXT_NEW_CONDITION, "no title", CommunityMessage.CONDITION_FAILED));
		assertEquals(CommunityMessage.COMMENT_SUCCESS, get(CommunityMessage.CONTEXT_NEW_COMMENT, "", CommunityMessage.COMMENT_FAILED));
		// The fallback given here is COMMENT_SUCCESS, so getting COMMENT_FAILED shows "fail" was
		// matched.
		assertEquals(CommunityMessage.COMMENT_FAILED, get(CommunityMessage.CONTEXT_NEW_COMMENT, "fail", CommunityMessage.COMMENT_SUCCESS));
		assertEquals(CommunityMessage.CONDITION_DELETION_SUCCESS, get(CommunityMessage.CONTEXT_DELETE_CONDITION, "", CommunityMessage.CONDITION_DELETION_FAILED));
	}

	@Test
	public void networkTroubleIsReportedInEveryContext() {
		// A null fallback in this loop shows each context matches both network statuses itself.
		for (int context : new int[] { CommunityMessage.CONTEXT_LOGIN, CommunityMessage.CONTEXT_REGISTER, CommunityMessage.CONTEXT_NEW_CONDITION,
				CommunityMessage.CONTEXT_NEW_COMMENT }) {
			assertEquals(CommunityMessage.NO_NETWORK_CONNECTION, get(context, "no network available", null));
			assertEquals(CommunityMessage.NO_NETWORK_RESULT, get(context, "no result sent", null));
		}
		// but an empty answer to a profile change is the deleted profile image
		assertEquals(CommunityMessage.DELETE_PROFILE_IMAGE_SUCCESS,
				get(CommunityMessage.CONTEXT_UPDATE_PROFILE, "no result sent", CommunityMessage.UPDATE_PROFILE_SUCCESS));
		// and any other answer to it a success
		assertEquals(CommunityMessage.UPDATE_PROFILE_SUCCESS, get(CommunityMessage.CONTEXT_UPDATE_PROFILE, "", CommunityMessage.UPDATE_PROFILE_SUCCESS));
		// "failed" is matched to the failure even though the fallback passed is success.
		assertEquals(CommunityMessage.UPDATE_PROFILE_FAILED, get(CommunityMessage.CONTEXT_UPDATE_PROFILE, "failed", CommunityMessage.UPDATE_PROFILE_SUCCESS));
	}
}
