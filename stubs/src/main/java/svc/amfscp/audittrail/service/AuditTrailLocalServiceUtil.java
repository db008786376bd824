package svc.amfscp.audittrail.service;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Date;

import javax.portlet.PortletRequest;

/**
 * Stand-in for the maker's audit trail service: each entry is logged and appended as a line to the
 * file amfscp.audit (system property, default target/standin/audit-trail.log).
 */
public class AuditTrailLocalServiceUtil {

	private static final Log log = LogFactoryUtil.getLog(AuditTrailLocalServiceUtil.class);

	public static void saveAuditTrail(PortletRequest request, String className, String classPK, Object model, String action)
		throws Exception {

		String user = request.getRemoteUser() == null ? "guest" : request.getRemoteUser();
		String entry = new Date() + " class=" + className + " key=" + classPK + " action=" + action + " user=" + user;
		Path file = Paths.get(System.getProperty("amfscp.audit", "target/standin/audit-trail.log"));
		if (file.toAbsolutePath().getParent() != null) {
			Files.createDirectories(file.toAbsolutePath().getParent());
		}
		Files.write(file, (entry + System.lineSeparator()).getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		log.info("Audit trail: " + entry);
	}
}
