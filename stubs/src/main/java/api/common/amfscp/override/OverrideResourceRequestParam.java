package api.common.amfscp.override;

import java.util.Map;

import javax.portlet.ResourceRequest;
import javax.portlet.filter.ResourceRequestWrapper;

/**
 * Stand-in for the maker's wrapper: the map's entries are read as request attributes, all else
 * goes to the wrapped request.
 */
public class OverrideResourceRequestParam extends ResourceRequestWrapper {

	private final Map<String, Object> params;

	public OverrideResourceRequestParam(ResourceRequest request, Map<String, Object> params) {
		super(request);
		this.params = params;
	}

	@Override
	public Object getAttribute(String name) {
		return params.containsKey(name) ? params.get(name) : super.getAttribute(name);
	}
}
