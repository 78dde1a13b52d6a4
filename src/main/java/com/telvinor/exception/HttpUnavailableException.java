/*
 * Subclass of IOException, so handlers that catch IOException catch it too; getMessage returns a
 * fixed text.
 */
package com.telvinor.exception;

import java.io.IOException;

/**
 * 服务器不可用
 *
 */
public class HttpUnavailableException extends IOException{

	private static final long serialVersionUID = 5373340422464657279L;

	@Override
	public String getMessage() {
		return "Sorry, our servers are experiencing some issues. Please try again later!";
	}
}
