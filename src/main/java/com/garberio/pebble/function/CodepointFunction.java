/*
 * Turns one Unicode code point, given as a number or as a numeric string, into a string holding
 * that character.
 */
package com.garberio.pebble.function;

import com.mitchellbosecke.pebble.extension.Function;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CodepointFunction implements Function {

    public final static String NAME = "codepoint";
    
    private static final String CODEPOINT_ARG = "codepoint";

    public CodepointFunction() {
    }

    @Override
    public Object execute(Map<String, Object> args) {
        Object arg = args.get(CODEPOINT_ARG);

        if( arg == null )
            throw new IllegalArgumentException("Missing argument to \""+NAME+"\" function");
        
        if( arg instanceof Number ) {
            // intValue truncates non-integer numbers, so 65.9 becomes 65 and yields "A".
            // Character.toChars throws IllegalArgumentException for values outside the code point
            // range.
            int codePoint = ((Number)arg).intValue();
            return String.valueOf(Character.toChars(codePoint));
        }
        else if( arg instanceof String ) {
            // Integer.decode accepts decimal, "0x" or "#" hexadecimal, and leading-zero octal, so
            // "0x41" and "65" both give "A". A malformed string throws NumberFormatException,
            // which is a subclass of IllegalArgumentException.
            int codePoint = Integer.decode((String)arg);
            return String.valueOf(Character.toChars(codePoint));
        }
        else {
            throw new IllegalArgumentException("Invalid argument to \""+NAME+"\" function: "+
                                               arg.getClass().getName());
        }
    }

    @Override
    public List<String> getArgumentNames() {
        return Collections.singletonList(CODEPOINT_ARG);
    }
}
