/*
 * Holds a value that is produced only when force is called.
 */
package com.mitchellbosecke.pebble.extension;

public interface LazyValue {

	public Object force();
}
