/*
 * Template test that reports whether a value can be read as a boolean. Boolean objects pass,
 * strings are judged by CoreUtilities.isBoolean, numbers pass only when their double value is
 * exactly 0 or 1, and null or any other type fails.
 */
package com.garberio.pebble.test;

import com.mitchellbosecke.pebble.extension.Test;
import com.garberio.pebble.CoreUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BoolTest implements Test {

    public static final String NAME = "boolean";

    @Override
    public List<String> getArgumentNames() {
        return new ArrayList<String>();
    }

    @Override
    public boolean apply(Object input, Map<String, Object> args) {
        if (input == null) {
            return false;
        } else if (input instanceof Boolean) {
            return true;
        } else if (input instanceof String) {
            return CoreUtilities.isBoolean((String)input);
        } else if (input instanceof Number) {
            // Comparing as a double lets Integer 1, Long 0 and Double 1.0 all pass, while 2 or 0.5
            // fail.
            double d = ((Number)input).doubleValue();
            return (d == 0.0 || d == 1.0);
        } else {
            return false;
        }
    }

}
