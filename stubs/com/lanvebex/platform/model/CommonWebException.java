// Stand-in for the PLM platform's CommonWebException: a web service error with its code.
package com.lanvebex.platform.model;

public class CommonWebException extends Exception {
	public static final String internal_ErrorCode = "500";

	public CommonWebException(String code, String message) {
		this(code, message, null);
	}

	public CommonWebException(String code, String message, Throwable cause) {
		super(code + ": " + message, cause);
	}
}
