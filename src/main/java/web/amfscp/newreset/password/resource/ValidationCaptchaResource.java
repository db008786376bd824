/*
 * Answers a captcha check with JSON, passing validation to ResetCaptchaUtil.checkCaptcha and
 * returning its boolean result under "status".
 */
package web.amfscp.newreset.password.resource;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;

import java.io.PrintWriter;

import javax.portlet.PortletException;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.newreset.password.constants.MVCCommandNames;
import web.amfscp.newreset.password.constants.NewResetPasswordPortletKeys;
import web.amfscp.newreset.password.util.ResetCaptchaUtil;

@Component(
	immediate = true,
	property = {
		"mvc.command.name=" + MVCCommandNames.VALIDATION_CAPTCHA_RESOURCE,
		"javax.portlet.name=" + NewResetPasswordPortletKeys.NEW_RESETPASSWORD
	},
	service = MVCResourceCommand.class
)
public class ValidationCaptchaResource implements MVCResourceCommand {

	private Log log = LogFactoryUtil.getLog(this.getClass());

	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException {

		PrintWriter pw = null;

		try {
			resourceResponse.setContentType("application/json");
			pw = resourceResponse.getWriter();
			
			boolean isCaptchaValid = ResetCaptchaUtil.checkCaptcha(resourceRequest);
			
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			// Here "status" is a boolean, but on the error path it is the integer 500, so clients
			// must tell the two cases apart by the value's type.
			jsonResponse.put("status", isCaptchaValid);
			
			pw.println(jsonResponse.toString());
		} catch (Exception e) {
			// Only the localized message is logged here, with no stack trace.
			log.error("Error Validation Captcha Resource : " + e.getLocalizedMessage());
			
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

			pw.println(jsonResponse.toString());
			
			// The error path returns true, while a normal run returns false below.
			return true;
		} finally {
			pw.flush();
			pw.close();
		}
		return false;
	}

}
