/*
 * Runs a portlet's reset-password flow. It builds render URLs that carry a CSRF auth token for the
 * pre-OTP, OTP and confirm-password steps, and reads OTP settings from parameter maintenance. It
 * calls external APIs to find the login by phone and date of birth, to request and verify an SMS
 * OTP, and to set the new password. The steps share a ResetPasswordDto that is written to the
 * application-scoped portlet session under RESET_PASSWORD_FORM, so each later step relies on
 * fields set by earlier ones: login id, expiry times, counters and flags. Errors also travel
 * through the session: a redirect stores a message and sends the user to the forgot-password page,
 * where renderSessionError shows it once. When CommonUtil.isDev is true no API is called, and the
 * test* methods fill the dto with fixed values instead.
 */
package web.amfscp.newreset.password.util;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.CommonUtil;
import api.common.amfscp.util.DateUtil;
import api.common.amfscp.util.SiteURLUtil;
import api.impl.amfscp.EmmaTokenApiUtil;
import api.impl.amfscp.SingleLoginApiUtil;

import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;
import svc.amfs.parameter.maintenance.model.ParameterMaintenanceGroup;
import svc.amfs.parameter.maintenance.service.ParameterMaintenanceGroupLocalServiceUtil;
import svc.amfs.parameter.maintenance.service.ParameterMaintenanceLocalServiceUtil;

import web.amfscp.newreset.password.constants.MVCCommandNames;
import web.amfscp.newreset.password.constants.NewResetPasswordConstants;
import web.amfscp.newreset.password.constants.NewResetPasswordPortletKeys;
import web.amfscp.newreset.password.dto.ResetPasswordDto;
import web.amfscp.newreset.password.exception.NewResetPasswordApiException;

public class NewResetPasswordUtil {

	/**
	 * Each API method logs a line before and after its external call.
	 */
	private static Log log = LogFactoryUtil.getLog(NewResetPasswordUtil.class);

	/**
	 * Generic messages thrown as plain Exception when an API returns nothing usable, or returns an
	 * error that no branch maps to a specific status code.
	 */
	private static final String DEFAULT_API_ERROR = "No response or error retrieved from API validateResetPasswordData";
	private static final String DEFAULT_API_ERROR_OTP = "No response or error retrieved from API requestOtp";
	private static final String DEFAULT_API_ERROR_VERIFY_OTP = "No response or error retrieved from API verifyOtp";
	private static final String DEFAULT_API_ERROR_SUBMIT_RESET_PASSWORD = "No response or error retrieved from API submitNewResetPassword";

	/**
	 * The flag is passed unchanged to SiteURLUtil; both URL helpers below pass false.
	 */
	public static String getBasePath(PortletRequest portletRequest, boolean isPrivate) {
		return SiteURLUtil.getBasePath(portletRequest, isPrivate);
	}

	/**
	 * The result is the base path with a constant appended by plain concatenation, so any
	 * separator has to come from the constant itself.
	 */
	public static String getLoginUrl(PortletRequest portletRequest) {
		return getBasePath(portletRequest, false).concat(NewResetPasswordConstants.LOGIN_URL);
	}

	public static String getResetPasswordUrl(PortletRequest portletRequest) {
		return getBasePath(portletRequest, false).concat(NewResetPasswordConstants.FORGOT_PASSWORD_URL);
	}

	/**
	 * Creates a render-phase URL for the portlet named by the request's PORTLET_ID attribute; the
	 * step-URL methods then add the render command and token to it.
	 */
	public static PortletURL getBasePortletUrl(PortletRequest portletRequest) {
	    HttpServletRequest request = PortalUtil.getHttpServletRequest(portletRequest);
	    String portletName = (String) portletRequest.getAttribute("PORTLET_ID");
	    PortletURL portletUrl = PortletURLFactoryUtil.create(request, portletName, PortletRequest.RENDER_PHASE);
	    return portletUrl;
	}
	
	/**
	 * mvcRenderCommandName selects the render command, and the auth token from the current request
	 * lets the target render check CSRF; the three step-URL methods differ only in the command
	 * name.
	 */
	public static String getPreOtpUrl(PortletRequest portletRequest) {
		
		PortletURL portletUrl = getBasePortletUrl(portletRequest);
		
		String authToken = CSRFValidationUtil.authToken(portletRequest);
		portletUrl.getRenderParameters().setValue("mvcRenderCommandName", MVCCommandNames.PRE_OTP_RENDER);
		portletUrl.getRenderParameters().setValue("authToken", authToken);
		
		return portletUrl.toString();
	}
	
	public static String getOtpUrl(PortletRequest portletRequest) {

		PortletURL portletUrl = getBasePortletUrl(portletRequest);
		
		String authToken = CSRFValidationUtil.authToken(portletRequest);
		portletUrl.getRenderParameters().setValue("mvcRenderCommandName", MVCCommandNames.OTP_RENDER);
		portletUrl.getRenderParameters().setValue("authToken", authToken);

		return portletUrl.toString();
	}

	public static String getConfirmNewPasswordUrl(PortletRequest portletRequest) {
		PortletURL portletUrl = getBasePortletUrl(portletRequest);

		String authToken = CSRFValidationUtil.authToken(portletRequest);
		portletUrl.getRenderParameters().setValue("mvcRenderCommandName", MVCCommandNames.RESET_PASSWORD_RENDER);
		portletUrl.getRenderParameters().setValue("authToken", authToken);

		return portletUrl.toString();
	}
	
	/**
	 * Passes this portlet's key to CommonUtil so the key resolves for this portlet and locale;
	 * resetPassword uses it for the same-password text.
	 */
	public static String getMessage(String key, String[] arguments, Locale locale) {
		return CommonUtil.getMessage(key, arguments, locale, NewResetPasswordPortletKeys.NEW_RESETPASSWORD);
	}

	/**
	 * Looks up paramCode within the reset-password parameter group and returns the first matching
	 * row's value. It returns null when no row matches, and also returns null after logging any
	 * exception, so callers cannot tell a missing parameter from a failed lookup.
	 */
	public static String getParamValue(String paramCode) {
		try {
			
			ParameterMaintenanceGroup pg = ParameterMaintenanceGroupLocalServiceUtil.findByCode(NewResetPasswordConstants.PARAM_GROUP_RESET_PASSWORD);
			List<ParameterMaintenance> list = ParameterMaintenanceLocalServiceUtil.findByParameterMaintenanceGroupIdAndParamCode(pg.getParameterMaintenanceGroupId(), paramCode);

			// The double negative is true when the list is null or empty.
			if (!ListUtil.isNotEmpty(list)) {
				return null;
			}

			return list.get(0).getParamValue();
		
		} catch (Exception e) {
			log.error("Error while getParamValue: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Application scope keeps the message across the redirect to the forgot-password page, whose
	 * render reads it through renderSessionError.
	 */
	public static void sendErrorToSession(PortletRequest portletRequest, String errorMessage) {
		PortletSession psession = portletRequest.getPortletSession();
		psession.setAttribute(NewResetPasswordConstants.RESET_PASSWORD_ERR_KEY, errorMessage, PortletSession.APPLICATION_SCOPE);
	}

	/**
	 * A null or empty message skips storing and leaves any earlier message in place; a failing
	 * sendRedirect propagates to the caller.
	 */
	public static void redirectErrorToDefault(ActionRequest actionRequest, ActionResponse actionResponse, String errorMessage) throws Exception {
		if (Validator.isNotNull(errorMessage)) {
			sendErrorToSession(actionRequest, errorMessage);
		}

		String redirectUrl = getResetPasswordUrl(actionRequest);
		actionResponse.sendRedirect(redirectUrl);
	}


	/**
	 * Without a response, or when the redirect fails, the URL is left in the "redirectUrl" request
	 * attribute for the view to follow.
	 */
	public static void redirectErrorToDefault(RenderRequest renderRequest, String errorMessage) {
		redirectErrorToDefault(renderRequest, null, errorMessage);
	}
	
	/**
	 * Without a response, only the redirectUrl attribute is set. With a response, a servlet
	 * redirect is tried, and on any exception the error is logged and the attribute is set
	 * instead.
	 */
	public static void redirectErrorToDefault(RenderRequest renderRequest, RenderResponse renderResponse, String errorMessage) {
		if (Validator.isNotNull(errorMessage)) {
			sendErrorToSession(renderRequest, errorMessage);
		}

		String redirectUrl = getResetPasswordUrl(renderRequest);
		
		if (renderResponse == null) {
			renderRequest.setAttribute("redirectUrl", redirectUrl);
		} else {
			HttpServletResponse httpResponse = PortalUtil.getHttpServletResponse(renderResponse);
			try {
				httpResponse.sendRedirect(redirectUrl);
			} catch (Exception e) {
				log.error(e.getMessage());
				renderRequest.setAttribute("redirectUrl", redirectUrl);
			}	
		}
	}

	/**
	 * Shows a stored message once. A String value is added to SessionErrors as the error key. Any
	 * non-null value, String or not, still hides the default error banner and is removed, so it
	 * never appears on a second render.
	 */
	public static void renderSessionError(RenderRequest renderRequest) {
		PortletSession psession = renderRequest.getPortletSession();
		Object regErrMsgObj = psession.getAttribute(NewResetPasswordConstants.RESET_PASSWORD_ERR_KEY, PortletSession.APPLICATION_SCOPE);

		if (regErrMsgObj != null) {
			if (regErrMsgObj instanceof String) {
				String regErrMsg = regErrMsgObj.toString();

				SessionErrors.add(renderRequest, regErrMsg);

			}
			
			SessionMessages.add(renderRequest, PortalUtil.getPortletId(renderRequest) + ".hideDefaultErrorMessage");
			psession.removeAttribute(NewResetPasswordConstants.RESET_PASSWORD_ERR_KEY, PortletSession.APPLICATION_SCOPE);
		}
	}

	/**
	 * Parses the form's date with DOB_FORMAT; validateResetPassword pairs this with
	 * formatSimpleDob to turn the form's date into the text sent to the lookup API.
	 */
	public static Date parseDob(String text) throws Exception {
		return DateUtil.parseDate(text, NewResetPasswordConstants.DOB_FORMAT);
	}
	
	/**
	 * Reformats with SIMPLE_DATE_FORMAT, passing null as DateUtil's third argument.
	 */
	public static String formatSimpleDob(Date date) throws Exception {
		return DateUtil.formatDate(date, NewResetPasswordConstants.SIMPLE_DATE_FORMAT, null);
	}

	/**
	 * Reads OTP_FIRST_TIMEOUT for the first request and OTP_TIMEOUT otherwise. A missing, empty or
	 * non-integer value leaves the default of 1, because the NumberFormatException is swallowed by
	 * the empty catch.
	 */
	public static int getOtpExpiredTime(boolean isFirstTime) {
		int expiredTimeout = 1;
		try {
			String otpExpVal = getParamValue(isFirstTime ? NewResetPasswordConstants.OTP_FIRST_TIMEOUT : NewResetPasswordConstants.OTP_TIMEOUT);
			
			if (Validator.isNotNull(otpExpVal)) {
				expiredTimeout = Integer.valueOf(otpExpVal);
			}
		} catch (Exception e) {
		}
		return expiredTimeout;
	}

	/**
	 * generateOtp adds this value in minutes to the current time to set the OTP expiry. As above,
	 * it defaults to 1 when the value is absent or not an integer.
	 */
	public static int getOtpValidity() {
		int validity = 1;
		try {
			String validityVal = getParamValue(NewResetPasswordConstants.OTP_VALIDITY);
			
			if (Validator.isNotNull(validityVal)) {
				validity = Integer.valueOf(validityVal);
			}
		} catch (Exception e) {
		}
		return validity;
	}

	/**
	 * Reads OTP_INCORRECT_MAXCOUNT, defaulting to 1. It serves both as the value written into
	 * resendCount on a "tomorrow" reply and as the allowed number of wrong entries in verifyOtp.
	 */
	public static int getOtpResendMaxCount() {
		int maxCount = 1;
		try {
			String maxCountVal = getParamValue(NewResetPasswordConstants.OTP_INCORRECT_MAXCOUNT);
			
			if (Validator.isNotNull(maxCountVal)) {
				maxCount = Integer.valueOf(maxCountVal);
			}
		} catch (Exception e) {
		}
		return maxCount;
	}

	// Keeps the first two and last two characters, masks the rest with "x"
	public static String maskingNumber(String phoneNo) {
		String result = "";
		
		// The set holds the positions to keep, so overlapping indices in short inputs collapse.
		// For example, "98765432" keeps positions 0, 1, 6 and 7 and yields "98xxxx32"; a
		// three-character input keeps every character.
		Set<Integer> indexMask = new HashSet<Integer>();
		indexMask.add(0);
		indexMask.add(1);
		indexMask.add(phoneNo.length() - 1);
		indexMask.add(phoneNo.length() - 2);

		for (int i = 0; i < phoneNo.length();i++) {

			// Each position appends either the original char or the literal "x", so the output has
			// the same length as the input.
			result += (indexMask.contains(i) ? phoneNo.charAt(i) : "x");
		}
		
		return result;
	}

	/**
	 * The lookup result decides the outcome. Code "200" stores data.login_id (null when absent) in
	 * the dto and saves the dto to the session. Another code with "not found" in the message
	 * throws the customer-not-found status with the API's text; any other error throws the generic
	 * exception.
	 */
	public static void validateResetPassword(PortletRequest request, PortletSession psession, ResetPasswordDto dto, Locale locale) throws Exception {
		Date dtBirth = parseDob(dto.getDob());
		String newDtBirth = formatSimpleDob(dtBirth);
		// Only the lookup gets the prefixed number; the OTP transaction names below use the number
		// as entered.
		String phoneNumber = NewResetPasswordConstants.PREFIX_PHONE_NO.concat(dto.getPhoneNumber());
		
		log.info("Calling API validateResetPassword........");
		JSONObject jsonResponse = null;
		// In dev mode no call is made, so jsonResponse stays null and the else branch below runs
		// the stub.
		if(!CommonUtil.isDev(request)) {
			jsonResponse = SingleLoginApiUtil.getLoginIdByPhoneAndDob(phoneNumber, newDtBirth);
		}
		log.info("End Call API validateResetPassword.......");

		if (Validator.isNotNull(jsonResponse)) {			
			if (!jsonResponse.getString("code").trim().equals("200")) {
				String errorMessage = jsonResponse.getString("message").trim();

				if (errorMessage.contains("not found")) {
					throw new NewResetPasswordApiException(NewResetPasswordConstants.SC_CUSTOMER_NOT_FOUND, errorMessage);
				}

				throw new Exception(DEFAULT_API_ERROR);

			} else {
				// A success reply is read as having a data object. A missing login_id stores null,
				// which the OTP and reset calls then pass on.
				String loginId = jsonResponse.getJSONObject("data").has("login_id") ? jsonResponse.getJSONObject("data").getString("login_id").trim() : null;
				dto.setLoginId(loginId);
				psession.setAttribute(NewResetPasswordConstants.RESET_PASSWORD_FORM, dto, PortletSession.APPLICATION_SCOPE);
			}
		} else {
			if (CommonUtil.isDev(request)) {
				testValidateResetPassword(psession, dto);
			} else {
				throw new Exception(DEFAULT_API_ERROR);
			}
		}
	}

	/**
	 * The dev stub sets a fixed login id and saves the dto just as a successful lookup would.
	 */
	public static void testValidateResetPassword(PortletSession psession, ResetPasswordDto dto) throws Exception {
		
		dto.setLoginId("test");
		psession.setAttribute(NewResetPasswordConstants.RESET_PASSWORD_FORM, dto, PortletSession.APPLICATION_SCOPE);
		
	}
	
	public static void generateOtp(PortletRequest request, PortletSession psession, ResetPasswordDto dto, boolean isFirstTime, Locale locale) throws Exception {
		
		// Resend throttle: after the first request, a resendExpiredTime still in the future
		// rejects the call before any API use. The first request skips the check, so an old lock
		// left from an earlier attempt does not block it.
		if (!isFirstTime && Validator.isNotNull(dto.getResendExpiredTime()) && dto.getResendExpiredTime().compareTo(new Date()) > 0) { 
			throw new Exception("Too much request otp at the given time");
		}
		
		// verifyOtp builds the transaction name in the same way, from TRANSACTION_NAME_FMT with
		// $phoneNumber replaced.
		String transactionName = NewResetPasswordConstants.TRANSACTION_NAME_FMT.replace("$phoneNumber", dto.getPhoneNumber());
		
		log.info("Calling API requestOtp........");
		JSONObject jsonResponse = null;
		if(!CommonUtil.isDev(request)) {
			jsonResponse = EmmaTokenApiUtil.requestOTP(NewResetPasswordConstants.SMS_CHANNEL, dto.getLoginId(), transactionName);
		}
		log.info("End Call API requestOtp.......");
		
		if (Validator.isNotNull(jsonResponse)) {
			JSONObject data = jsonResponse.has("data") ? jsonResponse.getJSONObject("data") : null;
			String message = jsonResponse.has("message") ? jsonResponse.getString("message").trim() : null;
			// The timer comes from data.timer and defaults to 0 when data or the field is missing;
			// a 0 timer makes the resend lock equal to the current time.
			int timer = Validator.isNotNull(data) && data.has("timer") ? data.getInt("timer", 0) : 0;
			
			if (!jsonResponse.getString("code").trim().equals("200")) {

				if (Validator.isNotNull(message)) {
					// Messages are matched case-insensitively by substring, in order: "resend
					// otp", then "tomorrow". Any other non-empty message is thrown as a
					// CommonException carrying that text.
					if (message.toLowerCase().contains("resend otp")) {
						throw new NewResetPasswordApiException(NewResetPasswordConstants.SC_OTP_RESEND_FAIL, "failed-resend-otp", null);
						
					} else if (message.toLowerCase().contains("tomorrow")) {
						// Setting resendCount to the maximum records that no more OTPs can be sent
						// today.
						int resendMaxCount = getOtpResendMaxCount();
						dto.setResendCount(resendMaxCount);
						psession.setAttribute(NewResetPasswordConstants.RESET_PASSWORD_FORM, dto, PortletSession.APPLICATION_SCOPE);
						throw new NewResetPasswordApiException(NewResetPasswordConstants.SC_OTP_RETRY_TMRW, "failed-otp-tomorrow", new String[] {String.valueOf(resendMaxCount)});
					} else {
						throw new CommonException(message);
					}
				} else {
					throw new Exception(DEFAULT_API_ERROR_OTP);
				}
			} else {
				// On success, resendCount is incremented, the OTP expires at now plus validity,
				// and resends are locked until now plus timer. Example: at 10:00 with a validity
				// of 3 and a timer of 1, the OTP expires at 10:03, and a non-first request before
				// 10:01 is rejected by the throttle above.
				dto.setResendCount(dto.getResendCount() + 1);
				Calendar cal = CalendarFactoryUtil.getCalendar();
				cal.add(Calendar.MINUTE, getOtpValidity());
				log.info("otp exp: " + cal.getTime());
				dto.setOtpExpiredTime(cal.getTime());
				dto.setTimer(timer);
				
				Calendar resendCal = CalendarFactoryUtil.getCalendar();
				resendCal.add(Calendar.MINUTE, timer);
				log.info("resend exp: " + resendCal.getTime());
				dto.setResendExpiredTime(resendCal.getTime());
				
				psession.setAttribute(NewResetPasswordConstants.RESET_PASSWORD_FORM, dto, PortletSession.APPLICATION_SCOPE);
			}
		} else {
			if (CommonUtil.isDev(request)) {
				testGenerateOtp(psession, dto, isFirstTime);
			} else {
				throw new Exception(DEFAULT_API_ERROR_OTP);	
			}
		}
	}

	/**
	 * Mirrors the success path, but uses the incremented resendCount as the timer, so the resend
	 * lock grows to 1, 2, 3 minutes over repeated requests.
	 */
	public static void testGenerateOtp(PortletSession psession, ResetPasswordDto dto, boolean isFirstTime) throws Exception {
		dto.setResendCount(dto.getResendCount() + 1);
		Calendar cal = CalendarFactoryUtil.getCalendar();
		cal.add(Calendar.MINUTE, getOtpValidity());
		log.info("otp exp: " + cal.getTime());
		int timer = dto.getResendCount();
		dto.setOtpExpiredTime(cal.getTime());
		dto.setTimer(timer);
		
		Calendar resendCal = CalendarFactoryUtil.getCalendar();
		resendCal.add(Calendar.MINUTE, timer);
		log.info("resend exp: " + resendCal.getTime());
		dto.setResendExpiredTime(resendCal.getTime());
		
		psession.setAttribute(NewResetPasswordConstants.RESET_PASSWORD_FORM, dto, PortletSession.APPLICATION_SCOPE);
	}
	
	public static void verifyOtp(PortletRequest request, PortletSession psession, ResetPasswordDto dto, Locale locale) throws Exception {
		
		// Local expiry check: an expiry at or before now rejects without calling the API, while a
		// null expiry skips the check.
		if (Validator.isNotNull(dto.getOtpExpiredTime()) && dto.getOtpExpiredTime().compareTo(new Date()) <= 0) {
			throw new NewResetPasswordApiException(NewResetPasswordConstants.SC_OTP_EXPIRED, "otp.expired", new String[] {String.valueOf(getOtpValidity())}); 
		}
		
		String transactionName = NewResetPasswordConstants.TRANSACTION_NAME_FMT.replace("$phoneNumber", dto.getPhoneNumber());
		
		log.info("Calling API verifyOtp........");
		JSONObject jsonResponse = null;
		if(!CommonUtil.isDev(request)) {
			jsonResponse = EmmaTokenApiUtil.verifyOTP(dto.getLoginId(), transactionName, dto.getOtpCode());
		}
		log.info("End Call API verifyOtp.......");

		if (Validator.isNotNull(jsonResponse)) {

			// A reply without data is treated like no reply and throws the generic verify error.
			if (!jsonResponse.has("data")) {
				throw new Exception(DEFAULT_API_ERROR_VERIFY_OTP);
			}
			
			JSONObject data = jsonResponse.getJSONObject("data");
			boolean isValid = false;

			if (Validator.isNotNull(data) && data.has("isValid")) {
				// isValid is read as a string and lowercased; only "true" gives true, and any
				// other text gives false.
				isValid = Boolean.valueOf(data.getString("isValid").toLowerCase().trim());
			}
			
			String message = jsonResponse.has("message") ? jsonResponse.getString("message").trim() : null;

			// A "200" code with isValid false still fails, and falls through to the same
			// message-based branches as an error code.
			if (!jsonResponse.getString("code").trim().equals("200") || !isValid) {

				if (Validator.isNotNull(message)) {
					int resendMaxCount = getOtpResendMaxCount();
					
					// "not found" or "invalid" counts as a wrong entry. The incremented
					// incorrectCount is saved before throwing, so the count persists into the next
					// request.
					if (message.toLowerCase().contains("not found") || message.toLowerCase().contains("invalid")) {
						dto.setIncorrectCount(dto.getIncorrectCount() + 1);
						psession.setAttribute(NewResetPasswordConstants.RESET_PASSWORD_FORM, dto, PortletSession.APPLICATION_SCOPE);
						
						// Attempts left are counted from incorrectCount. For example, a maximum
						// of 3 and 1 wrong entry leave 2.
						int countLeft = resendMaxCount - dto.getIncorrectCount(); 
						
						// At zero or below, the user is told to retry tomorrow. With a maximum of
						// 3, the third wrong entry leaves 0 and gives the tomorrow status carrying
						// 3.
						if (countLeft > 0) {
							throw new NewResetPasswordApiException(NewResetPasswordConstants.SC_OTP_INVALID, "otp.invalid", new String[] {String.valueOf(countLeft)});
						} else {
							throw new NewResetPasswordApiException(NewResetPasswordConstants.SC_OTP_RETRY_TMRW, "otp.tomorrow", new String[] {String.valueOf(resendMaxCount)});
						}
					} else if (message.toLowerCase().contains("expired")) {
						throw new NewResetPasswordApiException(NewResetPasswordConstants.SC_OTP_EXPIRED, "otp.expired", new String[] {String.valueOf(getOtpValidity())});
					} else if (message.toLowerCase().contains("tomorrow")) {
						throw new NewResetPasswordApiException(NewResetPasswordConstants.SC_OTP_RETRY_TMRW, "otp.tomorrow", new String[] {String.valueOf(resendMaxCount)});
					} else {
						throw new CommonException(message);	
					}
					
				} else {
					throw new Exception(DEFAULT_API_ERROR_VERIFY_OTP);
				}

			} else {
				
				// Only this branch, or the dev stub, sets verified; the dto is saved so the next
				// render sees it.
				dto.setVerified(true);
				psession.setAttribute(NewResetPasswordConstants.RESET_PASSWORD_FORM, dto, PortletSession.APPLICATION_SCOPE);
			}
		} else {
			if (CommonUtil.isDev(request)) {
				
				testVerifyOtp(psession, dto);
			} else {
				throw new Exception(DEFAULT_API_ERROR_VERIFY_OTP);
			}
		}
	}
	
	/**
	 * The dev stub accepts only one fixed code, ignoring case. Any other code raises
	 * incorrectCount and uses the same attempts-left arithmetic as verifyOtp.
	 */
	public static void testVerifyOtp(PortletSession psession, ResetPasswordDto dto) throws Exception {
		
		if (dto.getOtpCode().equalsIgnoreCase("111111")) {
			dto.setVerified(true);
			psession.setAttribute(NewResetPasswordConstants.RESET_PASSWORD_FORM, dto, PortletSession.APPLICATION_SCOPE);
		} else {
			dto.setIncorrectCount(dto.getIncorrectCount() + 1);
			psession.setAttribute(NewResetPasswordConstants.RESET_PASSWORD_FORM, dto, PortletSession.APPLICATION_SCOPE);
			
			int resendMaxCount = getOtpResendMaxCount();
			int countLeft = resendMaxCount - dto.getIncorrectCount(); 
			
			if (countLeft > 0) {
				throw new NewResetPasswordApiException(NewResetPasswordConstants.SC_OTP_INVALID, "otp.invalid", new String[] {String.valueOf(countLeft)});
			} else {
				throw new NewResetPasswordApiException(NewResetPasswordConstants.SC_OTP_RETRY_TMRW, "otp.tomorrow", new String[] {String.valueOf(resendMaxCount)});
			}
		}
	}

	/**
	 * Sends the login id and new password. "200" sets passwordUpdated and saves the dto. On
	 * failure, "not found" in the message gives the customer-not-found status, a present "errors"
	 * field gives the same-as-current status, and anything else gives the generic exception.
	 */
	public static void resetPassword(PortletRequest request, PortletSession psession, ResetPasswordDto dto, Locale locale) throws Exception {
		
		log.info("Calling API newResetPassword........");
		JSONObject jsonResponse = null;
		if(!CommonUtil.isDev(request)) {
			jsonResponse = SingleLoginApiUtil.newResetPassword(dto.getLoginId(), dto.getNewPwd());
		}
		log.info("End Call API newResetPassword.......");
		
		if (Validator.isNotNull(jsonResponse)) {			
			if (!jsonResponse.getString("code").trim().equals("200")) {

				String errorMessage = jsonResponse.getString("message").trim();

				// The errors content is not inspected; whether it is null or empty alone selects
				// the same-password branch below.
				String errors = jsonResponse.has("errors") ? jsonResponse.getString("errors") : null;

				if (errorMessage.contains("not found")) {
					
					throw new NewResetPasswordApiException(NewResetPasswordConstants.SC_CUSTOMER_NOT_FOUND, errorMessage);
				} else if (Validator.isNotNull(errors)) {
					// The API's message is replaced by the localized "same-password" text before
					// it is thrown.
					errorMessage = getMessage("same-password", null, locale);
					throw new NewResetPasswordApiException(NewResetPasswordConstants.SC_PASSWORD_SAME_AS_CURRENT, errorMessage);
				} else {
					throw new Exception(DEFAULT_API_ERROR_SUBMIT_RESET_PASSWORD);
				}
			} else {
				dto.setPasswordUpdated(true);
				psession.setAttribute(NewResetPasswordConstants.RESET_PASSWORD_FORM, dto, PortletSession.APPLICATION_SCOPE);
			}
		} else {
			if (CommonUtil.isDev(request)) {
				testResetPassword(psession, dto);
			} else {
				throw new Exception(DEFAULT_API_ERROR_SUBMIT_RESET_PASSWORD);	
			}
		}
	}
	
	/**
	 * The dev stub marks the password as updated and saves the dto, with no API call.
	 */
	public static void testResetPassword(PortletSession psession, ResetPasswordDto dto) throws Exception {
		
		dto.setPasswordUpdated(true);
		psession.setAttribute(NewResetPasswordConstants.RESET_PASSWORD_FORM, dto, PortletSession.APPLICATION_SCOPE);
		
	}

}
