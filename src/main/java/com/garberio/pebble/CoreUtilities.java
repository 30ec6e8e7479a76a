/*
 * Turns loosely typed template values into booleans or string lists. getBoolean(Object) checks the
 * runtime type and passes strings on to getBoolean(String). isBoolean tells whether a string is
 * one of the accepted true or false spellings.
 */
package com.garberio.pebble;

import java.util.ArrayList;
import java.util.List;

public class CoreUtilities {

    public static boolean getBoolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof String) {
            return getBoolean((String)value);
        }
        if (value instanceof Boolean) {
            return (Boolean)value;
        }
        if (value instanceof Integer) {
            // Only an Integer equal to 1 counts as true, so a Long 1 or Integer 2 gives false.
            return value.equals(1);
        }
        if (value instanceof Character) {
            // Case-insensitive, so 'Y' and 't' give true and every other character gives false.
            final char lowerChar = Character.toLowerCase((Character)value); 
            return lowerChar == 'y' || lowerChar == 't';
        }
        
        return false;
    }

    public static boolean getBoolean(String value) {
        if (value == null) {
            return false;
        }
        // Trimming lets " yes " count as true, but isBoolean does not trim, so isBoolean(" yes ")
        // is false.
        value = value.trim();
        return "true".equalsIgnoreCase(value) || "t".equalsIgnoreCase(value)
                || "yes".equalsIgnoreCase(value) || "y".equalsIgnoreCase(value)
                || "1".equalsIgnoreCase(value);
    }

    public static boolean isBoolean(String val) {
        if (val == null) {
            return false;
        }
        if ("true".equalsIgnoreCase(val) || "t".equalsIgnoreCase(val)
                || "yes".equalsIgnoreCase(val) || "y".equalsIgnoreCase(val)
                || "1".equalsIgnoreCase(val)
                || "false".equalsIgnoreCase(val) || "f".equalsIgnoreCase(val)
                || "no".equalsIgnoreCase(val) || "n".equalsIgnoreCase(val)
                || "0".equalsIgnoreCase(val)) {
            return true;
        }
        return false;
    }


    public static List<String> asStringList(Object ... items) {
        ArrayList<String> list = new ArrayList<String>();
        if (items == null)
            return list;

        for (Object obj : items) {
            // Null elements stay null rather than becoming "null", so the list has one entry per
            // argument.
            list.add( (obj == null) ? null : obj.toString());
        }
        return list;
    }

}
