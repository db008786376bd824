/*
 * Handles the final step of a password reset. After a security check it loads the reset form from
 * the application-scoped portlet session and requires the form to be marked verified. It then
 * validates the new password against the company's default policy and confirms the login exists
 * both as a loyalty account and as a portal user. The reset itself runs on a worker thread with a
 * time limit. On success it writes an audit entry, removes the session form and replies with JSON
 * status 200; any exception becomes JSON status 500 with a localized message and, for some types,
 * a numeric code. The inner FutureTask reports back to callResetPassword through its isDone and
 * exception fields.
 */
package web.amfscp.newreset.password.resource;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.exception.UserPasswordException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.PasswordPolicy;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.service.PasswordPolicyLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.ServiceContextThreadLocal;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.security.pwd.PwdToolkitUtil;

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

import svc.amfscp.audittrail.service.AuditTrailLocalServiceUtil;
import svc.amfscp.loyalty.dto.LoyaltyAccountDto;
import svc.amfscp.loyalty.service.LoyaltyLocalServiceUtil;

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
				"mvc.command.name=" + MVCCommandNames.UPDATE_PASSWORD_RESOURCE 
		},
		service = MVCResourceCommand.class
)
public class UpdatePasswordResource implements MVCResourceCommand {

	private static Log log = LogFactoryUtil.getLog(UpdatePasswordResource.class);

	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse) throws PortletException {

		PrintWriter pw = null;
		
		// The theme display is read before the try so that its locale is still available to build
		// messages in the catch block.
		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();

		try {
			log.info("=== Update Password Resource Start ===");

			resourceResponse.setContentType("application/json");
			// The writer is taken early so that both the success path and the error path print to
			// it; the finally block flushes and closes it.
			pw = resourceResponse.getWriter();
			
			// security check
			SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);
			
			// get Session Reset Password Form
			PortletSession psession = resourceRequest.getPortletSession();
			// APPLICATION_SCOPE puts the form under the same key that VerifyOtpResource reads and
			// writes, so the two steps share one form per session.
			Object sessionVal = psession.getAttribute(NewResetPasswordConstants.RESET_PASSWORD_FORM, PortletSession.APPLICATION_SCOPE);
			log.info("sessionVal " + sessionVal);
			ResetPasswordDto dto = null;
			if (sessionVal != null) {
				try {
					// A value of another type fails this cast, the exception is dropped and dto
					// stays null, so it is reported the same way as a missing form.
					dto = (ResetPasswordDto) sessionVal;
				} catch (Exception e) {
				}
			}

			// validate
			if (dto == null) {
				// The code SC_SESSION_LOST is carried by the exception, and the catch block copies
				// it into the JSON "code" field because it is positive.
				throw new NewResetPasswordException(NewResetPasswordConstants.SC_SESSION_LOST, "no-active-resetpassword");
			}
			
			// A null verified flag counts as not verified, so the reset proceeds only when the
			// flag is explicitly true.
			if (dto.getVerified() == null || !dto.getVerified()) {
				throw new NewResetPasswordException("no-success-verification");
			}

			// get parameter
			String newPwd = ParamUtil.getString(resourceRequest, "newPwd");
			String confirmPwd = ParamUtil.getString(resourceRequest, "confirmPwd");
			
			// validate
			PasswordPolicy passwordPolicy = PasswordPolicyLocalServiceUtil.getDefaultPasswordPolicy(themeDisplay.getCompanyId());
			// Policy violations or a mismatch between the two entries surface as
			// UserPasswordException subclasses, which the catch block turns into messages.
			PwdToolkitUtil.validate(themeDisplay.getCompanyId(), 0, newPwd, confirmPwd, passwordPolicy);
			
			// get User
			String userName = dto.getLoginId();
			LoyaltyAccountDto la = LoyaltyLocalServiceUtil.getLoyaltyAccountByUsername(userName);
			// The login id must match both a loyalty account and a portal user's screen name in
			// this company; if either is missing, the reset is refused.
			User user = UserLocalServiceUtil.fetchUserByScreenName(themeDisplay.getCompanyId(), userName);
			
			if (la == null || user == null) {
				// data master not exist
				throw new NewResetPasswordException("user-data-not-found");
			}
			log.info("user exist");
			
			// The confirmation value is stored as the new password; validate above has already
			// accepted the pair.
			dto.setNewPwd(confirmPwd);
			
			// This call blocks until the worker finishes or times out, and it throws on failure. A
			// throw skips the audit entry and the session removal below, so the verified form
			// stays in the session.
			callResetPassword(resourceRequest, psession, dto, locale);
			
			// auditTrail
			String auditAction = "UPDATE";
			// The audit entry records the user's primary key as a string, together with the action
			// UPDATE.
			AuditTrailLocalServiceUtil.saveAuditTrail(resourceRequest, User.class.getSimpleName(), String.valueOf(user.getPrimaryKey()), user, auditAction);
			
			// clear Session
			psession.removeAttribute(NewResetPasswordConstants.RESET_PASSWORD_FORM, PortletSession.APPLICATION_SCOPE);
			
			// response
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			// The status code is sent in the JSON body rather than as the response status.
			jsonResponse.put("status", HttpServletResponse.SC_OK);
			
			pw.println(jsonResponse.toString());
			
			log.info("=== Update Password Resource End ===");
		} catch (Exception e) {
			log.error("Error while Update Password Resource: " + e.getMessage(), e);

			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			
			// Security check failures are reported as a lost session and keep their raw message.
			if (e instanceof SecurityCheckException) {
				jsonResponse.put("code", NewResetPasswordConstants.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", e.getMessage());
		    }
			else {
				// message on check validation
				if (e.getMessage() != null && e.getMessage().contains(NewResetPasswordConstants.ERR_SAME_AS_CURRENT)) {
					// This check comes before any type check, so a message containing
					// ERR_SAME_AS_CURRENT yields "same-password" whatever the exception's type.
					jsonResponse.put("errorMessage", NewResetPasswordUtil.getMessage("same-password", null, locale));
				}
				else if (e instanceof UserPasswordException) {
                    if (e instanceof UserPasswordException.MustBeLonger) {
                    	
    					// The policy minimum becomes the message argument; with minLength 8, the
    					// key "must-be-longer" is filled with "8".
    					UserPasswordException.MustBeLonger upe = (UserPasswordException.MustBeLonger) e;
    					String rs = NewResetPasswordUtil.getMessage(
    						"must-be-longer", new String[] {String.valueOf(upe.minLength)}, locale);
    					jsonResponse.put("errorMessage", rs);
                    }
                    else {
                    	jsonResponse.put("errorMessage", NewResetPasswordUtil.getMessage("password-not-valid", null, locale));
                    }
				}
				else if (e instanceof NewResetPasswordApiException) {

					// The message of an API exception is passed through as it is, without
					// localization; the code is added only when it is positive.
					NewResetPasswordApiException rae = (NewResetPasswordApiException)e;
					if (rae.getCode() > 0) {
						jsonResponse.put("code", rae.getCode());
					}
					jsonResponse.put("errorMessage", e.getMessage());
				}
				else if (e instanceof CommonException || e instanceof NewResetPasswordException ||
						 e instanceof UserPasswordException) {
					
					if (e instanceof NewResetPasswordException) {
						
						NewResetPasswordException re = (NewResetPasswordException) e;
						if (re.getCode() > 0) {
							jsonResponse.put("code", re.getCode());
						}
					}
					
					// For these types the exception message is a language key; for example,
					// "user-data-not-found" thrown above is looked up for the locale.
					String msg = NewResetPasswordUtil.getMessage(e.getMessage(), null, locale);
					jsonResponse.put("errorMessage", msg);
				}
				else {
					// unexpected error
					jsonResponse.put("errorMessage", NewResetPasswordUtil.getMessage("failed-update-password", null, locale));
				}
			}

			pw.println(jsonResponse.toString());
			// The error path returns true, while a normal run falls through to return false.
			return true;
		} finally {
			pw.flush();
			pw.close();
		}

		return false;
	}
	
	// Runs NewResetPasswordUtil.resetPassword on a new single-thread executor and waits up to
	// RESPONSE_TIMEOUT minutes. On timeout it cancels the task with interruption, counts the latch
	// down itself so the await below cannot hang, and records the timeout. The executor is shut
	// down in every case. Afterwards, if the task did not finish, a timeout becomes the key
	// "failed-update-password", and a worker failure is rethrown unchanged so that the caller's
	// type mapping applies to it.
	private void callResetPassword(PortletRequest request, PortletSession psession, ResetPasswordDto dto, Locale locale) throws Exception {
		
		ExecutorService executor = Executors.newSingleThreadExecutor();
	    CountDownLatch latch = new CountDownLatch(1);
       
	    FutureTask ft = new FutureTask(request, psession, dto, locale, latch);
	    boolean isTimeout = false;
	    Future<?> future = executor.submit(ft);
        try {
        	// wait for 1 minute
        	future.get(NewResetPasswordConstants.RESPONSE_TIMEOUT, TimeUnit.MINUTES);
		} catch (TimeoutException tex) {
			log.info("interrupt resetPassword service call");
			future.cancel(true);
			latch.countDown();
			isTimeout = true;
		} finally {
			executor.shutdownNow();
		}
        
       	// The worker counts down only after setting isDone or exception, so on the normal path
       	// this await makes those writes visible to the reads below.
       	latch.await();
        
       	log.info("calling resetPassword done");
       
       	// if not done
       	if (!ft.getIsDone()) {
           	
           	// If the timeout hit just as the worker finished, isDone is true and no exception is
           	// thrown.
           	if (isTimeout) {
           		throw new Exception("failed-update-password");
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
	        	log.info("calling resetPassword service start");
	        	
	           	// A service context built from the request is pushed onto this worker thread,
	           	// because a thread-local set on the request thread is not visible here.
	           	ServiceContext serviceContext = ServiceContextFactory.getInstance(this.getClass().getName(), this.request);
	           	ServiceContextThreadLocal.pushServiceContext(serviceContext);
	        	
	        	// start service call
	        	NewResetPasswordUtil.resetPassword(this.request, this.psession, this.dto, this.locale);
	        	
	        	this.isDone = true;
	        	log.info("calling resetPassword service end");
	        } catch (Exception e) {
	        	log.error("Error while calling resetPassword service: " + e.getMessage(), e);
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
