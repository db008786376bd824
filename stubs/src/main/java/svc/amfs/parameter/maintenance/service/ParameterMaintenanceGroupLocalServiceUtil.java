package svc.amfs.parameter.maintenance.service;

import svc.amfs.parameter.maintenance.model.ParameterMaintenanceGroup;

/**
 * Stand-in for the maker's settings group service; a group's id is its place in the settings data.
 */
public class ParameterMaintenanceGroupLocalServiceUtil {

	public static ParameterMaintenanceGroup findByCode(String code) {
		int index = ParameterMaintenanceLocalServiceUtil.groupCodes().indexOf(code);
		return index < 0 ? null : new ParameterMaintenanceGroup(index + 1);
	}
}
