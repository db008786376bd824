/*
 * Dispatches captcha-image, sign-in and portlet-page requests. For the page, an action (lifecycle
 * 1) runs through the portlet's action filters into the portlet, and its render parameters then
 * feed a render. The render's output is buffered and wrapped in an HTML shell, unless it
 * redirects. A resource request (lifecycle 2) goes straight through the resource filters. The
 * static fields are set by PortalMain after the server starts.
 */
package standin.portal;

import static standin.portal.PortletObjects.PAGE;

import com.liferay.captcha.util.CaptchaUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.EventRequest;
import javax.portlet.EventResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.ResourceServingPortlet;
import javax.portlet.filter.ActionFilter;
import javax.portlet.filter.FilterChain;
import javax.portlet.filter.PortletFilter;
import javax.portlet.filter.RenderFilter;
import javax.portlet.filter.ResourceFilter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import standin.Customers;

/**
 * Stand-in for the portal's page handling: the page /web/guest/reset-password with Liferay's URL
 * scheme (p_p_id, p_p_lifecycle 0 render / 1 action / 2 resource, p_p_resource_id, parameters
 * namespaced), the sign-in page /web/guest/login and the captcha image.
 */
public class PortalServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Log log = LogFactoryUtil.getLog(PortalServlet.class);

	static Portlet portlet;
	static List<PortletFilter> filters;
	static String headerCss;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
		try {
			if (path.equals("/c/portal/captcha/get_image")) {
				CaptchaUtil.serveImage(request, response);
			} else if (path.equals("/web/guest/login")) {
				login(request, response);
			} else if (path.equals(PAGE)) {
				page(request, response);
			} else {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (Exception e) {
			log.error(e, e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	private void page(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A request that names another portlet, or none, is treated as a render (lifecycle 0).
		String lifecycle = PortletObjects.PORTLET_ID.equals(request.getParameter("p_p_id")) ? request.getParameter("p_p_lifecycle") : "0";
		request.setAttribute(WebKeys.THEME_DISPLAY, PortalServices.themeDisplay(request));
		request.setAttribute(WebKeys.PORTLET_ID, PortletObjects.PORTLET_ID);
		if ("2".equals(lifecycle)) {
			PortletObjects.Call call = new PortletObjects.Call(request, response, PortletRequest.RESOURCE_PHASE);
			request.setAttribute(PortletRequest.LIFECYCLE_PHASE, PortletRequest.RESOURCE_PHASE);
			new Chain().doFilter(call.request(ResourceRequest.class), call.response(ResourceResponse.class));
			return;
		}
		BufferedResponse buffered = new BufferedResponse(response);
		PortletObjects.Call call = new PortletObjects.Call(request, buffered, PortletRequest.RENDER_PHASE);
		if ("1".equals(lifecycle)) {
			PortletObjects.Call action = new PortletObjects.Call(request, response, PortletRequest.ACTION_PHASE);
			request.setAttribute(PortletRequest.LIFECYCLE_PHASE, PortletRequest.ACTION_PHASE);
			try {
				new Chain().doFilter(action.request(ActionRequest.class), action.response(ActionResponse.class));
			} catch (PortletException e) {
				log.error("Action failed: " + e.getMessage());
			}
			if (action.redirect != null) {
				response.sendRedirect(action.redirect);
				return;
			}
			call.parameters.clear();
			call.parameters.putAll(action.renderParameters);
		}
		request.setAttribute(PortletRequest.LIFECYCLE_PHASE, PortletRequest.RENDER_PHASE);
		RenderRequest renderRequest = call.request(RenderRequest.class);
		new Chain().doFilter(renderRequest, call.response(RenderResponse.class));
		SessionErrors.clear(renderRequest);
		SessionMessages.clear(renderRequest);
		if (buffered.redirect != null) {
			response.sendRedirect(buffered.redirect);
			return;
		}
		page(response, "New Reset Password", buffered.buffer.toString());
	}

	private void login(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String message = "";
		if ("POST".equals(request.getMethod())) {
			String login = String.valueOf(request.getParameter("login"));
			String[] customer = Customers.byLoginId(login);
			if (customer != null && customer[3].equals(request.getParameter("password"))) {
				request.getSession().setAttribute(PortletObjects.SIGNED_IN_USER, login);
				page(response, "Sign In", "<p class=\"signed-in\">You are signed in as " + customer[2] + ".</p>");
				return;
			}
			message = "<p class=\"error\">Authentication failed. Please try again.</p>";
		}
		page(response, "Sign In", message + "<form method=\"post\" action=\"/web/guest/login\">" +
			"<label>Screen Name <input name=\"login\"></label> <label>Password <input type=\"password\" name=\"password\"></label> " +
			"<button type=\"submit\">Sign In</button></form>");
	}

	private static void page(HttpServletResponse response, String title, String body) throws IOException {
		response.setContentType("text/html;charset=UTF-8");
		response.getWriter().write("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title>" +
			"<link rel=\"stylesheet\" href=\"" + headerCss + "\"></head><body><div class=\"portlet-boundary\">" + body +
			"</div></body></html>");
	}

	/** The portlet's filter chain of one phase, ending in the portlet. */
	static class Chain implements FilterChain {

		private int next;

		@Override
		public void doFilter(ActionRequest request, ActionResponse response) throws IOException, PortletException {
			ActionFilter filter = (ActionFilter)nextFilter(ActionFilter.class);
			if (filter == null) {
				portlet.processAction(request, response);
			} else {
				filter.doFilter(request, response, this);
			}
		}

		@Override
		public void doFilter(EventRequest request, EventResponse response) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void doFilter(RenderRequest request, RenderResponse response) throws IOException, PortletException {
			RenderFilter filter = (RenderFilter)nextFilter(RenderFilter.class);
			if (filter == null) {
				portlet.render(request, response);
			} else {
				filter.doFilter(request, response, this);
			}
		}

		@Override
		public void doFilter(ResourceRequest request, ResourceResponse response) throws IOException, PortletException {
			ResourceFilter filter = (ResourceFilter)nextFilter(ResourceFilter.class);
			if (filter == null) {
				((ResourceServingPortlet)portlet).serveResource(request, response);
			} else {
				filter.doFilter(request, response, this);
			}
		}

		private PortletFilter nextFilter(Class<?> type) {
			while (next < filters.size()) {
				PortletFilter filter = filters.get(next++);
				if (type.isInstance(filter)) {
					return filter;
				}
			}
			return null;
		}
	}

	/** A render's output, kept until the page is written; a redirect replaces the page. */
	static class BufferedResponse extends HttpServletResponseWrapper {

		final CharArrayWriter buffer = new CharArrayWriter();
		final PrintWriter writer = new PrintWriter(buffer);
		String redirect;

		BufferedResponse(HttpServletResponse response) {
			super(response);
		}

		@Override
		public PrintWriter getWriter() {
			return writer;
		}

		@Override
		public void sendRedirect(String location) {
			// The location is only recorded; page() sends the redirect after the render finishes.
			redirect = location;
		}

		@Override
		public void flushBuffer() {
			writer.flush();
		}

		@Override
		public boolean isCommitted() {
			// This is never committed, unlike a container's response, which reports committed once
			// output is flushed or a redirect is sent.
			return false;
		}
	}
}
