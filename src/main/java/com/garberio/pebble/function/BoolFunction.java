package com.garberio.pebble.function;

import com.mitchellbosecke.pebble.extension.Function;
import com.garberio.pebble.CoreUtilities;

import java.util.List;
import java.util.Map;

/**
 * Converts the argument string or number to a Java <i>Boolean</i>.
 * <p><i>String</i> values return <b>true</b> in the same cases that the
 * <code>CoreUtilities.getBoolean</code> method returns <b>true</b>. <i>Number</i>
 * values return <b>true</b> when the value is <b>1</b>.</p>
 */
public class BoolFunction implements Function
{
    public final static String NAME = "bool";
    /**
     * The template argument is named "bool", not "number".
     */
    public static final String ARG_NUMBER = "bool";

    @Override
    public List<String> getArgumentNames()
    {
        return CoreUtilities.asStringList(ARG_NUMBER);
    }

    @Override
    public Object execute(Map<String, Object> args)
    {
        Object arg = args.get(ARG_NUMBER);

        // A missing argument throws rather than defaulting to false.
        if (arg == null)
            throw new IllegalArgumentException("Missing \"" + ARG_NUMBER + "\" argument to \"" + NAME + "\" function");

        if (arg instanceof Boolean)
        {
            return arg;
        }
        else if (arg instanceof String)
        {
            return CoreUtilities.getBoolean(arg);
        }
        else if (arg instanceof Number)
        {
            // The value is compared as a double, so 1, 1L and 1.0 give true. Any other value,
            // including 2 or 0.999, gives false.
            return ((Number)arg).doubleValue() == 1.0;
        }
        else
        {
            // Types other than Boolean, String or Number, such as a list, are rejected.
            throw new IllegalArgumentException("Invalid \"" + ARG_NUMBER + "\" argument to \"" + NAME + "\" function");
        }
    }
}
