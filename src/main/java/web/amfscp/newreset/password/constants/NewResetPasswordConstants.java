/*
 * Shared constants for the reset-password flow: date patterns, OTP limits, phone prefixes, channel
 * names, session keys, custom HTTP-style status codes and the keys for a settings group that holds
 * OTP timing values.
 */
package web.amfscp.newreset.password.constants;

public class NewResetPasswordConstants {
	public static final String DEF_AJAX_ERROR = "RXJyb3Igb2NjdXJlZCB3aGlsZSBwcm9jZXNzaW5nIHlvdXIgcmVxdWVzdA==";
	public static final String DOB_FORMAT = "dd/MM/yyyy";
	/**
	 * DOB_FORMAT is day-first, so 05/01/1990 parses as 5 January 1990; SIMPLE_DATE_FORMAT is
	 * year-month-day, giving 1990-01-05 for the same date.
	 */
	public static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd";
	public static final int MAX_OTP_ATTEMPT = 3;
	public static final String ERR_SAME_AS_CURRENT = "must not be equal to their current password";

	public static final String PREFIX_PHONE_NO = "62";
	/**
	 * Derived from PREFIX_PHONE_NO, so it is "+62"; changing the prefix changes both constants.
	 */
	public static final String PREFIX_OTP_PHONE_NO = "+"+PREFIX_PHONE_NO;
	public static final long RESPONSE_TIMEOUT = 1;
	public static final String SMS_CHANNEL = "SMS";
	public static final String EMAIL_CHANNEL = "EMAIL";
	/**
	 * The literal token $phoneNumber stays in the string as written; nothing in this class
	 * substitutes it.
	 */
	public static final String TRANSACTION_NAME_FMT = "forgotPassword [$phoneNumber]";

	public static final String FORGOT_PASSWORD_URL = "/reset-password";
	public static final String LOGIN_URL = "/login";

	/*Session*/
	public static final String RESET_PASSWORD_FORM = "resetPasswordForm";
	/**
	 * Keys for values kept in the session, alongside RESET_PASSWORD_FORM.
	 */
	public static final String DATA_NOT_VALID_KEY="dataNotValid";
	public static final String DATA_NOT_FOUND_KEY="dataNotFound";
	public static final String OTP_EXPIRED_KEY="otpExpired";
	public static final String DATA_FAILED_KEY="dataFailed";
	public static final String RESET_PASSWORD_ERR_KEY="resetPasswordErrorMessage";

	//status code local
	public static final int SC_DATA_NOT_VALID=420;
	/**
	 * Local codes run consecutively from 420 to 425, one per failure case, apart from the 51x
	 * codes below.
	 */
	public static final int SC_SESSION_LOST=421;
	public static final int SC_OTP_INVALID=422;
	public static final int SC_OTP_EXPIRED=423;
	public static final int SC_OTP_RETRY_TMRW=424;
	public static final int SC_OTP_RESEND_FAIL=425;
	
	//status code from API
	public static final int SC_CUSTOMER_NOT_FOUND=510;
	public static final int SC_CUSTOMER_EXIST=511;
	public static final int SC_PASSWORD_SAME_AS_CURRENT=512;
	
	
	
	/**
	 * Group name plus keys for the OTP timing and attempt settings; each key string equals its
	 * constant name.
	 */
	public static final String PARAM_GROUP_RESET_PASSWORD = "RESET_PASSWORD_SETTINGS";
	public static final String OTP_FIRST_TIMEOUT = "OTP_FIRST_TIMEOUT";
	public static final String OTP_TIMEOUT = "OTP_TIMEOUT";
	public static final String OTP_VALIDITY = "OTP_VALIDITY";
	public static final String OTP_INCORRECT_MAXCOUNT = "OTP_INCORRECT_MAXCOUNT";

	public static final String ROLE_ADMINISTRATOR ="Administrator"; 
	public static final String PERMISSION_RESOURCES_NAME = "reset.password"; 
}
