/*
 * Names the portlet, its category and display label; both security filters bind to
 * NEW_RESETPASSWORD.
 */
package web.amfscp.newreset.password.constants;

public class NewResetPasswordPortletKeys {

	public static final String NEW_RESETPASSWORD = "NewResetPassword_Portlet";
	public static final String CATEGORY ="AMFSCP New Registration";
	public static final String DISPLAY_NAME ="New Reset Password";


}
