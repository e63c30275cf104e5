package de.mirorix.community;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.ApiRequestTask;

/**
 * Maps a server "status" string, read within one request context, to a message with a string
 * resource. Several constants share a status string, such as "success" or "data missing", so a
 * status alone is ambiguous; the context picks the constant.
 */
public enum CommunityMessage implements ApiRequestTask.IMessage {

	//when nothing was entered
	RESET_NO_EMAIL(CommunityMessage.CONTEXT_RESET_PASSWORD, "", R.string.Bitte_gib_eine_Emailadresse_an),
	//when email is not registered
	RESET_WRONG_EMAIL(CommunityMessage.CONTEXT_RESET_PASSWORD, "username unkown", R.string.Die_Emailadresse_ist_falsch),
	//when everything went fine
	RESET_SUCCEEDED(CommunityMessage.CONTEXT_RESET_PASSWORD, "success", R.string.Passwort_zurueckgesetzt),
	//when something went wrong with the backend
	RESET_FAILED(CommunityMessage.CONTEXT_RESET_PASSWORD, "", R.string.Das_Passwort_konnte_nicht_zurueckgesetzt_werden),
	//when the link with the hash-key is not correct anymore
	RESET_INVALID_HASHKEY(CommunityMessage.CONTEXT_RESET_PASSWORD, "hashkey invalid", R.string.Das_Passwort_konnte_nicht_zurueckgesetzt_werden),

	//there was a problem with the credentials
	LOGIN_WRONG_EMAIL(CommunityMessage.CONTEXT_LOGIN, "sth went wrong", R.string.Es_gab_ein_technisches_Problem_bei_der_Anmeldung),
	//email or password does not exist or contains an error
	LOGIN_WRONG_PASSWORD(CommunityMessage.CONTEXT_LOGIN, "wrong password", R.string.Das_Passwort_ist_falsch),
	/**
	 * A distinct server status that shows the same text as a technical login problem.
	 */
	LOGIN_BAD_SECRET(CommunityMessage.CONTEXT_LOGIN, "bad secret", R.string.Es_gab_ein_technisches_Problem_bei_der_Anmeldung),
	//if login was attempted but no credentials were given
	LOGIN_DATA_MISSING(CommunityMessage.CONTEXT_LOGIN, "data missing", R.string.Bitte_gib_eine_Emailadresse_und_ein_Passwort_an),
	//if credentials of an inactive user are entered
	LOGIN_ACCESS_LOCKED(CommunityMessage.CONTEXT_LOGIN, "user not active - accept tos", R.string.Account_nicht_aktiviert),
	//successful login
	LOGIN_SUCCEEDED(CommunityMessage.CONTEXT_LOGIN, "", R.string.Erfolgreich_eingeloggt),
	/**
	 * Default result for a login whose status matches no login or network constant.
	 */
	LOGIN_FAILED(CommunityMessage.CONTEXT_LOGIN, "login failed", R.string.Es_gab_ein_technisches_Problem_bei_der_Anmeldung),

	/**
	 * Found only by a lookup in CONTEXT_LOGOUT; logout() sets no response listener, so the task
	 * never does that lookup itself.
	 */
	LOGOUT_SUCCEEDED(CommunityMessage.CONTEXT_LOGOUT, "logged out", R.string.Erfolgreich_ausgeloggt),

	//if the first/middle/lastname was not given
	REGISTER_NAME_MISSING(CommunityMessage.CONTEXT_REGISTER, "name missing", R.string.Bitte_gib_einen_Vor_und_Nachnamen_an_),
	//if any register-data was missing
	REGISTER_DATA_MISSING(CommunityMessage.CONTEXT_REGISTER, "data missing", R.string.Bitte_gib_eine_EMailadresse_und_ein_Passwort_für_dein_outdooractive_com_Konto_an_),
	//password is too short
	REGISTER_PASSWORD_TOO_SHORT(CommunityMessage.CONTEXT_REGISTER, "password too short", R.string.Das_Passwort_sollte_mindestens_8_Zeichen_lang_sein_),
	//passwords do not match while registration
	REGISTER_PASSWORDS_NOT_EQUAL(CommunityMessage.CONTEXT_REGISTER, "passwords not equal", R.string.Die_beiden_Passwoerter_stimmen_nicht_ueberein_),
	//email did not fulfill requirements of being a correct emailaddress
	REGISTER_WRONG_EMAIL(CommunityMessage.CONTEXT_REGISTER, "wrong email", R.string.Die_Emailadresse_ist_falsch),
	//user already exists in community
	REGISTER_ALREADY_REGISTERED(CommunityMessage.CONTEXT_REGISTER, "email in use", R.string.Diese_EMail_ist_bereits_in_der_outdooractive_Community_registriert_),
	//successfully registered to community
	REGISTER_SUCCEEDED(CommunityMessage.CONTEXT_REGISTER, "success", R.string.Erfolgreich_registriert),

	/**
	 * Found only when the server status is "sth went wrong" in the activation context;
	 * requestConfirmation falls back to ACTIVATION_SUCCEEDED for any other unknown status.
	 */
	ACTIVATION_FAILED(CommunityMessage.CONTEXT_ACTIVATION, "sth went wrong", R.string.Die_Aktivierung_konnte_nicht_durchgefuehrt_werden),
	ACTIVATION_SUCCEEDED(CommunityMessage.CONTEXT_ACTIVATION, "success", R.string.Die_Email_zur_Aktivierung_wurde_versendet_),

	//if any data is missing
	CHANGE_PASSWORD_DATA_MISSING(CommunityMessage.CONTEXT_CHANGE_PASSWORD, "data missing", R.string.Bitte_gib_die_noch_fehlenden_Daten_an_),
	//if old password was incorrect
	CHANGE_PASSWORD_WRONG_PASSWORD(CommunityMessage.CONTEXT_CHANGE_PASSWORD, "wrong password", R.string.Das_Passwort_ist_falsch),
	//everything went fine and new password is set
	CHANGE_PASSWORD_SUCCESS(CommunityMessage.CONTEXT_CHANGE_PASSWORD, "success", R.string.Das_neue_Passwort_wurde_erfolgreich_gesetzt_),
	//backend failed to update password
	CHANGE_PASSWORD_FAILED(CommunityMessage.CONTEXT_CHANGE_PASSWORD, "fail", R.string.Das_neue_Passwort_konnte_nicht_uebernommen_werden_),

	//used for all cases where user tries to update his profile-data
	UPDATE_PROFILE_FAILED(CommunityMessage.CONTEXT_UPDATE_PROFILE, "failed", R.string.Die_Einstellung_konnte_nicht_aktualisiert_werden_),
	/**
	 * Used as the fallback for profile updates, so any status that matches no other constant
	 * counts as success.
	 */
	UPDATE_PROFILE_SUCCESS(CommunityMessage.CONTEXT_UPDATE_PROFILE, "success", R.string.Einstellungen_erfolgreich_geändert),
	/**
	 * Has the same status as NO_NETWORK_RESULT but comes later in the enum, so getByStatus always
	 * returns NO_NETWORK_RESULT first and never this constant.
	 */
	DELETE_PROFILE_IMAGE_SUCCESS(CommunityMessage.CONTEXT_UPDATE_PROFILE, "no result sent", R.string.Einstellungen_erfolgreich_geändert),

	/**
	 * Condition and comment constants with an empty status match only an empty status from the
	 * server, or a response with no status, because optString then returns "".
	 */
	CONDITION_NO_TITLE(CommunityMessage.CONTEXT_NEW_CONDITION, "no title", R.string.Bitte_gib_einen_Titel_fuer_die_aktuelle_Bedingung_an_),
	CONDITION_NO_LOCATION(CommunityMessage.CONTEXT_NEW_CONDITION, "no location", R.string.Es_wurde_kein_Ort_fuer_die_aktuelle_Bedingung_festgelegt_),
	CONDITION_SUCCESS(CommunityMessage.CONTEXT_NEW_CONDITION, "", R.string.Die_aktuelle_Bedingung_wurde_erfolgreich_gesendet_),
	CONDITION_FAILED(CommunityMessage.CONTEXT_NEW_CONDITION, "fail", R.string.Beim_Senden_der_aktuellen_Bedingung_trat_ein_Fehler_auf_),
	CONDITION_DELETION_FAILED(CommunityMessage.CONTEXT_DELETE_CONDITION, "fail", R.string.Die_aktuelle_Bedingung_konnte_nicht_geloescht_werden_),
	CONDITION_DELETION_SUCCESS(CommunityMessage.CONTEXT_DELETE_CONDITION, "", R.string.Die_aktuelle_Bedingung_wurde_erfolgreich_geloescht_),

	COMMENT_SUCCESS(CommunityMessage.CONTEXT_NEW_COMMENT, "", R.string.Die_Daten_wurden_erfolgreich_gesendet_),
	COMMENT_MISSING_DATA(CommunityMessage.CONTEXT_NEW_COMMENT, "", R.string.Bitte_gib_mindestens_eine_Bewertung_einen_Kommentar_oder_ein_Foto_ein_),
	COMMENT_FAILED(CommunityMessage.CONTEXT_NEW_COMMENT, "fail", R.string.Beim_Senden_der_Daten_trat_ein_Fehler_auf_),

	/**
	 * CONTEXT_NETWORK constants match in every context, so their status strings must not be reused
	 * by any other constant.
	 */
	NO_NETWORK_CONNECTION(CommunityMessage.CONTEXT_NETWORK, "no network available", R.string.Der_Vorgang_konnte_nicht_durchgefuehrt_werden_),
	NO_NETWORK_RESULT(CommunityMessage.CONTEXT_NETWORK, "no result sent", R.string.Der_Vorgang_konnte_nicht_durchgefuehrt_werden_);


	/**
	 * Context ids only need to be distinct; their numeric order plays no part in the lookup.
	 */
	public static final int CONTEXT_RESET_PASSWORD = 3;
	public static final int CONTEXT_LOGOUT = 2;
	public static final int CONTEXT_LOGIN = 1;
	public static final int CONTEXT_REGISTER = 4;
	public static final int CONTEXT_UPDATE_PROFILE = 7;
	public static final int CONTEXT_NETWORK = 0;
	public static final int CONTEXT_ACTIVATION = 5;
	public static final int CONTEXT_CHANGE_PASSWORD = 6;
	public static final int CONTEXT_NEW_CONDITION = 8;
	public static final int CONTEXT_DELETE_CONDITION = 9;
	public static final int CONTEXT_NEW_COMMENT = 10;

	private int mContext;
	private String mStatus;
	private int mResId;

	private CommunityMessage(int context, String status, int resId) {
		mContext = context;
		mStatus = status;
		mResId = resId;
	}

	@Override
	public String getName() {
		return this.name();
	}

	@Override
	public int getResourceIdentifier() {
		return mResId;
	}

	/**
	 * Returns the first constant in declaration order whose context is the one given or
	 * CONTEXT_NETWORK and whose status equals the given one; otherwise it returns defaultMessage.
	 * A null status throws NullPointerException, since equals is called on each constant's status.
	 * A declaration with the same status and context as an earlier one can never be returned.
	 */
	public static CommunityMessage getByStatus(int context, String status, CommunityMessage defaultMessage) {
		// network messages match in every context
		for (CommunityMessage m : values()) {
			if ((m.mContext == CONTEXT_NETWORK || m.mContext == context) && m.mStatus.equals(status))
				return m;
		}

		return defaultMessage;
	}
}
