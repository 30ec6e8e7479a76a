/*
 * Compares two strings for equality, case-sensitively unless the optional caseSensitive flag is
 * false. Both strings are required, and the flag, when given, must be a Boolean.
 */
package com.garberio.pebble.function;

import com.garberio.pebble.CoreUtilities;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class StrEqualsFunction extends BaseFunction
{
    public final static String NAME = "strIsEquals";
    public final static String ARG_STR_1 = "string1";
    public final static String ARG_STR_2 = "string2";
    public final static String ARG_CASE = "caseSensitive";

    @Override
    public List<String> getArgumentNames()
    {
        return CoreUtilities.asStringList(ARG_STR_1, ARG_STR_2, ARG_CASE);
    }

    @Override
    public Object execute(Map<String, Object> args)
    {
        Object arg = args.get(ARG_STR_1);
        String str1 = null;

        // A null value fails the instanceof test and goes to throwInvalidArgument, so an absent
        // string is reported as invalid rather than missing.
        if (arg instanceof String)
            str1 = (String)arg;
        else
            throwInvalidArgument(NAME, ARG_STR_1);

        arg = args.get(ARG_STR_2);
        String str2 = null;

        if (arg instanceof String)
            str2 = (String)arg;
        else
            throwInvalidArgument(NAME, ARG_STR_2);

        arg = args.get(ARG_CASE);
        boolean caseSensitive = true;

        // An absent flag keeps the case-sensitive default. Only a real Boolean is accepted, so the
        // string "false" throws.
        if (arg == null)
            caseSensitive = true;
        else if (!(arg instanceof Boolean))
            throwInvalidArgument(NAME, ARG_CASE);
        else
            caseSensitive = CoreUtilities.getBoolean(arg);

        // Both strings are non-null by this point, because any other value has already thrown.
        return caseSensitive ? StringUtils.equals(str1, str2) : StringUtils.equalsIgnoreCase(str1, str2);
    }
}
