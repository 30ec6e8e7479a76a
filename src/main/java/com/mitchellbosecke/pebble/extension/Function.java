/*
 * Contract for template functions that get their arguments as a map keyed by argument name.
 */
package com.mitchellbosecke.pebble.extension;

import java.util.Map;

public interface Function extends NamedArguments {

	public Object execute(Map<String, Object> requiredAndOptionalArguments) throws Exception;
}
