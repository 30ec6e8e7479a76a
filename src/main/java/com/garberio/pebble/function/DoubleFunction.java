/*
 * Converts a number or numeric-string argument to a Double. It throws IllegalArgumentException
 * when the argument is missing, cannot be parsed, or has any other type.
 */
package com.garberio.pebble.function;

import com.mitchellbosecke.pebble.extension.Function;
import com.garberio.pebble.CoreUtilities;

import java.util.List;
import java.util.Map;

/**
 * Converts the argument string or number to a Java <i>Double</i>.
 * <p>Number values are converted using the <code>doubleValue()</code>
 * <code>Number</code> method. The string conversion is done with
 * <code>Double.parseDouble()</code>.</p>
 */
public class DoubleFunction implements Function
{
    public final static String NAME = "double";
    public static final String ARG_NUMBER = "number";

    @Override
    public List<String> getArgumentNames()
    {
        return CoreUtilities.asStringList(ARG_NUMBER);
    }

    @Override
    public Object execute(Map<String, Object> args)
    {
        Object arg = args.get(ARG_NUMBER);

        if (arg == null)
            throw new IllegalArgumentException("Missing \"" + ARG_NUMBER + "\" argument to \"" + NAME + "\" function");

        if (arg instanceof Number)
        {
            // Any Number subtype is widened, so Integer 3 returns 3.0. A BigDecimal or a large
            // Long can lose precision in doubleValue.
            return ((Number)arg).doubleValue();
        }
        else if (arg instanceof String)
        {
            try
            {
                // parseDouble trims surrounding whitespace and accepts forms such as "1e3", "NaN"
                // and "Infinity", so " 1e3 " returns 1000.0.
                return Double.parseDouble((String) arg);
            }
            catch (NumberFormatException nfe)
            {
                // The parse failure is rethrown as IllegalArgumentException, so bad strings and
                // bad types report the same message.
                throw new IllegalArgumentException("Invalid \"" + ARG_NUMBER + "\" argument to \"" + NAME + "\" function");
            }
        }
        else
        {
            throw new IllegalArgumentException("Invalid \"" + ARG_NUMBER + "\" argument to \"" + NAME + "\" function");
        }
    }
}
