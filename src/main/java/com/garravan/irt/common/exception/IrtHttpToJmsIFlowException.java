/*
 * Signals that a message which must go through the HTTP-to-JMS integration flow cannot be sent
 * because that flow is not deployed. Each constructor only hands its arguments to the matching
 * ApplicationException constructor.
 */
package com.garravan.irt.common.exception;

public class IrtHttpToJmsIFlowException extends ApplicationException {

	/**
	 * No constructor here uses this text, so callers must pass it in themselves; it lists the
	 * download, deploy and synchronize steps.
	 */
	public static final String DEFAULT_ERROR_MESSAGE = "'Garravan HTTP to JMS' IFlow is not deployed.\n" +
		"If the testing IFlow uses a JMS inbound channel, the message will be sent via the 'Garravan HTTP to JMS' IFlow.\n" +
		"To enable this functionality:\n" +
		"    1. Download the 'Connector for Garravan DevOps Tool' package.\n" +
		"    2. Deploy the 'Garravan HTTP to JMS' IFlow.\n" +
		"    3. Synchronize it in the Garravan tool.\n";

	public IrtHttpToJmsIFlowException() {
	}

	public IrtHttpToJmsIFlowException(String message) {
		super(message);
	}

	public IrtHttpToJmsIFlowException(String message, String possibleSolution) {
		super(message, possibleSolution);
	}

	public IrtHttpToJmsIFlowException(String message, Object additionalData) {
		super(message, additionalData);
	}

	public IrtHttpToJmsIFlowException(Throwable cause) {
		super(cause);
	}

	public IrtHttpToJmsIFlowException(String message, Throwable cause) {
		super(message, cause);
	}
}
