/*
 * Renders the page shown before the OTP step of the reset flow. After the security check it
 * requires a ResetPasswordDto in the application-scoped portlet session, then exposes the
 * reset-password and OTP URLs for the page's navigation. Unlike the new-password render, it does
 * not check whether the user is verified. A missing form goes through
 * NewResetPasswordUtil.redirectErrorToDefault with the "no-active-resetpassword" key, and every
 * failure renders the error JSP.
 */
package web.amfscp.newreset.password.render;

import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCRenderCommand;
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
			"mvc.command.name=" + MVCCommandNames.PRE_OTP_RENDER
		},
		service = MVCRenderCommand.class
)
public class PreOtpRender implements MVCRenderCommand {

	private static Log log = LogFactoryUtil.getLog(PreOtpRender.class);

	@Override
	public String render(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException {
		// This stays error.jsp unless rendering succeeds.
		String viewPath = MVCCommandNames.JSP_ERROR;
		try {
			log.info("=== Render Pre OTP New Reset Password Start ===");

			SecurityHandlerUtil.check(renderRequest, renderResponse, false);

			ThemeDisplay themeDisplay = (ThemeDisplay)renderRequest.getAttribute(WebKeys.THEME_DISPLAY);
            PortletSession psession = renderRequest.getPortletSession();
            Object sessionVal = psession.getAttribute(NewResetPasswordConstants.RESET_PASSWORD_FORM, PortletSession.APPLICATION_SCOPE);
            log.info("sessionVal " + sessionVal);
            
            ResetPasswordDto dto = null;
            // A value of another type leaves dto null, which is treated the same as no stored
            // form.
            if (sessionVal != null) {
            	try {
            		dto = (ResetPasswordDto) sessionVal;
            	} catch (Exception e) {}
            }
			
			if(dto == null) {
				throw new NewResetPasswordException("no-active-resetpassword");
			}

			String resetPasswordUrl = NewResetPasswordUtil.getResetPasswordUrl(renderRequest);
			String otpUrl = NewResetPasswordUtil.getOtpUrl(renderRequest);

			renderRequest.setAttribute("resetPasswordUrl", resetPasswordUrl);
			renderRequest.setAttribute("otpUrl", otpUrl);

			// Set only after both URLs are built, so a failure building either one leaves the
			// error JSP.
			viewPath = MVCCommandNames.JSP_PRE_OTP;

			log.info("=== Render Pre OTP New Reset Password Start ===");
		} catch (Exception e) {

			log.error("Error while rendering pre otp new reset password, error: " + e.getMessage());

			// check if catch the exception
			if (e instanceof NewResetPasswordException) {
				// The message is the error key, here "no-active-resetpassword", which is the only
				// NewResetPasswordException thrown in this method.
				NewResetPasswordUtil.redirectErrorToDefault(renderRequest, renderResponse, e.getMessage());
				viewPath = MVCCommandNames.JSP_ERROR;
			}

			// if security check exception, please render security page
			if(e instanceof SecurityCheckException) {
				// Returns before viewPath is used, so a security failure always renders
				// error.jsp.
				return MVCCommandNames.JSP_ERROR;
			}
		} 

		return viewPath;
	}

}
