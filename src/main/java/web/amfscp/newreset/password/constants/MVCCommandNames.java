/*
 * String constants for the portlet's routing: slash-prefixed command names for render and resource
 * requests, and the JSP page paths used as views.
 */
package web.amfscp.newreset.password.constants;

public class MVCCommandNames {
	
	/*VIEW*/
	public static final String PRE_OTP_RENDER="/preOtp";
	public static final String OTP_RENDER="/otp";
	public static final String RESET_PASSWORD_RENDER="/resetPasswordRender";
	/*RESOURCE*/
	public static final String VALIDATION_CAPTCHA_RESOURCE="/validationCaptcha";
	/**
	 * Resource command names follow the same slash-prefixed form as the render names above.
	 */
	public static final String RESET_PASSWORD_RESOURCE="/resetPasswordResource";
	public static final String VERIFY_OTP_RESOURCE="/verifyOtp";
	public static final String RESEND_OTP_RESOURCE="/resendOtp";
	public static final String UPDATE_PASSWORD_RESOURCE="/updatePasswordResource";

	public static final String RESET_RESOURCE ="/reset";

	
	/* RENDER EXTENTION*/
	public static final String JSP_VIEW = "/view.jsp";
	/**
	 * JSP paths also begin with a slash.
	 */
	public static final String JSP_PRE_OTP = "/pre-otp.jsp";
	public static final String JSP_OTP = "/otp.jsp";
	public static final String JSP_RESET_PASSWORD = "/reset-password.jsp";
	public static final String JSP_ERROR = "/error.jsp";
}
