package svc.amfs.parameter.maintenance.model;

/**
 * Stand-in for the maker's setting model.
 */
public class ParameterMaintenance {

	private final String paramValue;

	public ParameterMaintenance(String paramValue) {
		this.paramValue = paramValue;
	}

	public String getParamValue() {
		return paramValue;
	}
}
