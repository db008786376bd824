package com.liferay.portal.kernel.internal.service.permission;

import com.liferay.portal.kernel.service.permission.ModelPermissions;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the portal kernel's internal model permissions, which release.portal.api leaves out
 * and no registry serves at this version: the role names and action ids given to a new model, for
 * ServiceContextFactory.
 */
public class ModelPermissionsImpl implements ModelPermissions {

	public static final String RESOURCE_NAME_ALL_RESOURCES = "ALL_RESOURCES";
	public static final String RESOURCE_NAME_FIRST_RESOURCE = "FIRST_RESOURCE";

	private static final long serialVersionUID = 1L;

	private String resourceName;
	private Map<String, String[]> actionIds = new LinkedHashMap<>();

	public ModelPermissionsImpl(String resourceName) {
		this.resourceName = resourceName;
	}

	@Override
	public void addRolePermissions(String roleName, String... actionIds) {
		this.actionIds.put(roleName, actionIds);
	}

	@Override
	public ModelPermissions clone() {
		ModelPermissionsImpl copy = new ModelPermissionsImpl(resourceName);
		copy.actionIds.putAll(actionIds);
		return copy;
	}

	@Override
	public String[] getActionIds(String roleName) {
		return actionIds.getOrDefault(roleName, new String[0]);
	}

	@Override
	public String getResourceName() {
		return resourceName;
	}

	@Override
	public Collection<String> getRoleNames() {
		return actionIds.keySet();
	}

	@Override
	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}
}
