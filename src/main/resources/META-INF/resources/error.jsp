<%@ include file="/init.jsp" %>
<div class="reset-password">
	<h2><fmt:message key="reset-password" /></h2>
	<c:if test="${empty sessionErrorMessages}">
		<div class="alert alert-danger"><fmt:message key="error-occurred" /></div>
	</c:if>
	<a href="<c:out value="${empty redirectUrl ? resetPasswordUrl : redirectUrl}" />"><fmt:message key="back-to-reset-password" /></a>
</div>
