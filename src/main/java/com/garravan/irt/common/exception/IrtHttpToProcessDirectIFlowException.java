/*
 * Signals that a message for a ProcessDirect inbound channel cannot be sent because the
 * HTTP-to-ProcessDirect integration flow is not deployed. Every constructor just hands its
 * arguments to the matching ApplicationException constructor.
 */
package com.garravan.irt.common.exception;

public class IrtHttpToProcessDirectIFlowException extends ApplicationException {

	/**
	 * Unlike the JMS message, the steps end at deployment and then point to a help article; no
	 * constructor here uses this text.
	 */
	public static final String DEFAULT_ERROR_MESSAGE =
		"'Garravan HTTP to ProcessDirect' IFlow is not deployed.\n" +
			"If the testing IFlow uses a ProcessDirect inbound channel, the message will be sent via the 'Garravan HTTP to ProcessDirect' IFlow.\n" +
			"To enable this functionality:\n" +
			"    1. Download the 'Connector for Garravan DevOps Tool' package.\n" +
			"    2. Deploy the 'Garravan HTTP to ProcessDirect' IFlow.\n" +
			"See https://help.docs.example/portal/en/kb/articles/test-process-direct-messages for more details.";

	public IrtHttpToProcessDirectIFlowException() {
	}

	public IrtHttpToProcessDirectIFlowException(String message) {
		super(message);
	}

	public IrtHttpToProcessDirectIFlowException(String message, String possibleSolution) {
		super(message, possibleSolution);
	}

	public IrtHttpToProcessDirectIFlowException(String message, Object additionalData) {
		super(message, additionalData);
	}

	public IrtHttpToProcessDirectIFlowException(Throwable cause) {
		super(cause);
	}

	public IrtHttpToProcessDirectIFlowException(String message, Throwable cause) {
		super(message, cause);
	}
}
