/*
 * Renders the new-password page of the reset flow, but only for a user whose reset form in the
 * portlet session is already marked verified. After the security check it reads the
 * ResetPasswordDto from the application-scoped session and rejects a missing or unverified one
 * with a NewResetPasswordException. Otherwise it exposes the login URL and the company's default
 * password policy minimum length, both as a number and inside a localized hint. Any failure yields
 * the error JSP, and reset-flow failures also go through
 * NewResetPasswordUtil.redirectErrorToDefault with the message key.
 */
package web.amfscp.newreset.password.render;

import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.PasswordPolicy;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCRenderCommand;
import com.liferay.portal.kernel.service.PasswordPolicyLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;

import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.newreset.password.constants.MVCCommandNames;
import web.amfscp.newreset.password.constants.NewResetPasswordConstants;
import web.amfscp.newreset.password.constants.NewResetPasswordPortletKeys;
import web.amfscp.newreset.password.dto.ResetPasswordDto;
import web.amfscp.newreset.password.exception.NewResetPasswordException;
import web.amfscp.newreset.password.util.NewResetPasswordUtil;

@Component (
		immediate = true,
		property = {
			"javax.portlet.name=" + NewResetPasswordPortletKeys.NEW_RESETPASSWORD,
			"mvc.command.name=" + MVCCommandNames.RESET_PASSWORD_RENDER
		},
		service = MVCRenderCommand.class
)
public class NewResetPasswordRender implements MVCRenderCommand {

	private static Log log = LogFactoryUtil.getLog(NewResetPasswordRender.class);

	@Override
	public String render(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException {
		// Only a successful render assigns another JSP path. Any exception returns error.jsp.
		String viewPath = MVCCommandNames.JSP_ERROR;
		try {
			log.info("=== Render Password Page New Reset Password Start ===");

			SecurityHandlerUtil.check(renderRequest, renderResponse, false);
			
			// Needed here for the company id and the locale, which the password policy lookup and
			// the hint message use.
			ThemeDisplay themeDisplay = (ThemeDisplay)renderRequest.getAttribute(WebKeys.THEME_DISPLAY);
            PortletSession psession = renderRequest.getPortletSession();
            Object sessionVal = psession.getAttribute(NewResetPasswordConstants.RESET_PASSWORD_FORM, PortletSession.APPLICATION_SCOPE);
            log.info("sessionVal " + sessionVal);
            ResetPasswordDto dto = null;
            // A stored value of another type is ignored, leaving dto null and leading to the
            // "no-active-resetpassword" error below.
            if (sessionVal != null) {
            	try {
            		dto = (ResetPasswordDto) sessionVal;
            	} catch (Exception e) {}
            }
				
			if(dto == null) {
				throw new NewResetPasswordException("no-active-resetpassword");
			}
			
			// should be user that verified already before rendering this page for change password
			// otherwise, throw error
			
			if (dto.getVerified() == null || !dto.getVerified()) {
				// A null Boolean counts as not verified, so only an explicit true gets past this
				// check.
				throw new NewResetPasswordException("no-success-verification");
			}

			String loginUrl = NewResetPasswordUtil.getLoginUrl(renderRequest);
			renderRequest.setAttribute("loginUrl", loginUrl);
			
			// password policy config
			
			PasswordPolicy passwordPolicy =
					PasswordPolicyLocalServiceUtil.getDefaultPasswordPolicy(themeDisplay.getCompanyId());
			// The minimum length is the single message argument, e.g. a policy minimum of 8 fills
			// the hint with "8"; the same value is also exposed as "pawMinLength" for the JSP.
			String pawHint = NewResetPasswordUtil.getMessage("password-hint",
					new String[] {String.valueOf(passwordPolicy.getMinLength())}, themeDisplay.getLocale());

			renderRequest.setAttribute("pawHint", pawHint);
			renderRequest.setAttribute("pawMinLength", passwordPolicy.getMinLength());
			
			viewPath = MVCCommandNames.JSP_RESET_PASSWORD;
			
			log.info("=== Render Password Page New Reset Password Start ===");
		} catch (Exception e) {
			log.error("Error while rendering password page new reset password, error: " + e.getMessage());
			// check if catch the exception
			if (e instanceof NewResetPasswordException) {
				// The exception message is the error key, e.g. "no-success-verification", and is
				// passed on to redirectErrorToDefault.
				NewResetPasswordUtil.redirectErrorToDefault(renderRequest, renderResponse, e.getMessage());
				viewPath = MVCCommandNames.JSP_ERROR;
			}
			// if security check exception, please render security page
			if (e instanceof SecurityCheckException) {
				// Returns at once; an exception of any other type falls through with viewPath
				// still set to the error JSP.
				return MVCCommandNames.JSP_ERROR;
			}
		}
		return viewPath;
	}

}
