/*
 * Stand-in for the command environment's plain status (outside code).
 */
package com.ibm.etools.environment.common;

public class SimpleStatus implements Status {

	private String id;
	private String message;
	private int severity;
	private Throwable throwable;

	public SimpleStatus(String id) {
		this(id, null, 0);
	}

	public SimpleStatus(String id, String message, int severity) {
		this(id, message, severity, null);
	}

	public SimpleStatus(String id, String message, int severity, Throwable throwable) {
		this.id = id;
		this.message = message;
		this.severity = severity;
		this.throwable = throwable;
	}

	public int getSeverity() {
		return severity;
	}

	public String getMessage() {
		return message;
	}

	public Throwable getThrowable() {
		return throwable;
	}
}
