/*
 * An exception whose message joins the step that failed and the reason with a colon, as in "parse:
 * bad reply".
 */
package com.belnenex.update;

/**
 * A failed step of the update check: where it failed and why.
 */
public class UpdateException extends Exception {

	public UpdateException(String where, String message) {
		super(where + ": " + message);
	}
}
