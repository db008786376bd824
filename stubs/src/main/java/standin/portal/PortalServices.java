/*
 * Builds a basic service registry and sets each kernel *Util singleton, by its setter or by
 * writing its private static field, to a small proxy. Each proxy answers a few method names and
 * returns NONE for the rest. The proxies give fixed values for a guest company, a site and users,
 * and the users come from the customer list. init must run before any portal code reaches these
 * singletons.
 */
package standin.portal;

import static standin.portal.PortletObjects.NONE;
import static standin.portal.PortletObjects.PAGE;
import static standin.portal.PortletObjects.PORTLET_ID;
import static standin.portal.PortletObjects.proxy;

import com.liferay.captcha.configuration.CaptchaConfiguration;
import com.liferay.captcha.util.CaptchaUtil;
import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.expando.kernel.util.ExpandoBridgeFactory;
import com.liferay.expando.kernel.util.ExpandoBridgeFactoryUtil;
import com.liferay.osgi.service.tracker.collections.map.ServiceTrackerMap;
import com.liferay.portal.json.JSONObjectImpl;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.captcha.Captcha;
import com.liferay.portal.kernel.json.JSONFactory;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.PasswordPolicy;
import com.liferay.portal.kernel.model.PortletApp;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.PortletURLFactory;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.security.ldap.LDAPSettings;
import com.liferay.portal.kernel.security.ldap.LDAPSettingsUtil;
import com.liferay.portal.kernel.security.permission.ResourceActions;
import com.liferay.portal.kernel.security.permission.ResourceActionsUtil;
import com.liferay.portal.kernel.security.pwd.Toolkit;
import com.liferay.portal.kernel.service.GroupLocalService;
import com.liferay.portal.kernel.service.PasswordPolicyLocalService;
import com.liferay.portal.kernel.service.PortletLocalService;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.util.CalendarFactoryImpl;
import com.liferay.registry.BasicRegistryImpl;
import com.liferay.registry.Registry;
import com.liferay.registry.RegistryUtil;
import com.liferay.registry.ServiceReference;
import com.liferay.registry.collections.ServiceReferenceMapper;
import com.liferay.registry.collections.ServiceTrackerMapFactory;
import com.liferay.registry.collections.ServiceTrackerMapFactoryUtil;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import javax.portlet.PortletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import standin.Customers;

/**
 * Stand-in for the portal's kernel services: sets the *Util singletons that the portlet and
 * MVCPortlet reach (portal, portlet URLs, JSON, calendar, the bean locator's services, the
 * registry's password toolkit, LDAP settings and captcha engine), with guest company, site and
 * user accounts made from the stand-in customer data.
 */
public class PortalServices {

	public static final long COMPANY_ID = 20097;
	public static final long GROUP_ID = 20121;
	public static final long PLID = 1;
	public static final long GUEST_USER_ID = 20101;

	public static void init() throws Exception {
		Registry registry = new BasicRegistryImpl();
		RegistryUtil.setRegistry(registry);
		// The portal's JSONFactoryImpl reads the portal's properties through reflection that Java 17
		// refuses; its JSON objects (JSONObjectImpl over org.json) are used as they are.
		new JSONFactoryUtil().setJSONFactory(proxy(JSONFactory.class, (name, a) -> {
			if (name.equals("createJSONObject")) {
				return a.length == 0 ? new JSONObjectImpl() : new JSONObjectImpl((String)a[0]);
			}
			return NONE;
		}));
		ServiceTrackerMapFactoryUtil.setServiceTrackerMapFactory(proxy(ServiceTrackerMapFactory.class, (name, a) ->
			name.equals("openSingleValueMap") && a.length == 3 && a[2] instanceof ServiceReferenceMapper ?
				singleValueMap(registry, (Class<?>)a[0], (String)a[1], (ServiceReferenceMapper<Object, Object>)a[2]) : NONE));
		PropsUtil.setProps(proxy(Props.class, (name, a) -> {
			switch (name) {
				// Values come from JVM system properties rather than the portal's properties
				// files; getArray always gives an empty array and contains always gives false.
				case "get": return System.getProperty((String)a[0]);
				case "getArray": return new String[0];
				case "contains": return false;
				default: return NONE;
			}
		}));
		new ResourceActionsUtil().setResourceActions(proxy(ResourceActions.class, (name, a) ->
			name.startsWith("getModelResource") ? Collections.emptyList() : NONE));
		new CalendarFactoryUtil().setCalendarFactory(new CalendarFactoryImpl());
		new PortalUtil().setPortal(proxy(Portal.class, PortalServices::portal));
		new PortletURLFactoryUtil().setPortletURLFactory(proxy(PortletURLFactory.class, (name, a) -> {
			for (int i = a.length - 1; name.equals("create") && i >= 0; i--) {
				if (a[i] instanceof String) {
					return PortletObjects.url((String)a[i]);
				}
			}
			return NONE;
		}));
		Map<String, Object> beans = new HashMap<>();
		beans.put(PasswordPolicyLocalService.class.getName(), proxy(PasswordPolicyLocalService.class,
			(name, a) -> name.equals("getDefaultPasswordPolicy") ? passwordPolicy() : NONE));
		// The company id argument is ignored; any screen name is looked up among all customers.
		beans.put(UserLocalService.class.getName(), proxy(UserLocalService.class,
			(name, a) -> name.equals("fetchUserByScreenName") ? user((String)a[1]) : NONE));
		// The group id argument is ignored, so every one-argument getGroup call gets the guest
		// site.
		beans.put(GroupLocalService.class.getName(), proxy(GroupLocalService.class,
			(name, a) -> name.equals("getGroup") && a.length == 1 ? group() : NONE));
		beans.put(PortletLocalService.class.getName(), proxy(PortletLocalService.class, (name, a) -> name.equals("getPortletApp") ?
			proxy(PortletApp.class, (name2, a2) -> name2.equals("isWARFile") ? Boolean.TRUE : NONE) : NONE));
		PortalBeanLocatorUtil.setBeanLocator(proxy(BeanLocator.class, (name, a) -> {
			switch (name) {
				case "locate": return beans.get(a[0]);
				case "getClassLoader": return PortalServices.class.getClassLoader();
				default: return NONE;
			}
		}));
		registry.registerService(Toolkit.class, new PasswordToolkit());
		set(ExpandoBridgeFactoryUtil.class, "_expandoBridgeFactory", proxy(ExpandoBridgeFactory.class, (name, a) ->
			name.equals("getExpandoBridge") ? proxy(ExpandoBridge.class, (name2, a2) -> {
				switch (name2) {
					case "getAttributes": return Collections.emptyMap();
					case "getAttributeNames": return Collections.emptyEnumeration();
					default: return NONE;
				}
			}) : NONE));
		set(LDAPSettingsUtil.class, "_ldapSettings", proxy(LDAPSettings.class,
			(name, a) -> name.equals("isPasswordPolicyEnabled") ? Boolean.FALSE : NONE));
		registry.registerService(Captcha.class, new CaptchaEngine(),
			Collections.singletonMap("captcha.engine.impl", CaptchaEngine.class.getName()));
		set(CaptchaUtil.class, "_captchaConfiguration", proxy(CaptchaConfiguration.class,
			(name, a) -> name.equals("captchaEngine") ? CaptchaEngine.class.getName() : NONE));
		set(CaptchaUtil.class, "_serviceTrackerMap", proxy(ServiceTrackerMap.class, (name, a) -> name.equals("getService") ?
			registry.getServices(Captcha.class, "(captcha.engine.impl=" + a[0] + ")").stream().findFirst().orElse(null) : NONE));
	}

	@SuppressWarnings("unchecked")
	/** A live map of the registered services that the filter selects, keyed as the mapper emits. */
	private static Object singleValueMap(Registry registry, Class<?> type, String filter, ServiceReferenceMapper<Object, Object> mapper) {
		Callable<Map<Object, Object>> services = () -> {
			Map<Object, Object> map = new LinkedHashMap<>();
			for (ServiceReference<?> reference : registry.getServiceReferences(type, filter)) {
				mapper.map((ServiceReference<Object>)reference, key -> map.putIfAbsent(key, registry.getService(reference)));
			}
			return map;
		};
		return proxy(com.liferay.registry.collections.ServiceTrackerMap.class, (name, a) -> {
			switch (name) {
				case "getService": return services.call().get(a[0]);
				case "containsKey": return services.call().containsKey(a[0]);
				case "keySet": return services.call().keySet();
				case "close": return null;
				default: return NONE;
			}
		});
	}

	/** As the portal's service tracking would bind a static reference. */
	private static void set(Class<?> type, String field, Object value) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	public static ThemeDisplay themeDisplay(HttpServletRequest request) throws Exception {
		ThemeDisplay themeDisplay = new ThemeDisplay();
		themeDisplay.setCompany(proxy(Company.class, (name, a) -> {
			switch (name) {
				case "getCompanyId": return COMPANY_ID;
				case "getGroupId": return COMPANY_ID + 1;
				default: return NONE;
			}
		}));
		themeDisplay.setSiteGroupId(GROUP_ID);
		themeDisplay.setScopeGroupId(GROUP_ID);
		themeDisplay.setLocale(Locale.US);
		themeDisplay.setLanguageId("en_US");
		themeDisplay.setTimeZone(TimeZone.getDefault());
		themeDisplay.setPathContext("");
		themeDisplay.setPathMain("/c");
		themeDisplay.setPathFriendlyURLPublic("/web");
		themeDisplay.setPathFriendlyURLPrivateGroup("/group");
		themeDisplay.setPathFriendlyURLPrivateUser("/user");
		themeDisplay.setPlid(PLID);
		themeDisplay.setPortalURL(portalURL(request));
		themeDisplay.setURLCurrent(currentURL(request));
		HttpSession session = request.getSession(false);
		String signedIn = session == null ? null : (String)session.getAttribute(PortletObjects.SIGNED_IN_USER);
		themeDisplay.setUser(signedIn == null ? user(null) : user(signedIn));
		themeDisplay.setSignedIn(signedIn != null);
		themeDisplay.setRequest(request);
		return themeDisplay;
	}

	static String portalURL(HttpServletRequest request) {
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
	}

	static String currentURL(HttpServletRequest request) {
		return request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
	}

	private static Object portal(String name, Object[] a) {
		switch (name) {
			case "getHttpServletRequest": return PortletObjects.call(a[0]).request;
			case "getHttpServletResponse": return PortletObjects.call(a[0]).response;
			// The request is returned as given; the portal would unwrap it to the original servlet
			// request.
			case "getOriginalServletRequest": return a[0];
			case "getLiferayPortletRequest": return PortletObjects.call(a[0]).portletRequest;
			case "getPortletId": return PORTLET_ID;
			case "getPortletTitle": return "New Reset Password";
			case "getPathContext": return "";
			case "getPathMain": return "/c";
			case "getPathFriendlyURLPublic": return "/web";
			case "getPathFriendlyURLPrivateGroup": return "/group";
			case "getPathFriendlyURLPrivateUser": return "/user";
			case "getLayoutURL":
			case "getLayoutFullURL": return ((ThemeDisplay)a[0]).getPortalURL() + PAGE;
			case "getPortalURL":
				if (a[0] instanceof ThemeDisplay) {
					return ((ThemeDisplay)a[0]).getPortalURL();
				}
				return portalURL(a[0] instanceof PortletRequest ? PortletObjects.call(a[0]).request : (HttpServletRequest)a[0]);
			case "getCurrentURL": return currentURL(a[0] instanceof PortletRequest ? PortletObjects.call(a[0]).request : (HttpServletRequest)a[0]);
			// Any redirect passes through unchanged, whereas the portal's escapeRedirect can
			// return null for a host it does not allow.
			case "escapeRedirect": return a[0];
			case "getExpandoBridgeAttributes": return new HashMap<String, java.io.Serializable>();
			// This copies nothing.
			case "copyRequestParameters": return null;
			case "getCompanyId": return COMPANY_ID;
			default: return NONE;
		}
	}

	/**
	 * A fixed policy: syntax checked, minimum length 8, at least one digit and one upper-case
	 * letter, and an empty regex, so no pattern applies.
	 */
	static PasswordPolicy passwordPolicy() {
		return proxy(PasswordPolicy.class, (name, a) -> {
			switch (name) {
				case "getPasswordPolicyId": return 1L;
				case "getCompanyId": return COMPANY_ID;
				case "getCheckSyntax":
				case "getAllowDictionaryWords": return true;
				case "getMinLength": return 8;
				case "getMinNumbers":
				case "getMinUpperCase": return 1;
				case "getMinLowerCase":
				case "getMinSymbols":
				case "getMinAlphanumeric": return 0;
				case "getRegex": return "";
				default: return NONE;
			}
		});
	}

	/** The portal's user account of a customer (screen name = login id); null login id: the guest. */
	static User user(String screenName) {
		// A known screen name gets id 30000 plus its index in Customers.all; for example, the
		// third customer gets 30002. An unknown name gives null, and a null name gives the guest.
		long userId = GUEST_USER_ID;
		if (screenName != null) {
			List<String[]> customers = Customers.all();
			int index = 0;
			while (index < customers.size() && !customers.get(index)[2].equals(screenName)) {
				index++;
			}
			if (index == customers.size()) {
				return null;
			}
			userId = 30000 + index;
		}
		long id = userId;
		return proxy(User.class, (name, a) -> {
			switch (name) {
				case "getUserId":
				case "getPrimaryKey": return id;
				case "getPrimaryKeyObj": return Long.valueOf(id);
				case "getCompanyId": return COMPANY_ID;
				case "getScreenName": return screenName;
				case "isDefaultUser": return screenName == null;
				default: return NONE;
			}
		});
	}

	static Group group() {
		return proxy(Group.class, (name, a) -> {
			switch (name) {
				case "getGroupId": return GROUP_ID;
				case "getCompanyId": return COMPANY_ID;
				case "getFriendlyURL": return "/guest";
				default: return NONE;
			}
		});
	}

}
