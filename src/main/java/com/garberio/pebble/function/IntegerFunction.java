package com.garberio.pebble.function;

import com.mitchellbosecke.pebble.extension.Function;
import com.garberio.pebble.CoreUtilities;

import java.util.List;
import java.util.Map;

/**
 * Converts the argument string or number to a Java <i>Integer</i>.
 * <p>Number values are converted using the <code>intValue()</code>
 * <code>Number</code> method. The string conversion is done with a
 * <code>Double.parseDouble()</code> call and the <code>intValue()</code> method
 * of the resulting double value.</p>
 */
public class IntegerFunction implements Function
{
    public final static String NAME = "int";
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
            // Truncates toward zero (3.9 gives 3). A Long keeps only its low 32 bits: 4294967297L
            // gives 1.
            return ((Number)arg).intValue();
        }
        else if (arg instanceof String)
        {
            try
            {
                // Parsing as a double lets "3.7" and "1e2" succeed, giving 3 and 100. Out-of-range
                // values saturate to Integer.MIN_VALUE or MAX_VALUE, and "NaN" gives 0.
                Double d = Double.parseDouble((String) arg);
                return d.intValue();
            }
            catch (NumberFormatException nfe)
            {
                throw new IllegalArgumentException("Invalid \"" + ARG_NUMBER + "\" argument to \"" + NAME + "\" function");
            }
        }
        else
        {
            throw new IllegalArgumentException("Invalid \"" + ARG_NUMBER + "\" argument to \"" + NAME + "\" function");
        }
    }
}
