<%@ include file="/init.jsp" %>
<portlet:resourceURL id="/validationCaptcha" var="validationCaptchaURL" escapeXml="false" />
<portlet:resourceURL id="/resetPasswordResource" var="resetPasswordResourceURL" escapeXml="false" />
<div class="reset-password">
	<h2><fmt:message key="reset-password" /></h2>
	<div class="alert alert-danger" id="<portlet:namespace />error" style="display: none;"></div>
	<form id="<portlet:namespace />form">
		<label><fmt:message key="phone-number" /> <input name="phoneNumber" required value="<c:out value="${dto.phoneNumber}" />"></label>
		<label><fmt:message key="date-of-birth" /> <input name="dob" required placeholder="dd/MM/yyyy" value="<c:out value="${dto.dob}" />"></label>
		<div class="captcha">
			<img alt="captcha" id="<portlet:namespace />captcha" src="/c/portal/captcha/get_image">
			<a href="#" id="<portlet:namespace />refreshCaptcha"><fmt:message key="refresh-captcha" /></a>
		</div>
		<label><fmt:message key="text-verification" /> <input autocomplete="off" name="captchaText" required></label>
		<button type="submit"><fmt:message key="submit" /></button>
	</form>
</div>
<script>
(function () {
	var form = document.getElementById('<portlet:namespace />form');
	function refreshCaptcha() {
		document.getElementById('<portlet:namespace />captcha').src = '/c/portal/captcha/get_image?t=' + Date.now();
		form.captchaText.value = '';
	}
	document.getElementById('<portlet:namespace />refreshCaptcha').onclick = function (event) {
		event.preventDefault();
		refreshCaptcha();
	};
	form.onsubmit = function (event) {
		event.preventDefault();
		<portlet:namespace />error('');
		<portlet:namespace />post('${validationCaptchaURL}', {captchaText: form.captchaText.value}, function (captcha) {
			if (captcha.status !== true) {
				<portlet:namespace />error('<fmt:message key="invalid-captcha" />');
				refreshCaptcha();
				return;
			}
			<portlet:namespace />post('${resetPasswordResourceURL}', {phoneNumber: form.phoneNumber.value, dob: form.dob.value}, function (result) {
				if (result.status === 200) {
					window.location.href = result.url;
				} else {
					<portlet:namespace />error(result.errorMessage);
					refreshCaptcha();
				}
			});
		});
	};
})();
</script>
