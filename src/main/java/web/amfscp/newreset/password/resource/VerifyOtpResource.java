/*
 * Handles the OTP step of the password reset. After a security check it loads the reset form from
 * the application-scoped portlet session and assembles the code from six separate fields. It
 * stores the code back in the session and runs verification on a worker thread with a time limit.
 * On success it replies with JSON status 200 and the URL of the page for confirming the new
 * password. On failure it replies with status 500, a localized message and, when the exception
 * carries one, a numeric code; three OTP codes are mapped to dedicated note keys. The inner
 * FutureTask reports back to callVerifyOtp through its isDone and exception fields.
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
import com.liferay.portal.kernel.util.Validator;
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

@Component(
		immediate = true, 
		property = { 
				"javax.portlet.name=" + NewResetPasswordPortletKeys.NEW_RESETPASSWORD, 
				"mvc.command.name=" + MVCCommandNames.VERIFY_OTP_RESOURCE 
		},
		service = MVCResourceCommand.class
)
public class VerifyOtpResource implements MVCResourceCommand {

	private static Log log = LogFactoryUtil.getLog(VerifyOtpResource.class);

	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse) throws PortletException {

		PrintWriter pw = null;
		
		// The theme display is read before the try so that its locale is still available to build
		// messages in the catch block.
		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();

		try {
			log.info("=== Verify Otp Reset Password Resource Start ===");

			resourceResponse.setContentType("application/json");
			
			// The writer is taken only for a non-null response, and every later write checks for
			// null in the same way.
			if (Validator.isNotNull(resourceResponse)) {
				pw = resourceResponse.getWriter();
			}
			
			// security check
			SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);
			
			// get Session Reset Password Form
			PortletSession psession = resourceRequest.getPortletSession();
			Object sessionVal = psession.getAttribute(NewResetPasswordConstants.RESET_PASSWORD_FORM, PortletSession.APPLICATION_SCOPE);
			log.info("sessionVal " + sessionVal);
			ResetPasswordDto dto = null;
			if (sessionVal != null) {
				try {
					// A value of another type fails this cast, the exception is dropped and dto
					// stays null, so it is reported as a lost session.
					dto = (ResetPasswordDto) sessionVal;
				} catch (Exception e) {
				}
			}
			
			// validate
			if (dto == null) {
				// The code SC_SESSION_LOST is carried by the exception and copied into the JSON
				// "code" field because it is positive.
				throw new NewResetPasswordException(NewResetPasswordConstants.SC_SESSION_LOST, "no-active-resetpassword");
			}

			// get parameter
			String otpCode1 = ParamUtil.getString(resourceRequest, "otpCode1");
			String otpCode2 = ParamUtil.getString(resourceRequest, "otpCode2");
			String otpCode3 = ParamUtil.getString(resourceRequest, "otpCode3");
			String otpCode4 = ParamUtil.getString(resourceRequest, "otpCode4");
			String otpCode5 = ParamUtil.getString(resourceRequest, "otpCode5");
			String otpCode6 = ParamUtil.getString(resourceRequest, "otpCode6");

			// The six fields are joined in order; "1", "2", "3", "4", "5", "6" gives "123456". A
			// missing field reads as an empty string, which yields a shorter code rather than an
			// error at this point.
			String otpCode = otpCode1.concat(otpCode2).concat(otpCode3).concat(otpCode4).concat(otpCode5).concat(otpCode6);
			
			dto.setOtpCode(otpCode);
			
			// set new session
			psession.setAttribute(NewResetPasswordConstants.RESET_PASSWORD_FORM, dto, PortletSession.APPLICATION_SCOPE);
			
			// This call blocks until the worker finishes or times out, and it throws on failure,
			// which skips the success response.
			callVerifyOtp(resourceRequest, psession, dto, locale);
			
			// response
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", HttpServletResponse.SC_OK);
			// On success the reply carries the URL of the page for confirming the new password,
			// the page the client goes to next.
			jsonResponse.put("url", NewResetPasswordUtil.getConfirmNewPasswordUrl(resourceRequest));
			
			if (Validator.isNotNull(pw)) {
				pw.println(jsonResponse.toString());
			}
			
			log.info("=== Verify Otp Reset Password Resource End ===");
		} catch (Exception e) {
			log.error("Error while Verify Otp Reset Password Resource: " + e.getMessage(), e);

			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			
			if (e instanceof SecurityCheckException) {
				jsonResponse.put("code", NewResetPasswordConstants.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", e.getMessage());
		    }
			else {
				// Both exception types are read as CommonException to get their code and message
				// arguments.
				if (e instanceof NewResetPasswordApiException || e instanceof NewResetPasswordException) {
					
					String msgKey = e.getMessage();
					CommonException ce = (CommonException) e;
					if (ce.getCode() > 0) {
						jsonResponse.put("code", ce.getCode());
						
						// Three codes replace the message key: SC_OTP_INVALID gives
						// "otp-incorrect-note", SC_OTP_EXPIRED gives "otp-expired-note" and
						// SC_OTP_RETRY_TMRW gives "otp-tommorow-note". Any other positive code
						// keeps the exception message as its key and is still sent in "code".
						if (ce.getCode() == NewResetPasswordConstants.SC_OTP_INVALID) {
				    		 msgKey = "otp-incorrect-note";
				    	}
				    	else if (ce.getCode() == NewResetPasswordConstants.SC_OTP_EXPIRED) {
				    		 msgKey = "otp-expired-note";
				    	}
				    	else if (ce.getCode() == NewResetPasswordConstants.SC_OTP_RETRY_TMRW) {
				    		 msgKey = "otp-tommorow-note";
				    	}
					}
					
					// The exception's arguments fill the placeholders of the chosen message.
					jsonResponse.put("errorMessage", NewResetPasswordUtil.getMessage(msgKey, ce.getArgs(), locale));
				}
				else {
					// unexpected error
					jsonResponse.put("errorMessage", NewResetPasswordUtil.getMessage("failed-verify-otp", null, locale));
				}
			}

			if (Validator.isNotNull(resourceResponse)) {
				try {
					// The writer is fetched again because the failure may have happened before pw
					// was assigned. Write errors are dropped so that return true is still reached.
					pw = resourceResponse.getWriter();
					pw.println(jsonResponse.toString());
				}
				catch (Exception ex) {
				}
			}
			
			return true;
		} finally {
			// pw may still be null here, so it is flushed and closed only when it is set.
			if (Validator.isNotNull(pw)) {
				pw.flush();
				pw.close();
			}
		}

		return false;
	}
	
	// Runs NewResetPasswordUtil.verifyOtp on a new single-thread executor and waits up to
	// RESPONSE_TIMEOUT minutes. On timeout it cancels the task with interruption, counts the latch
	// down itself so the await below cannot hang, and records the timeout. The executor is shut
	// down in every case. A task that did not finish leads to a throw: a timeout becomes
	// "failed-verify-otp", which the caller maps to its generic message, and a worker failure is
	// rethrown unchanged.
	private void callVerifyOtp(PortletRequest request, PortletSession psession, ResetPasswordDto dto, Locale locale) throws Exception {
		
		ExecutorService executor = Executors.newSingleThreadExecutor();
	    CountDownLatch latch = new CountDownLatch(1);
       
	    FutureTask ft = new FutureTask(request, psession, dto, locale, latch);
	    boolean isTimeout = false;
	    Future<?> future = executor.submit(ft);
        try {
        	// wait for 1 minute
        	future.get(NewResetPasswordConstants.RESPONSE_TIMEOUT, TimeUnit.MINUTES);
		} catch (TimeoutException tex) {
			log.info("interrupt verifyOtp service call");
			future.cancel(true);
			latch.countDown();
			isTimeout = true;
		} finally {
			executor.shutdownNow();
		}
        
       	// The worker counts down only after setting isDone or exception, so on the normal path
       	// this await makes those writes visible to the reads below.
       	latch.await();
        
       	log.info("calling verifyOtp done");
       
       	// if not done
       	if (!ft.getIsDone()) {
           	
           	// If the timeout hit just as the worker finished, isDone is true and nothing is
           	// thrown.
           	if (isTimeout) {
           		throw new Exception("failed-verify-otp");
           	}
           	else if (ft.getException() != null) {
           		throw ft.getException();
           	}
       	}
	}
	
	// A Runnable that carries the request objects into the worker thread and reports its outcome
	// through isDone and exception.
	class FutureTask implements Runnable {
		
		private PortletRequest request;
	    private PortletSession psession;
	    private ResetPasswordDto dto;
	    private Locale locale;
	    private CountDownLatch latch;
	    private Boolean isDone = false;
	    private Exception exception = null;
	    
	    public FutureTask(PortletRequest request, PortletSession psession, ResetPasswordDto dto, 
	    				   Locale locale, CountDownLatch latch) {
	        this.request = request;
	        this.psession = psession;
	        this.dto = dto;
	        this.locale = locale;
	        this.latch = latch;
	    }
	    
	    public Boolean getIsDone() {
	    	return this.isDone;
	    }
	    
	    public Exception getException() {
	    	return this.exception;
	    }
	    
	    @Override
	    public void run() {
	        try {
	        	log.info("calling verifyOtp service start");
	        	
	           	// A service context built from the request is pushed onto this worker thread,
	           	// because a thread-local set on the request thread is not visible here.
	           	ServiceContext serviceContext = ServiceContextFactory.getInstance(this.getClass().getName(), this.request);
	           	ServiceContextThreadLocal.pushServiceContext(serviceContext);
	        	
	        	// start service call
	        	NewResetPasswordUtil.verifyOtp(this.request, this.psession, this.dto, this.locale);
	        	
	        	this.isDone = true;
	        	log.info("calling verifyOtp service end");
	        } catch (Exception e) {
	        	log.error("Error while calling verifyOtp service: " + e.getMessage(), e);
	        	this.exception = e;
	        	// The failure is recorded first, then the worker's interrupt flag is set; the
	        	// countDown below still runs.
	        	Thread.currentThread().interrupt();
	        }
	        
	        // The latch is released both after success and after a caught exception.
	        this.latch.countDown();
	    }
	}
}
