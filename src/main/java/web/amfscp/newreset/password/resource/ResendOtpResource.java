/*
 * Answers the Ajax call that sends a fresh one-time code for a password reset already in progress,
 * replying with a JSON body. serveResource runs the shared security check, reads the
 * ResetPasswordDto held in the application-scoped portlet session, and passes it to callResendOtp.
 * callResendOtp runs NewResetPasswordUtil.generateOtp on one worker thread through the inner
 * FutureTask and waits at most RESPONSE_TIMEOUT minutes, with a CountDownLatch marking the
 * worker's end. Success returns status 200 with the dto's timer, and every failure becomes status
 * 500 with a code and a localized message. A form must already be in the session, or the call
 * fails with SC_SESSION_LOST.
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
 * The Class ResendOtpResource.
 */
@Component(
		immediate = true, 
		service = MVCResourceCommand.class, 
		property = {
				"javax.portlet.name=" + NewResetPasswordPortletKeys.NEW_RESETPASSWORD,
				"mvc.command.name=" + MVCCommandNames.RESEND_OTP_RESOURCE
		}
)
public class ResendOtpResource implements MVCResourceCommand{

	/**
	 * Instantiates a new resend otp resource.
	 */
	public ResendOtpResource() {
		
	}
	
	/** The log. */
	private static Log log = LogFactoryUtil.getLog(ResendOtpResource.class);
	
	/* (non-Javadoc)
	 * @see com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand#serveResource(javax.portlet.ResourceRequest, javax.portlet.ResourceResponse)
	 */
	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException {
		// Declared outside the try so the finally block can flush and close whichever writer the
		// success or error path obtained.
		PrintWriter writer = null;
		
		// Read before the try so the catch block can localize its error messages with this locale.
		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();
		
		try{
			//
			// Ajax.
			//
			
			// Ajax response type.
			resourceResponse.setContentType("application/json");
			
			// Ajax response.
			if (resourceResponse != null) {
				writer = resourceResponse.getWriter();
			}
			
			// Runs before any session state is read; a SecurityCheckException thrown here is
			// answered in the catch block with code SC_SESSION_LOST and its raw message.
			SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);
			
			PortletSession portletSession = resourceRequest.getPortletSession();
			// ResetPasswordResource stores the form under this key and ResetResource removes it.
			Object sessionVal = portletSession.getAttribute(NewResetPasswordConstants.RESET_PASSWORD_FORM, PortletSession.APPLICATION_SCOPE);
			log.info("sessionVal " + sessionVal);
			ResetPasswordDto dto = null;
			
			if(sessionVal != null) {
				// A session value of another type fails the cast and the failure is ignored,
				// leaving dto null so it is handled like an empty session.
				try {
					dto = (ResetPasswordDto)sessionVal;
				}catch(Exception e) {}
			}
			
			if(dto == null) {
				// Lands in the NewResetPasswordException branch of the catch block, where
				// "no-active-resetpassword" is used as a message key and localized.
				throw new NewResetPasswordException(NewResetPasswordConstants.SC_SESSION_LOST, "no-active-resetpassword");
			}
			
			// Returns normally unless the worker timed out or recorded an exception, and in those
			// cases the exception propagates to the catch block below.
			callResendOtp(resourceRequest, portletSession, dto, locale);
			
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();

			jsonResponse.put("status", HttpServletResponse.SC_OK);
			// The worker ran generateOtp against this same dto object, so any timer value it set
			// is the value sent to the client.
			jsonResponse.put("timer", dto.getTimer());
			
			if (writer != null) {
				writer.println(jsonResponse.toString());
			}
		}catch (Exception e) {
			log.error("Error while resend otp reset password: " + e.getMessage(), e);
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();

			jsonResponse.put("status", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			// Maps the exception to the JSON error body. Security failures get SC_SESSION_LOST,
			// this module's exceptions get their own code and localized message, and any other
			// exception gets SC_OTP_RESEND_FAIL.
			if(e instanceof SecurityCheckException) {
				jsonResponse.put("code", NewResetPasswordConstants.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", e.getMessage());
			}else if(e instanceof NewResetPasswordApiException || e instanceof NewResetPasswordException){
				CommonException commonException = (CommonException)e;
				// A code of zero or less is left out of the JSON, so the client receives only
				// status and errorMessage.
				if(commonException.getCode() > 0) {
					jsonResponse.put("code", commonException.getCode());
				}
				// The exception message serves as the message key and is localized with the
				// exception's own arguments.
				jsonResponse.put("errorMessage", NewResetPasswordUtil.getMessage(e.getMessage(), commonException.getArgs(), locale));
			}else{
				// Also reached on timeout, because callResendOtp then throws a plain Exception,
				// which is answered with the "failed-resend-otp" text.
				jsonResponse.put("code", NewResetPasswordConstants.SC_OTP_RESEND_FAIL);
				jsonResponse.put("errorMessage", NewResetPasswordUtil.getMessage("failed-resend-otp", null, locale));
			}
			
			if (resourceResponse != null) {
				try {
					// Any failure while writing the error body is ignored, so the method still
					// returns true.
					writer = resourceResponse.getWriter();
					writer.println(jsonResponse.toString());
				}
				catch (Exception ex) {
							
				}
			}
			
			return true;
		} finally {
			// Runs on both the success and error paths, so the JSON is flushed once the method
			// ends.
			if (writer != null) {
			writer.flush();
			writer.close();
			}
		}
		
		return false;
	}
	
	/**
	 * Call resend otp.
	 *
	 * @param request the request
	 * @param psession the psession
	 * @param dto the dto
	 * @param locale the locale
	 * @throws Exception the exception
	 */
	private void callResendOtp(PortletRequest request, PortletSession psession, ResetPasswordDto dto, Locale locale) throws Exception {
		// A new single-thread executor is made on each call and shut down in the finally block
		// below, so no worker thread outlives the request.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// Counted down once by the worker at the end of run, or by this thread on timeout, so the
		// await below cannot block forever.
		CountDownLatch latch = new CountDownLatch(1);
		FutureTask task = new FutureTask(request, psession, dto, locale, latch);
		boolean isTimeout = false;
		Future future = executor.submit(task);
		try 
		{
		   // run catches its own exceptions, so get normally just waits, and the outcome is read
		   // from the task's fields afterwards.
		   future.get(NewResetPasswordConstants.RESPONSE_TIMEOUT, TimeUnit.MINUTES);
		}
		catch (TimeoutException e) 
		{
			log.info("interrupt resendOtp service call");
			// cancel(true) interrupts the worker, and counting the latch down here releases the
			// await even if the worker never reaches its own countDown. A second countDown at zero
			// has no effect.
			future.cancel(true);
			latch.countDown();
			isTimeout = true;
		}
		finally
		{
			executor.shutdownNow();
		}
		
		// On the normal path this returns once run has finished. After a timeout the latch is
		// already zero, so it returns at once.
		latch.await();
		
		log.info("calling resendOtp done");
		
		// Example: if generateOtp throws a NewResetPasswordException, isDone stays false,
		// isTimeout is false and the stored exception is rethrown. If generation succeeded, isDone
		// is true and nothing is thrown.
		if(!task.getIsDone()) {
			if(isTimeout) {
				throw new Exception("failed-resend-otp");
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
			// Executes on the executor's thread, not the request thread.
			try{
				log.info("calling resendOtp service start");
				
				// ServiceContextThreadLocal holds values per thread, so the context built from the
				// portlet request must be pushed on this worker thread for the services called
				// below.
				ServiceContext serviceContext = ServiceContextFactory.getInstance(this.getClass().getName(), this.request);
				ServiceContextThreadLocal.pushServiceContext(serviceContext);
				
				NewResetPasswordUtil.generateOtp(this.request, this.psession, this.dto, false, this.locale);
				
				// Set only after generateOtp returns without throwing, which is the condition
				// callResendOtp checks first.
				isDone = true;
				
				log.info("calling resendOtp service end");
			}catch(Exception e) {
				log.error("Error while calling resendOtp service: " + e.getMessage(), e);
				// Kept so callResendOtp can rethrow it on the request thread, where the catch
				// block maps it to a JSON error.
				exception = e;
				Thread.currentThread().interrupt();
			}
			
			// Placed after the try/catch so it runs both after success and after a caught
			// exception, releasing the caller's await.
			latch.countDown();
		}
		
	}
}
