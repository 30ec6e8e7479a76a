package com.mitchellbosecke.pebble.utils;

/**
 * A checked exception for when an expression fails to operate, most
 * commonly when an operator is given invalid arguments.
 *
 */
public class OperatorException extends Exception {

	/**
	 * Message only, no cause; callers add the template name and line.
	 */
	public OperatorException(String message) {

		super(message);
	}

}
