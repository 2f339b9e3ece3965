/*
 * Login failure that can record whether the account is locked; only the first constructor sets the
 * flag, so it stays false otherwise.
 */
package com.garravan.irt.common.exception;

import lombok.Getter;

public class LoginHttpClientException extends ApplicationException {

	@Getter
	private boolean locked;

	public LoginHttpClientException(String message, boolean locked) {
		super(message);
		this.locked = locked;
	}

	public LoginHttpClientException(String message, Throwable cause) {
		super(message, cause);
	}

	public LoginHttpClientException(String message) {
		super(message);
	}

}
