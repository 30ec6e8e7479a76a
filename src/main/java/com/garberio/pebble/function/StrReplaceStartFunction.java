/*
 * Replaces a prefix of a string once when it is present, and otherwise returns the string
 * unchanged. execute returns null for a missing subject, requires the match and replace strings,
 * and treats caseSensitive as an optional Boolean defaulting to true. It then passes the inverted
 * flag to replaceStart, which relies on its own case-insensitive prefix test.
 */
package com.garberio.pebble.function;

import com.garberio.pebble.CoreUtilities;

import java.util.List;
import java.util.Map;

public class StrReplaceStartFunction extends BaseFunction
{
    public final static String NAME = "replaceStart";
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

        // The flag is inverted because replaceStart takes ignoreCase, not caseSensitive.
        return replaceStart(str, match, replace, !caseSensitive);
    }

    private String replaceStart(String string, String match, String replace, boolean ignoreCase)
    {
        // An empty match returns the string as is; otherwise startsWith("") would succeed and
        // replace would be prepended to every string.
        if (string == null || match == null || match.isEmpty() || replace == null)
        {
            return string;
        }
        else
        {
            if (ignoreCase)
                match = match.toLowerCase();

            // Only the leading occurrence is replaced. For example, "TmpFile" with match "tmp",
            // replace "" and caseSensitive false drops 3 characters and gives "File"; "abab" with
            // match "ab" and replace "x" gives "xab".
            if (ignoreCase && startsWithIgnoreCase(string, match))
                return replace + string.substring(match.length());
            else if (! ignoreCase && string.startsWith(match))
                return replace + string.substring(match.length());
            else
                return string;
        }
    }

    private boolean startsWithIgnoreCase(String string, String pattern)
    {
        if (string == null || pattern == null || string.length() < pattern.length())
            return false;

        // The length check above keeps this end index within the string, so only the first
        // pattern.length() characters are compared.
        string = string.substring(0, pattern.length());

        return string.equalsIgnoreCase(pattern);
    }
}
