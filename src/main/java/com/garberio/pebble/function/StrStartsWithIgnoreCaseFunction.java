/*
 * Tests whether a string starts with a prefix, ignoring case, and returns a Boolean. A missing
 * subject gives false. A non-string subject, or a missing or non-string match, throws through the
 * BaseFunction helpers.
 */
package com.garberio.pebble.function;

import com.garberio.pebble.CoreUtilities;

import java.util.List;
import java.util.Map;

public class StrStartsWithIgnoreCaseFunction extends BaseFunction
{
    public final static String NAME = "startsWithIgnoreCase";
    public final static String ARG_STR = "string";
    public final static String ARG_MATCH = "match";

    @Override
    public List<String> getArgumentNames()
    {
        return CoreUtilities.asStringList(ARG_STR, ARG_MATCH);
    }

    @Override
    public Object execute(Map<String, Object> args)
    {
        Object arg = args.get(ARG_STR);

        // A null subject counts as no match rather than an error.
        if (arg == null)
            return false;
        else if (!(arg instanceof String))
            throwInvalidArgument(NAME, ARG_STR);

        String str = (String)arg;

        arg = args.get(ARG_MATCH);

        // throwMissingArgument always throws, so the cast below never receives null.
        if (arg == null)
            throwMissingArgument(NAME, ARG_MATCH);
        else if (!(arg instanceof String))
            throwInvalidArgument(NAME, ARG_MATCH);

        String match = (String)arg;

        return startsWithIgnoreCase(str, match);
    }

    private boolean startsWithIgnoreCase(String string, String pattern)
    {
        if (string == null || pattern == null || string.length() < pattern.length())
            return false;

        string = string.substring(0, pattern.length());

        return string.equalsIgnoreCase(pattern);
    }
}
