// Stand-in for xUtils' HTTP failure: the cause of a failed request, or its status code.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
