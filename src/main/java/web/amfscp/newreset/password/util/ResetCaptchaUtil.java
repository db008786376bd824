package web.amfscp.newreset.password.util;

import com.liferay.captcha.util.CaptchaUtil;
import com.liferay.portal.kernel.captcha.CaptchaException;

import javax.portlet.ResourceRequest;

/**
 * Answers whether the portal's captcha check passes for the request.
 */
public class ResetCaptchaUtil {

	public static boolean checkCaptcha(ResourceRequest resourceRequest) throws Exception {
		try {
			CaptchaUtil.check(resourceRequest);
			return true;
		} catch (CaptchaException e) {
			return false;
		}
	}

}
