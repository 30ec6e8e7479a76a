/*
 * Template test that passes Number instances and strings accepted by Double.parseDouble, such as
 * "3", "-1.5e2" or "NaN"; null and any other type fail.
 */
package com.garberio.pebble.test;

import com.mitchellbosecke.pebble.extension.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NumberTest implements Test {

    public static final String NAME = "number";

    @Override
    public List<String> getArgumentNames() {
        return new ArrayList<String>();
    }

    @Override
    public boolean apply(Object input, Map<String, Object> args) {
        if (input == null) {
            return false;
        } else if (input instanceof String) {
            try {
                // The parsed value is thrown away; only whether parsing throws matters.
                Double.parseDouble((String)input);
                return true;
            } catch (final NumberFormatException nfe) {
            }
            return false;
        }
        return (input instanceof Number);
    }

}
