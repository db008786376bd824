package api.common.amfscp.override;

import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.filter.ActionRequestWrapper;

/**
 * Stand-in for the maker's wrapper: the map's entries are read as request attributes, all else
 * goes to the wrapped request.
 */
public class OverrideActionRequestParam extends ActionRequestWrapper {

	private final Map<String, Object> params;

	public OverrideActionRequestParam(ActionRequest request, Map<String, Object> params) {
		super(request);
		this.params = params;
	}

	@Override
	public Object getAttribute(String name) {
		return params.containsKey(name) ? params.get(name) : super.getAttribute(name);
	}
}
