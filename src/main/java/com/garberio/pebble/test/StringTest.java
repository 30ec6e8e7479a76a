/*
 * Template test that passes only String values; null fails, and the instanceof check alone would
 * already reject it.
 */
package com.garberio.pebble.test;

import com.mitchellbosecke.pebble.extension.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StringTest implements Test {

    public static final String NAME = "string";

    @Override
    public List<String> getArgumentNames() {
        return new ArrayList<String>();
    }

    @Override
    public boolean apply(Object input, Map<String, Object> args) {
        return input != null && input instanceof String;
    }

}
