<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ page import="com.liferay.portal.kernel.servlet.SessionErrors" %>
<%@ page import="web.amfscp.newreset.password.util.NewResetPasswordUtil" %>
<portlet:defineObjects />
<%
javax.servlet.jsp.jstl.core.Config.set(request, javax.servlet.jsp.jstl.core.Config.FMT_LOCALIZATION_CONTEXT, new javax.servlet.jsp.jstl.fmt.LocalizationContext(portletConfig.getResourceBundle(renderRequest.getLocale())));
java.util.List<String> sessionErrorMessages = new java.util.ArrayList<String>();
for (String errorKey : SessionErrors.keySet(renderRequest)) {
	Object error = SessionErrors.get(renderRequest, errorKey);
	sessionErrorMessages.add(NewResetPasswordUtil.getMessage(error instanceof String ? (String)error : errorKey, null, renderRequest.getLocale()));
}
pageContext.setAttribute("sessionErrorMessages", sessionErrorMessages);
%>
<c:forEach items="${sessionErrorMessages}" var="sessionErrorMessage">
	<div class="alert alert-danger"><c:out value="${sessionErrorMessage}" /></div>
</c:forEach>
<script>
function <portlet:namespace />post(url, data, done) {
	var body = new URLSearchParams();
	body.append('<portlet:namespace />authToken', '${authToken}');
	for (var name in data) {
		body.append('<portlet:namespace />' + name, data[name]);
	}
	fetch(url, {method: 'POST', body: body, credentials: 'same-origin'}).then(function (response) {
		return response.json();
	}).then(done).catch(function () {
		<portlet:namespace />error('<fmt:message key="request-failed" />');
	});
}
function <portlet:namespace />error(text) {
	var element = document.getElementById('<portlet:namespace />error');
	element.textContent = text || '';
	element.style.display = text ? 'block' : 'none';
}
</script>
