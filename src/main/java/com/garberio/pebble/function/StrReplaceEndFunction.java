/*
 * Replaces a suffix of a string once when it is present, and otherwise returns the string
 * unchanged. execute returns null for a missing subject, requires the match and replace strings,
 * and treats caseSensitive as an optional Boolean defaulting to true. It then passes the inverted
 * flag to replaceEnd, which relies on its own case-insensitive suffix test.
 */
package com.garberio.pebble.function;

import com.garberio.pebble.CoreUtilities;

import java.util.List;
import java.util.Map;

public class StrReplaceEndFunction extends BaseFunction
{
    public final static String NAME = "replaceEnd";
    public final static String ARG_STRING = "string";
    public final static String ARG_MATCH  = "match";
    public final static String ARG_REPLACE = "replace";
    public final static String ARG_CASE = "caseSensitive";

    @Override
    public List<String> getArgumentNames()
    {
        return CoreUtilities.asStringList(ARG_STRING, ARG_MATCH, ARG_REPLACE, ARG_CASE);
    }

    @Override
    public Object execute(Map<String, Object> args)
    {
        Object arg = args.get(ARG_STRING);

        // A null subject passes straight through as null instead of raising an error.
        if (arg == null)
            return null;
        else if (!(arg instanceof String))
            throwInvalidArgument(NAME, ARG_STRING);

        String str = (String)arg;

        arg = args.get(ARG_MATCH);

        if (arg == null)
            throwMissingArgument(NAME, ARG_MATCH);
        else if (!(arg instanceof String))
            throwInvalidArgument(NAME, ARG_MATCH);

        String match = (String)arg;

        arg = args.get(ARG_REPLACE);

        if (arg == null)
            throwMissingArgument(NAME, ARG_REPLACE);
        else if (!(arg instanceof String))
            throwInvalidArgument(NAME, ARG_REPLACE);

        String replace = (String)arg;

        arg = args.get(ARG_CASE);
        boolean caseSensitive = true;

        // A missing flag means case-sensitive. Any non-Boolean flag is rejected.
        if (arg == null)
            caseSensitive = true;
        else if (!(arg instanceof Boolean))
            throwInvalidArgument(NAME, ARG_CASE);
        else
            caseSensitive = CoreUtilities.getBoolean(arg);

        // The flag is inverted because replaceEnd takes ignoreCase, not caseSensitive.
        return replaceEnd(str, match, replace, !caseSensitive);
    }

    private String replaceEnd(String string, String match, String replace, boolean ignoreCase)
    {
        // An empty match returns the string as is; otherwise endsWith("") would succeed and
        // replace would be appended to every string.
        if (string == null || match == null || match.isEmpty() || replace == null)
        {
            return string;
        }
        else
        {
            if (ignoreCase)
                match = match.toLowerCase();

            // Only the trailing occurrence is replaced. For example, "data.TXT" with match ".txt",
            // replace ".csv" and caseSensitive false drops 4 characters and gives "data.csv";
            // "a.txt.txt" case-sensitively becomes "a.txt.csv".
            if (ignoreCase && endsWithIgnoreCase(string, match))
                return string.substring(0, string.length() - match.length()) + replace;
            else if (! ignoreCase && string.endsWith(match))
                return string.substring(0, string.length() - match.length()) + replace;
            else
                return string;
        }
    }

    private boolean endsWithIgnoreCase(String string, String pattern)
    {
        if (string == null || pattern == null || string.length() < pattern.length())
            return false;

        // The length check above keeps this start index non-negative, so only the last
        // pattern.length() characters are compared.
        string = string.substring(string.length() - pattern.length());

        return string.equalsIgnoreCase(pattern);
    }
}
