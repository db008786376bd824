/*
 * Renders the OTP entry step of the reset flow and triggers the first OTP send. It loads the
 * ResetPasswordDto from the application-scoped session and redirects straight to the
 * confirm-new-password page when the user is already verified. Otherwise it exposes a masked phone
 * number, navigation URLs and a countdown in minutes. On the first visit, when no resend expiry is
 * set yet, it sends the OTP on a separate single-thread executor and waits up to RESPONSE_TIMEOUT
 * minutes, using a latch so the render thread reads the task's outcome only after it finishes or
 * times out. Errors become request attributes for the OTP page, except reset-flow and security
 * failures, which get the error JSP.
 */
package web.amfscp.newreset.password.render;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCRenderCommand;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCRenderConstants;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.ServiceContextThreadLocal;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.http.HttpServletResponse;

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
			"mvc.command.name=" + MVCCommandNames.OTP_RENDER
		},
		service = MVCRenderCommand.class
)
public class OtpRender implements MVCRenderCommand {
	
	private static Log log = LogFactoryUtil.getLog(OtpRender.class);

	@Override
	public String render(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException {
		// Read before the try so that the locale is also available for error messages in the
		// catch.
		ThemeDisplay themeDisplay = (ThemeDisplay)renderRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();
			
		try {
			
			log.info("=== Render OTP New Reset Password Start ===");

			SecurityHandlerUtil.check(renderRequest, renderResponse, false);
			
            PortletSession psession = renderRequest.getPortletSession();
            Object sessionVal = psession.getAttribute(NewResetPasswordConstants.RESET_PASSWORD_FORM, PortletSession.APPLICATION_SCOPE);
            log.info("sessionVal " + sessionVal);
            ResetPasswordDto dto = null;
            if (sessionVal != null) {
            	try {
            		dto = (ResetPasswordDto) sessionVal;
            	} catch (Exception e) {}
            }
			
			if(dto == null) {
				throw new NewResetPasswordException("no-active-resetpassword");
			}
			
			// if verified already, forward to confirm new password page
			if(dto.getVerified() != null && dto.getVerified()) {
				// Sends an HTTP redirect and returns the skip-dispatch value, so no JSP is
				// included into the response that was already redirected.
				String redirectUrl = NewResetPasswordUtil.getConfirmNewPasswordUrl(renderRequest);
				HttpServletResponse httpResponse = PortalUtil.getHttpServletResponse(renderResponse);
				httpResponse.sendRedirect(redirectUrl);
				return MVCRenderConstants.MVC_PATH_VALUE_SKIP_DISPATCH;
			}

			// PREFIX_OTP_PHONE_NO is put in front of the masked number before it is shown.
			String maskedPhoneNumber = NewResetPasswordUtil.maskingNumber(dto.getPhoneNumber());
			maskedPhoneNumber = NewResetPasswordConstants.PREFIX_OTP_PHONE_NO.concat(maskedPhoneNumber);

			String preOtpUrl = NewResetPasswordUtil.getPreOtpUrl(renderRequest);
			String resetPasswordUrl = NewResetPasswordUtil.getResetPasswordUrl(renderRequest);
			String loginUrl = NewResetPasswordUtil.getLoginUrl(renderRequest);

			renderRequest.setAttribute("maskedPhoneNumber", maskedPhoneNumber);
			renderRequest.setAttribute("preOtpUrl", preOtpUrl);
			renderRequest.setAttribute("resetPasswordUrl", resetPasswordUrl);
			renderRequest.setAttribute("loginUrl", loginUrl);

			// call generate OTP

			if(Validator.isNull(dto.getResendExpiredTime())) {
				// first time
				callGenerateOtp(renderRequest, psession, dto, locale);
				// On the first visit the countdown is the dto's timer, read only after
				// callGenerateOtp returns without throwing.
				renderRequest.setAttribute("fstExpTimeout", dto.getTimer());
			} else {
				// more than 1 time
				Date now = new Date();
				// Gives the remaining minutes until a resend is allowed, never negative: an expiry
				// 90,000 ms ahead gives 1.5, and one already past gives 0.
				long remMs = dto.getResendExpiredTime().getTime() - now.getTime();
				double remainingTime = 0;
				if(remMs > 0) {
					remainingTime = (double) remMs / 60000;
				}
				renderRequest.setAttribute("fstExpTimeout", remainingTime);
			}
			
			log.info("=== Render OTP New Reset Password End ===");

		} catch (Exception e) {
			log.error("Error while rendering otp new reset password, error: " + e.getMessage());

			// Set for every failure so the JSP can tell that an error happened even when the OTP
			// page is still returned.
			renderRequest.setAttribute("isError", true);
			
			// check if catch the exception
			if (e instanceof NewResetPasswordException) {
				NewResetPasswordUtil.redirectErrorToDefault(renderRequest, renderResponse, e.getMessage());
				return MVCCommandNames.JSP_ERROR;
			}
			
			if (e instanceof CommonException) {
				CommonException ce = (CommonException) e;
				// The exception message doubles as a language key, resolved with the exception's
				// arguments; its text then decides which flag the JSP receives.
				String errMsg = NewResetPasswordUtil.getMessage(e.getMessage(), ce.getArgs(), locale);
				if (e.getMessage().contains("tomorrow")) {
					renderRequest.setAttribute("isTomorrow", true);
					renderRequest.setAttribute("errMsg", errMsg);
				} else if (e.getMessage().contains("resend")) {
					renderRequest.setAttribute("isResendFailed", true);
					renderRequest.setAttribute("errMsg", errMsg);
				} else {
					SessionErrors.add(renderRequest, CommonException.class, errMsg);
				}
			} else {
				// Any other exception, including the "failed-send-otp" timeout from
				// callGenerateOtp or a plain exception rethrown from the task, is shown as a
				// failed send.
				renderRequest.setAttribute("isResendFailed", true);
				renderRequest.setAttribute("errMsg", NewResetPasswordUtil.getMessage("failed-send-otp", null, locale));
			}
			// Suppresses the portal's default error message for this portlet, since the errors are
			// shown through the attributes above.
			SessionMessages.add(renderRequest, PortalUtil.getPortletId(renderRequest) + ".hideDefaultErrorMessage");

			// if security check exception, please render security page
			if (e instanceof SecurityCheckException) {
				// Returned only after the error attributes are set; other failures outside the
				// reset flow fall through to the OTP page.
				return MVCCommandNames.JSP_ERROR;
			}
		} 

		// Reached on success and after handled send errors, so the OTP page also renders the error
		// states.
		return MVCCommandNames.JSP_OTP;
	}
	
	// Blocks the render thread until the OTP task finishes or RESPONSE_TIMEOUT minutes pass. It
	// returns normally when the task set isDone. When the task did not, a timeout throws
	// "failed-send-otp" and a recorded task exception is rethrown.
	private void callGenerateOtp(PortletRequest request, PortletSession psession, ResetPasswordDto dto, Locale locale) throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		CountDownLatch latch = new CountDownLatch(1);
		FutureTask ft = new FutureTask(request, psession, dto, locale, latch);
		Future<?> future = executor.submit(ft);
		Boolean isTimeout = false;
		try {
			// The task catches its own exceptions, so get normally returns without an
			// ExecutionException, and the outcome is read from ft instead.
			future.get(NewResetPasswordConstants.RESPONSE_TIMEOUT, TimeUnit.MINUTES);
		} catch (TimeoutException e) {
			// Handle timeout here
			log.info("interrupt requestOtp service call");
			future.cancel(true);
			// Counts down on the task's behalf so latch.await below does not depend on the
			// cancelled task reaching its own countDown; an extra countDown at zero has no effect.
			latch.countDown();

			isTimeout = true;
		} finally {
			// shutdownNow runs on every path, so each call's executor thread is released.
			executor.shutdownNow();
		}

		// CountDownLatch makes the task's writes to isDone and exception visible to this thread
		// once await returns.
		latch.await();
		log.info("calling requestOtp done");
		if(!ft.getIsDone()) {
			if (isTimeout) throw new Exception("failed-send-otp");
			else if (ft.getException() != null) throw ft.getException();
		}
	}
	
	// Runnable that performs one OTP send on the executor thread, records the outcome in isDone
	// and exception for callGenerateOtp, then releases the shared latch.
	class FutureTask implements Runnable {
		private PortletRequest request;
		private PortletSession psession;
		private ResetPasswordDto dto;
		private Locale locale;
		private CountDownLatch latch;

		private Boolean isDone = false;
		private Exception exception = null;

		public FutureTask(PortletRequest request, PortletSession psession, ResetPasswordDto dto, Locale locale, CountDownLatch latch) {
			this.request = request;
			this.psession = psession;
			this.dto = dto;
			this.locale = locale;
			this.latch = latch;
		}

		public Boolean getIsDone() { return this.isDone; }
		public Exception getException() { return this.exception; }

		@Override
		public void run() {
			try {
				log.info("calling requestOtp service start");
				ServiceContext serviceContext = ServiceContextFactory.getInstance(getClass().getName(), request);
				// The ServiceContext is pushed here because it is thread-local and this code runs
				// on the executor's thread, not the request thread.
				ServiceContextThreadLocal.pushServiceContext(serviceContext);
				NewResetPasswordUtil.generateOtp(request, psession, dto, true, locale);
				// Set only after generateOtp returns, so a timeout or an exception leaves it
				// false.
				isDone = true;
				log.info("calling requestOtp service end");
			} catch (Exception e) {
				log.error("Error while calling requestOtp service: " + e.getMessage(), e);
				exception = e;
				Thread.currentThread().interrupt();
			}
			// Outside the try, so the latch is released both after success and after a caught
			// exception.
			latch.countDown();
		}
	}

}
