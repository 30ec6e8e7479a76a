/*
 * Tests whether a string ends with a suffix, ignoring case, and returns a Boolean. A missing
 * subject gives false. A non-string subject, or a missing or non-string match, throws through the
 * BaseFunction helpers.
 */
package com.garberio.pebble.function;

import com.garberio.pebble.CoreUtilities;

import java.util.List;
import java.util.Map;

public class StrEndsWithIgnoreCaseFunction extends BaseFunction
{
    public final static String NAME = "endsWithIgnoreCase";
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

        return endsWithIgnoreCase(str, match);
    }

    private boolean endsWithIgnoreCase(String string, String pattern)
    {
        if (string == null || pattern == null || string.length() < pattern.length())
            return false;

        // Only the last pattern.length() characters are compared: "Report.PDF" with ".pdf" keeps
        // ".PDF", which equalsIgnoreCase accepts. An empty pattern always matches.
        string = string.substring(string.length() - pattern.length());

        return string.equalsIgnoreCase(pattern);
    }
}
