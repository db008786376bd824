<%@ include file="/init.jsp" %>
<portlet:resourceURL id="/reset" var="resetURL" escapeXml="false" />
<div class="reset-password">
	<h2><fmt:message key="reset-password" /></h2>
	<div class="alert alert-danger" id="<portlet:namespace />error" style="display: none;"></div>
	<p><fmt:message key="pre-otp-info" /></p>
	<a class="button" href="<c:out value="${otpUrl}" />"><fmt:message key="continue" /></a>
	<a href="#" id="<portlet:namespace />back"><fmt:message key="back" /></a>
</div>
<script>
document.getElementById('<portlet:namespace />back').onclick = function (event) {
	event.preventDefault();
	<portlet:namespace />post('${resetURL}', {}, function (result) {
		if (result.status === 200) {
			window.location.href = '${resetPasswordUrl}';
		} else {
			<portlet:namespace />error(result.errorMessage);
		}
	});
};
</script>
