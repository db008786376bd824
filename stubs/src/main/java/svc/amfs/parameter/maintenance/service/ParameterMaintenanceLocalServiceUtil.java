package svc.amfs.parameter.maintenance.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;

/**
 * Stand-in for the maker's settings service: settings kept as data in
 * standin/parameter-maintenance.properties, read when used; a system property of the same name
 * (GROUP.CODE) overrides an entry.
 */
public class ParameterMaintenanceLocalServiceUtil {

	public static List<ParameterMaintenance> findByParameterMaintenanceGroupIdAndParamCode(long groupId, String paramCode) {
		List<String> groups = groupCodes();
		if (groupId < 1 || groupId > groups.size()) {
			return Collections.emptyList();
		}
		String name = groups.get((int)groupId - 1) + "." + paramCode;
		String value = System.getProperty(name, load().getProperty(name));
		return value == null ? Collections.<ParameterMaintenance>emptyList() : Collections.singletonList(new ParameterMaintenance(value));
	}

	static List<String> groupCodes() {
		List<String> codes = new ArrayList<>();
		for (String name : load().stringPropertyNames()) {
			String code = name.substring(0, name.indexOf('.'));
			if (!codes.contains(code)) {
				codes.add(code);
			}
		}
		Collections.sort(codes);
		return codes;
	}

	private static Properties load() {
		Properties properties = new Properties();
		try (InputStream in = ParameterMaintenanceLocalServiceUtil.class.getResourceAsStream("/standin/parameter-maintenance.properties")) {
			properties.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return properties;
	}
}
