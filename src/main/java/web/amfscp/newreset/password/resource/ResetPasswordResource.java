/*
 * Answers the Ajax call that starts a password reset: it reads a phone number and a date of birth,
 * validates them and replies with JSON. serveResource runs the shared security check, then reuses
 * or creates the ResetPasswordDto in the application-scoped session. It fills the dto with the
 * request values and clears its verification, OTP expiry, timer and resend expiry, then stores it
 * before validation. callValidateData runs NewResetPasswordUtil.validateResetPassword on one
 * worker thread through the inner FutureTask, bounded by RESPONSE_TIMEOUT minutes and coordinated
 * with a CountDownLatch. Success returns status 200 and the URL of the next page, and failures
 * return status 500 with an optional code and a message.
 */
package web.amfscp.newreset.password.resource;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.ServiceContextThreadLocal;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.PrintWriter;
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
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.newreset.password.constants.MVCCommandNames;
import web.amfscp.newreset.password.constants.NewResetPasswordConstants;
import web.amfscp.newreset.password.constants.NewResetPasswordPortletKeys;
import web.amfscp.newreset.password.dto.ResetPasswordDto;
import web.amfscp.newreset.password.exception.NewResetPasswordApiException;
import web.amfscp.newreset.password.exception.NewResetPasswordException;
import web.amfscp.newreset.password.util.NewResetPasswordUtil;

/**
 * The Class ResetPasswordResource.
 */
@Component(
		immediate = true, 
		service = MVCResourceCommand.class, 
		property = {
				"javax.portlet.name=" + NewResetPasswordPortletKeys.NEW_RESETPASSWORD,
				"mvc.command.name=" + MVCCommandNames.RESET_PASSWORD_RESOURCE
		}
)
public class ResetPasswordResource implements MVCResourceCommand{

	/**
	 * Instantiates a new reset password resource.
	 */
	public ResetPasswordResource() {
		
	}
	
	/** The log. */
	private static Log log = LogFactoryUtil.getLog(ResetPasswordResource.class);
	
	/* (non-Javadoc)
	 * @see com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand#serveResource(javax.portlet.ResourceRequest, javax.portlet.ResourceResponse)
	 */
	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException {
		// Declared outside the try so the finally block can flush and close the writer used by
		// either path.
		PrintWriter writer = null;
		
		// Taken before the try so the catch block can localize messages with this locale.
		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();
		
		try{
			log.info("=== New Reset Password Resource Start ===");
			
			//
			// Ajax.
			//
			
			// Ajax response type.
			resourceResponse.setContentType("application/json");
			
			// Ajax response.
			if (resourceResponse != null) {
				writer = resourceResponse.getWriter();
			}
			
			// Must pass before the session is read or changed; on failure the catch block answers
			// with code SC_SESSION_LOST.
			SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);
			
			PortletSession portletSession = resourceRequest.getPortletSession();
			Object sessionVal = portletSession.getAttribute(NewResetPasswordConstants.RESET_PASSWORD_FORM, PortletSession.APPLICATION_SCOPE);
			log.info("sessionVal " + sessionVal);
			ResetPasswordDto dto = null;
			
			// Unlike the resend flow, a missing session value or one of another type does not fail
			// here but starts a new, empty dto.
			if(sessionVal != null) {
				try {
					dto = (ResetPasswordDto)sessionVal;
				}catch(Exception e) {
					dto = new ResetPasswordDto();
				}
			}else{
				dto = new ResetPasswordDto();
			}
			
			String phoneNumber = ParamUtil.getString(resourceRequest, "phoneNumber"); 
			String dob = ParamUtil.getString(resourceRequest, "dob"); 
			
			log.info("phoneNumber : " + phoneNumber);
			log.info("dob : " + dob);
			
			// Strips one leading zero. For example, "0812345678" becomes "812345678", and "00812"
			// becomes "0812". replaceFirst removes the first "0", which is the leading character
			// because the string starts with one.
			if(phoneNumber.startsWith("0")) {
				phoneNumber = phoneNumber.replaceFirst("0", "");
			}
			
			// Clearing verification, OTP expiry, timer and resend expiry means a repeated submit
			// restarts the flow instead of carrying state over from an earlier attempt.
			dto.setValues(phoneNumber, dob);
			dto.setVerified(false);
			dto.setOtpExpiredTime(null);
			dto.setTimer(0);
			dto.setResendExpiredTime(null);
			// Stored before validation runs, so the session holds the submitted values even when
			// validation later fails.
			portletSession.setAttribute(NewResetPasswordConstants.RESET_PASSWORD_FORM, dto, PortletSession.APPLICATION_SCOPE);
			
			// Throws when validation timed out or the worker recorded an exception; otherwise the
			// success reply below is sent.
			callValidateData(resourceRequest, portletSession, dto, locale);
			
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();

			jsonResponse.put("status", HttpServletResponse.SC_OK);
			// The client is given the URL to move to next, built from this request by
			// getPreOtpUrl.
			jsonResponse.put("url", NewResetPasswordUtil.getPreOtpUrl(resourceRequest));
			
			if (writer != null) {
				writer.println(jsonResponse.toString());
			}
			
			log.info("=== New Reset Password Resource End ===");
		}catch (Exception e) {
			log.error("Error while New Reset Password Resource: " + e.getMessage(), e);
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();

			jsonResponse.put("status", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			// NewResetPasswordApiException is tested before CommonException, so it takes its own
			// branch, where its message is returned as is rather than localized.
			if(e instanceof SecurityCheckException) {
				jsonResponse.put("code", NewResetPasswordConstants.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", e.getMessage());
			}else if(e instanceof NewResetPasswordApiException) {
				NewResetPasswordApiException apiException = (NewResetPasswordApiException)e;
				// Codes of zero or less are omitted from the JSON.
				if(apiException.getCode() > 0) {
					jsonResponse.put("code", apiException.getCode());
				}
				jsonResponse.put("errorMessage", e.getMessage());
			}else if(e instanceof CommonException || e instanceof NewResetPasswordException){
				// Only NewResetPasswordException contributes a code. Other CommonException types
				// send just a localized message, with no message arguments passed.
				if(e instanceof NewResetPasswordException) {
					NewResetPasswordException resetException = (NewResetPasswordException)e;
					if(resetException.getCode() > 0) {
						jsonResponse.put("code", resetException.getCode());
					}
				}
				jsonResponse.put("errorMessage", NewResetPasswordUtil.getMessage(e.getMessage(), null, locale));
			}else{
				// Also reached on timeout, because callValidateData then throws a plain Exception,
				// which is answered with no code and the "failed-submit-resetpassword" text.
				jsonResponse.put("errorMessage", NewResetPasswordUtil.getMessage("failed-submit-resetpassword", null, locale));
			}
			
			if (resourceResponse != null) {
				try {
					// Errors while writing the error body are ignored so the method still returns
					// true.
					writer = resourceResponse.getWriter();
					writer.println(jsonResponse.toString());
				}
				catch (Exception ex) {
							
				}
			}
			
			return true;
		} finally {
			// Flushes and closes on both paths, which sends the JSON written above.
			if (writer != null) {
			writer.flush();
			writer.close();
			}
		}
		
		return false;
	}

	/**
	 * Call validate data.
	 *
	 * @param request the request
	 * @param psession the psession
	 * @param dto the dto
	 * @param locale the locale
	 * @throws Exception the exception
	 */
	private void callValidateData(PortletRequest request, PortletSession psession, ResetPasswordDto dto, Locale locale) throws Exception {
		// A fresh single-thread executor is made on each request and shut down in the finally
		// block below.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// Released once, either by the worker after run finishes or by this thread on timeout.
		CountDownLatch latch = new CountDownLatch(1);
		FutureTask task = new FutureTask(request, psession, dto, locale, latch);
		boolean isTimeout = false;
		Future future = executor.submit(task);
		try 
		{
		   // Waits up to RESPONSE_TIMEOUT minutes. run swallows its exceptions, so the result is
		   // read from the task afterwards rather than from get.
		   future.get(NewResetPasswordConstants.RESPONSE_TIMEOUT, TimeUnit.MINUTES);
		}
		catch (TimeoutException e) 
		{
			log.info("interrupt validateResetPasswordData service call");
			// Interrupts the worker, and counting down here lets the await below return even if
			// the worker is still blocked.
			future.cancel(true);
			latch.countDown();
			isTimeout = true;
		}
		finally
		{
			executor.shutdownNow();
		}
		
		// After a normal return this ensures run has reached its end, so isDone and exception are
		// final when read below.
		latch.await();
		
		log.info("calling validateResetPasswordData done");
		
		// Example: validateResetPassword throws a NewResetPasswordApiException, so isDone stays
		// false, isTimeout is false and that exception reaches serveResource, which returns its
		// code and raw message.
		if(!task.getIsDone()) {
			if(isTimeout) {
				throw new Exception("failed-submit-resetpassword");
			}else if(task.getException() != null) {
				throw task.getException();
			}
		}
	}
	
	/**
	 * The Class FutureTask.
	 */
	class FutureTask implements Runnable {
		
		/** The request. */
		private PortletRequest request;
		
		/** The psession. */
		private PortletSession psession;
		
		/** The dto. */
		private ResetPasswordDto dto;
		
		/** The locale. */
		private Locale locale;
		
		/** The latch. */
		private CountDownLatch latch;
		
		/** The is done. */
		private Boolean isDone = false;
		
		/** The exception. */
		private Exception exception = null;
		
		/**
		 * Instantiates a new future task.
		 *
		 * @param request the request
		 * @param psession the psession
		 * @param dto the dto
		 * @param locale the locale
		 * @param latch the latch
		 */
		public FutureTask(PortletRequest request, PortletSession psession, ResetPasswordDto dto, Locale locale, CountDownLatch latch) {
			this.request = request;
			this.psession = psession;
			this.dto = dto;
			this.locale = locale;
			this.latch = latch;
		}
		
		/**
		 * Gets the checks if is done.
		 *
		 * @return the checks if is done
		 */
		public Boolean getIsDone() {
			return isDone;
		}
		
		/**
		 * Gets the exception.
		 *
		 * @return the exception
		 */
		public Exception getException() {
			return exception;
		}

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			// Executes on the worker thread created by callValidateData.
			try{
				log.info("calling validateResetPasswordData service start");
				
				// The service context is thread-local, so it is built from the request and pushed
				// on this thread before validateResetPassword runs.
				ServiceContext serviceContext = ServiceContextFactory.getInstance(this.getClass().getName(), this.request);
				ServiceContextThreadLocal.pushServiceContext(serviceContext);
				
				NewResetPasswordUtil.validateResetPassword(this.request, this.psession, this.dto, this.locale);
				
				// Only reached when validateResetPassword returns without throwing.
				isDone = true;
				
				log.info("calling validateResetPasswordData service end");
			}catch(Exception e) {
				log.error("Error while calling validateResetPasswordData service: " + e.getMessage(), e);
				// Handed back to callValidateData, which rethrows it on the request thread.
				exception = e;
				Thread.currentThread().interrupt();
			}
			
			// Runs after success and after a caught exception alike, releasing the waiting request
			// thread.
			latch.countDown();
		}
		
	}
}
