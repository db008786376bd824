package api.common.amfscp.exception;

/**
 * Stand-in for the maker's exception thrown by SecurityHandlerUtil; its message is shown as it is.
 */
public class SecurityCheckException extends CommonException {

	private static final long serialVersionUID = 1L;

	public SecurityCheckException(String message) {
		super(421, message);
	}
}
