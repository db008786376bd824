<%@ include file="/init.jsp" %>
<portlet:resourceURL id="/updatePasswordResource" var="updatePasswordURL" escapeXml="false" />
<div class="reset-password">
	<h2><fmt:message key="reset-password" /></h2>
	<div class="alert alert-danger" id="<portlet:namespace />error" style="display: none;"></div>
	<div class="alert alert-success" id="<portlet:namespace />success" style="display: none;">
		<fmt:message key="password-updated" /> <a href="<c:out value="${loginUrl}" />"><fmt:message key="sign-in" /></a>
	</div>
	<form id="<portlet:namespace />form">
		<label><fmt:message key="new-password" /> <input minlength="${pawMinLength}" name="newPwd" required type="password"></label>
		<label><fmt:message key="confirm-password" /> <input minlength="${pawMinLength}" name="confirmPwd" required type="password"></label>
		<p class="hint"><c:out value="${pawHint}" /></p>
		<button type="submit"><fmt:message key="submit" /></button>
	</form>
</div>
<script>
(function () {
	var form = document.getElementById('<portlet:namespace />form');
	form.onsubmit = function (event) {
		event.preventDefault();
		<portlet:namespace />error('');
		<portlet:namespace />post('${updatePasswordURL}', {newPwd: form.newPwd.value, confirmPwd: form.confirmPwd.value}, function (result) {
			if (result.status === 200) {
				form.style.display = 'none';
				document.getElementById('<portlet:namespace />success').style.display = 'block';
			} else {
				<portlet:namespace />error(result.errorMessage);
			}
		});
	};
})();
</script>
