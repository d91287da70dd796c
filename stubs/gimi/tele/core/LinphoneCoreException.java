/*
 * Stand-in for the calling engine's library: the exception its core throws. The engine itself is
 * not part of this project.
 */
package gimi.tele.core;

public class LinphoneCoreException extends Exception {
	public LinphoneCoreException(String message) {
		super(message);
	}
}
