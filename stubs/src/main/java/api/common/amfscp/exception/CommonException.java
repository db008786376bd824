package api.common.amfscp.exception;

/**
 * Stand-in for the maker's checked exception: the message is a message key, the code a status (0
 * when none) and the args fill the key's {0}, {1}.
 */
public class CommonException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;
	private final String[] args;

	public CommonException(String msgKey) {
		this(0, msgKey, null);
	}

	public CommonException(int status, String msgKey) {
		this(status, msgKey, null);
	}

	public CommonException(String msgKey, String[] params) {
		this(0, msgKey, params);
	}

	public CommonException(int status, String msgKey, String[] params) {
		super(msgKey);
		this.code = status;
		this.args = params;
	}

	public int getCode() {
		return code;
	}

	public String[] getArgs() {
		return args;
	}
}
