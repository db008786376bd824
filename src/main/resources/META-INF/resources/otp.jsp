<%@ include file="/init.jsp" %>
<portlet:resourceURL id="/verifyOtp" var="verifyOtpURL" escapeXml="false" />
<portlet:resourceURL id="/resendOtp" var="resendOtpURL" escapeXml="false" />
<div class="reset-password">
	<h2><fmt:message key="reset-password" /></h2>
	<div class="alert alert-danger" id="<portlet:namespace />error" style="display: none;"></div>
	<c:if test="${isTomorrow or isResendFailed}">
		<div class="alert alert-danger"><c:out value="${errMsg}" /></div>
	</c:if>
	<p><fmt:message key="enter-otp" /> <strong class="masked-phone-number"><c:out value="${maskedPhoneNumber}" /></strong></p>
	<form id="<portlet:namespace />form">
		<div class="otp-code">
			<c:forEach begin="1" end="6" var="i">
				<input autocomplete="off" inputmode="numeric" maxlength="1" name="otpCode${i}" required>
			</c:forEach>
		</div>
		<button type="submit"><fmt:message key="verify" /></button>
	</form>
	<p class="resend">
		<span id="<portlet:namespace />countdown"></span>
		<a href="#" id="<portlet:namespace />resend" style="display: none;"><fmt:message key="resend-otp" /></a>
	</p>
	<p class="links">
		<a href="<c:out value="${preOtpUrl}" />"><fmt:message key="back" /></a>
		<a href="<c:out value="${resetPasswordUrl}" />"><fmt:message key="start-over" /></a>
		<a href="<c:out value="${loginUrl}" />"><fmt:message key="sign-in" /></a>
	</p>
</div>
<script>
(function () {
	var form = document.getElementById('<portlet:namespace />form');
	var countdown = document.getElementById('<portlet:namespace />countdown');
	var resend = document.getElementById('<portlet:namespace />resend');
	var timer = null;
	function startCountdown(minutes) {
		var seconds = Math.round(Number(minutes || 0) * 60);
		clearInterval(timer);
		function tick() {
			if (seconds <= 0) {
				clearInterval(timer);
				countdown.textContent = '';
				resend.style.display = 'inline';
				return;
			}
			resend.style.display = 'none';
			countdown.textContent = '<fmt:message key="resend-otp-in" /> ' + Math.floor(seconds / 60) + ':' + ('0' + seconds % 60).slice(-2);
			seconds--;
		}
		tick();
		timer = setInterval(tick, 1000);
	}
	startCountdown('${fstExpTimeout}');
	resend.onclick = function (event) {
		event.preventDefault();
		<portlet:namespace />error('');
		<portlet:namespace />post('${resendOtpURL}', {}, function (result) {
			if (result.status === 200) {
				startCountdown(result.timer);
			} else {
				<portlet:namespace />error(result.errorMessage);
			}
		});
	};
	form.onsubmit = function (event) {
		event.preventDefault();
		<portlet:namespace />error('');
		var data = {};
		for (var i = 1; i <= 6; i++) {
			data['otpCode' + i] = form['otpCode' + i].value;
		}
		<portlet:namespace />post('${verifyOtpURL}', data, function (result) {
			if (result.status === 200) {
				window.location.href = result.url;
			} else {
				<portlet:namespace />error(result.errorMessage);
			}
		});
	};
})();
</script>
