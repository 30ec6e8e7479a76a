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
    public static final String ARG_BOOL = "bool";

    @Override
    public List<String> getArgumentNames()
    {
        return CoreUtilities.asStringList(ARG_BOOL);
    }

    @Override
    public Object execute(Map<String, Object> args)
    {
        Object arg = args.get(ARG_BOOL);

        // A missing argument throws rather than defaulting to false.
        if (arg == null)
            throw new IllegalArgumentException("Missing \"" + ARG_BOOL + "\" argument to \"" + NAME + "\" function");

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
            throw new IllegalArgumentException("Invalid \"" + ARG_BOOL + "\" argument to \"" + NAME + "\" function");
        }
    }
}
