package standin.portal;

import com.liferay.portal.kernel.portlet.LiferayPortletConfig;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.portlet.LiferayPortletURL;

import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletMode;
import javax.portlet.PortletRequest;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.PortletSession;
import javax.portlet.WindowState;
import javax.portlet.filter.PortletRequestWrapper;
import javax.portlet.filter.PortletResponseWrapper;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Stand-in for the portal's portlet container objects: portlet requests, responses, sessions,
 * parameters, URLs, config and context, answered with java.lang.reflect.Proxy for the members that
 * the portlet, MVCPortlet and the portlet taglib use. Anything else throws.
 */
public class PortletObjects {

	public static final String PORTLET_ID = "NewResetPassword_Portlet";
	public static final String NAMESPACE = "_" + PORTLET_ID + "_";
	public static final String PAGE = "/web/guest/reset-password";
	public static final String SIGNED_IN_USER = "standin.signedInUser";

	@FunctionalInterface
	public interface Answer {
		Object answer(String name, Object[] args) throws Throwable;
	}

	public static final Object NONE = new Object();

	@SuppressWarnings("unchecked")
	public static <T> T proxy(Class<T> type, Answer answer, Class<?>... more) {
		Class<?>[] types = new Class<?>[more.length + 1];
		types[0] = type;
		System.arraycopy(more, 0, types, 1, more.length);
		return (T)Proxy.newProxyInstance(PortletObjects.class.getClassLoader(), types, (self, method, args) -> {
			Object[] a = args == null ? new Object[0] : args;
			Object result;
			try {
				result = answer.answer(method.getName(), a);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			if (result != NONE) {
				return result;
			}
			switch (method.getName()) {
				case "equals": return self == a[0];
				case "hashCode": return System.identityHashCode(self);
				case "toString": return type.getSimpleName() + "@" + System.identityHashCode(self);
				default: throw new UnsupportedOperationException("stand-in portal: " + type.getSimpleName() + "." + method.getName());
			}
		});
	}

	/** One HTTP request seen as a portlet request of a lifecycle phase. */
	public static class Call {

		public final HttpServletRequest request;
		public final HttpServletResponse response;
		public final String phase;
		public final Map<String, String[]> parameters = new LinkedHashMap<>();
		public final Map<String, String[]> renderParameters = new LinkedHashMap<>();
		public String redirect;
		public Object portletRequest;

		public Call(HttpServletRequest request, HttpServletResponse response, String phase) {
			this.request = request;
			this.response = response;
			this.phase = phase;
			for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
				if (entry.getKey().startsWith(NAMESPACE)) {
					parameters.put(entry.getKey().substring(NAMESPACE.length()), entry.getValue());
				}
			}
		}

		public <T> T request(Class<T> type) {
			T result = proxy(type, this::answerRequest, LiferayPortletRequest.class);
			CALLS.put(result, this);
			portletRequest = result;
			return result;
		}

		public <T> T response(Class<T> type) {
			T result = proxy(type, this::answerResponse);
			CALLS.put(result, this);
			return result;
		}

		private Object answerRequest(String name, Object[] a) throws Throwable {
			switch (name) {
				case "getAttribute": return request.getAttribute((String)a[0]);
				case "getAttributeNames": return request.getAttributeNames();
				case "setAttribute":
					if (a[1] == null) {
						request.removeAttribute((String)a[0]);
					} else {
						request.setAttribute((String)a[0], a[1]);
					}
					return null;
				case "removeAttribute": request.removeAttribute((String)a[0]); return null;
				case "getParameter": String[] values = parameters.get(a[0]); return values == null || values.length == 0 ? null : values[0];
				case "getParameterValues": return parameters.get(a[0]);
				case "getParameterMap": return Collections.unmodifiableMap(parameters);
				case "getParameterNames": return Collections.enumeration(parameters.keySet());
				// Render, resource and action parameters all read the same namespaced HTTP
				// parameters in this stub, whereas the Portlet API keeps these parameter sets
				// apart.
				case "getRenderParameters": return parameters(javax.portlet.RenderParameters.class, parameters);
				case "getResourceParameters": return parameters(javax.portlet.ResourceParameters.class, parameters);
				case "getActionParameters": return parameters(javax.portlet.ActionParameters.class, parameters);
				case "getPortletSession": return session(request.getSession(a.length == 0 || (Boolean)a[0]));
				// In this stub the locale is always Locale.US, whereas the portal gives each
				// request its own locale; getUserPrincipal and isUserInRole below likewise always
				// give null and false.
				case "getLocale": return Locale.US;
				case "getLocales": return Collections.enumeration(Collections.singleton(Locale.US));
				// Window state and portlet mode are fixed at NORMAL and VIEW in this stub,
				// whatever the URL asks for, unlike a portal request, which reports the requested
				// state and mode.
				case "getWindowState": return WindowState.NORMAL;
				case "getPortletMode": return PortletMode.VIEW;
				case "getResourceID": return request.getParameter("p_p_resource_id");
				// The remote user here comes from the SIGNED_IN_USER session attribute, not from
				// portal authentication, so it is null whenever no session exists.
				case "getRemoteUser": HttpSession s = request.getSession(false); return s == null ? null : s.getAttribute(SIGNED_IN_USER);
				case "getUserPrincipal": return null;
				case "isUserInRole": return false;
				case "getContextPath": return request.getContextPath();
				case "getScheme": return request.getScheme();
				case "getServerName": return request.getServerName();
				case "getServerPort": return request.getServerPort();
				case "isSecure": return request.isSecure();
				case "getCharacterEncoding": return request.getCharacterEncoding();
				case "getContentType": return request.getContentType();
				case "getMethod": return request.getMethod();
				case "getWindowID": return PORTLET_ID;
				case "getCookies": return request.getCookies();
				case "getPortletContext": return config.getPortletContext();
				// These preferences answer only getMap, with an empty map, and every other call,
				// such as getValue or store, throws, unlike portal preferences, which hold stored
				// values.
				case "getPreferences": return proxy(javax.portlet.PortletPreferences.class, (n, p) -> n.equals("getMap") ? Collections.emptyMap() : NONE);
				case "getPortletName": return PORTLET_ID;
				case "getPlid": return PortalServices.PLID;
				case "getLifecycle": return phase;
				case "getHttpServletRequest":
				case "getOriginalHttpServletRequest": return request;
				default: return NONE;
			}
		}

		private Object answerResponse(String name, Object[] a) throws Throwable {
			switch (name) {
				case "getNamespace": return NAMESPACE;
				case "getWriter": return response.getWriter();
				case "getPortletOutputStream": return response.getOutputStream();
				case "setContentType": response.setContentType((String)a[0]); return null;
				case "getContentType": return response.getContentType();
				case "setCharacterEncoding": response.setCharacterEncoding((String)a[0]); return null;
				case "getCharacterEncoding": return response.getCharacterEncoding();
				case "flushBuffer": response.flushBuffer(); return null;
				case "isCommitted": return response.isCommitted();
				case "setProperty":
				case "addProperty":
				case "setTitle":
				case "setNextPossiblePortletModes": return null;
				case "encodeURL": return a[0];
				case "createRenderURL": return url(PortletRequest.RENDER_PHASE);
				case "createActionURL": return url(PortletRequest.ACTION_PHASE);
				case "createResourceURL": return url(PortletRequest.RESOURCE_PHASE);
				// sendRedirect only stores the location in the redirect field in this stub; it
				// sends nothing itself and skips the Portlet API's IllegalStateException checks.
				case "sendRedirect": redirect = (String)a[0]; return null;
				case "getRenderParameters": return parameters(javax.portlet.MutableRenderParameters.class, renderParameters);
				default: return NONE;
			}
		}
	}

	public static Call call(Object portletRequestOrResponse) {
		Object target = portletRequestOrResponse;
		while (true) {
			if (target instanceof PortletRequestWrapper) {
				target = ((PortletRequestWrapper)target).getRequest();
			} else if (target instanceof PortletResponseWrapper) {
				target = ((PortletResponseWrapper)target).getResponse();
			} else {
				break;
			}
		}
		return CALLS.get(target);
	}

	static final Map<Object, Call> CALLS = Collections.synchronizedMap(new java.util.WeakHashMap<>());

	public static PortletSession session(HttpSession session) {
		if (session == null) {
			return null;
		}
		return proxy(PortletSession.class, (name, a) -> {
			String key = a.length > 0 && a[0] instanceof String ? (String)a[0] : null;
			if (key != null && (a.length < 2 || !(a[a.length - 1] instanceof Integer) ||
					(Integer)a[a.length - 1] == PortletSession.PORTLET_SCOPE)) {
				key = "javax.portlet.p." + PORTLET_ID + "?" + key;
			}
			switch (name) {
				case "getAttribute": return session.getAttribute(key);
				case "setAttribute": session.setAttribute(key, a[1]); return null;
				case "removeAttribute": session.removeAttribute(key); return null;
				case "getId": return session.getId();
				case "getAttributeMap":
					Map<String, Object> attributes = new LinkedHashMap<>();
					String prefix = a.length > 0 && (Integer)a[0] == PortletSession.APPLICATION_SCOPE ? "" : "javax.portlet.p." + PORTLET_ID + "?";
					for (String attribute : Collections.list(session.getAttributeNames())) {
						if (attribute.startsWith(prefix)) {
							attributes.put(attribute.substring(prefix.length()), session.getAttribute(attribute));
						}
					}
					return attributes;
				case "invalidate": session.invalidate(); return null;
				default: return NONE;
			}
		});
	}

	@SuppressWarnings("unchecked")
	public static <T> T parameters(Class<T> type, Map<String, String[]> map) {
		return (T)proxy(type, (name, a) -> {
			switch (name) {
				case "getNames": return new java.util.HashSet<>(map.keySet());
				case "getValue": String[] v = map.get(a[0]); return v == null || v.length == 0 ? null : v[0];
				case "getValues": return map.get(a[0]);
				case "isEmpty": return map.isEmpty();
				case "size": return map.size();
				case "setValue": return map.put((String)a[0], new String[] {(String)a[1]});
				case "setValues": return map.put((String)a[0], (String[])a[1]);
				case "removeParameter": return map.remove(a[0]);
				case "clear": map.clear(); return null;
				default: return NONE;
			}
		});
	}

	/** A portlet URL of Liferay's scheme on the reset page. */
	public static LiferayPortletURL url(String phase) {
		Map<String, String[]> params = new LinkedHashMap<>();
		String[] resourceId = new String[1];
		return proxy(LiferayPortletURL.class, new Answer() {

			@Override
			public Object answer(String name, Object[] a) throws Throwable {
				switch (name) {
					case "getRenderParameters":
					case "getResourceParameters":
					case "getActionParameters": return parameters(javax.portlet.MutableRenderParameters.class, params);
					case "setParameter": params.put((String)a[0], a[1] instanceof String[] ? (String[])a[1] : new String[] {(String)a[1]}); return null;
					case "setResourceID": resourceId[0] = (String)a[0]; return null;
					case "getResourceID": return resourceId[0];
					// This stub URL ignores window state, portlet mode, security, cacheability and
					// properties, so toUrl never writes them, whereas a Liferay portlet URL
					// carries state and mode in its query.
					case "setWindowState":
					case "setPortletMode":
					case "setSecure":
					case "setCacheability":
					case "setProperty":
					case "addProperty": return null;
					case "write": ((Writer)a[0]).write(toUrl()); return null;
					case "toString": return toUrl();
					default: return NONE;
				}
			}

			private String toUrl() {
				StringBuilder sb = new StringBuilder(PAGE).append("?p_p_id=").append(PORTLET_ID).append("&p_p_lifecycle=");
				sb.append(PortletRequest.RENDER_PHASE.equals(phase) ? "0" : PortletRequest.ACTION_PHASE.equals(phase) ? "1" : "2");
				if (resourceId[0] != null) {
					sb.append("&p_p_resource_id=").append(encode(resourceId[0]));
				}
				for (Map.Entry<String, String[]> entry : params.entrySet()) {
					for (String value : entry.getValue()) {
						sb.append('&').append(encode(NAMESPACE + entry.getKey())).append('=').append(encode(value));
					}
				}
				return sb.toString();
			}
		});
	}

	static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	public static PortletContext context(ServletContext servletContext) {
		PortletContext[] self = new PortletContext[1];
		self[0] = proxy(PortletContext.class, (name, a) -> {
			switch (name) {
				case "getResourcePaths": return bundlePaths(servletContext, (String)a[0]);
				case "getResource": return servletContext.getResource((String)a[0]);
				case "getResourceAsStream": return servletContext.getResourceAsStream((String)a[0]);
				case "getRealPath": return servletContext.getRealPath((String)a[0]);
				case "getMimeType": return servletContext.getMimeType((String)a[0]);
				case "getAttribute": return servletContext.getAttribute((String)a[0]);
				// Context init parameters always come back null in this stub, unlike the Portlet
				// API, which returns the web application's context init parameters; the API
				// version is fixed at 3.0.
				case "getInitParameter": return null;
				case "getPortletContextName": return "new-reset-password";
				case "getContextPath": return servletContext.getContextPath();
				case "getMajorVersion": return 3;
				case "getMinorVersion": return 0;
				case "getRequestDispatcher": return servletContext.getResource((String)a[0]) == null ? null : dispatcher(servletContext, (String)a[0]);
				default: return NONE;
			}
		});
		return self[0];
	}

	static PortletConfig config;

	/** The bundle's entries: its web resources stand under /META-INF/resources, as in the jar. */
	static Set<String> bundlePaths(ServletContext servletContext, String path) {
		String prefix = "/META-INF/resources";
		if (!path.startsWith(prefix)) {
			return path.equals("/") || path.equals("/META-INF/") ? Collections.singleton(path.equals("/") ? "/META-INF/" : prefix + "/") : null;
		}
		Set<String> paths = servletContext.getResourcePaths(path.length() <= prefix.length() + 1 ? "/" : path.substring(prefix.length()));
		if (paths == null) {
			return null;
		}
		Set<String> result = new java.util.TreeSet<>();
		for (String entry : paths) {
			result.add(prefix + entry);
		}
		return result;
	}

	static PortletRequestDispatcher dispatcher(ServletContext servletContext, String path) {
		return proxy(PortletRequestDispatcher.class, (name, a) -> {
			// In this stub both include and forward run a servlet include, whereas a portlet
			// forward replaces the response output rather than adding to it.
			if (!name.equals("include") && !name.equals("forward")) {
				return NONE;
			}
			Call call = call(a[0]);
			call.request.setAttribute("javax.portlet.request", a[0]);
			call.request.setAttribute("javax.portlet.response", a[1]);
			call.request.setAttribute("javax.portlet.config", config);
			servletContext.getRequestDispatcher(path).include(call.request, call.response);
			return null;
		});
	}

	public static LiferayPortletConfig config(PortletContext context, Map<String, Object> properties) {
		Map<String, String> init = new LinkedHashMap<>();
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			if (entry.getKey().startsWith("javax.portlet.init-param.")) {
				init.put(entry.getKey().substring("javax.portlet.init-param.".length()), String.valueOf(entry.getValue()));
			}
		}
		String bundle = (String)properties.get("javax.portlet.resource-bundle");
		LiferayPortletConfig result = proxy(LiferayPortletConfig.class, (name, a) -> {
			switch (name) {
				case "getPortletName":
				case "getPortletId": return PORTLET_ID;
				case "getInitParameter": return init.get(a[0]);
				case "getInitParameterNames": return Collections.enumeration(init.keySet());
				case "getPortletContext": return context;
				case "getResourceBundle": return ResourceBundle.getBundle(bundle, (Locale)a[0], PortletObjects.class.getClassLoader(), api.common.amfscp.util.CommonUtil.BASE_ONLY);
				// No public render parameters or supported locales are reported here, whatever the
				// portlet's configuration declares.
				case "getPublicRenderParameterNames":
				case "getSupportedLocales": return Collections.emptyEnumeration();
				case "getContainerRuntimeOptions": return Collections.emptyMap();
				case "getDefaultNamespace": return "http://java.sun.com/portlet";
				default: return NONE;
			}
		});
		config = result;
		return result;
	}
}
