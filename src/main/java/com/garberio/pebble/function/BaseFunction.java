/*
 * Shared base for template functions that reject bad input. Both helpers always throw
 * IllegalArgumentException naming the argument and the function, so a caller that invokes one
 * never continues past it.
 */
package com.garberio.pebble.function;

import com.mitchellbosecke.pebble.extension.Function;

public abstract class BaseFunction implements Function
{
    protected void throwMissingArgument(String function, String arg) throws IllegalArgumentException
    {
        throw new IllegalArgumentException("Missing \"" + arg + "\" argument to \"" + function + "\" function");
    }

    protected void throwInvalidArgument(String function, String arg) throws IllegalArgumentException
    {
        throw new IllegalArgumentException("Invalid \"" + arg + "\" argument to \"" + function + "\" function");
    }
}
