/*
 * Joins two lists into a new ArrayList, optionally dropping duplicates; the input lists are only
 * read. The unique flag is required and read through CoreUtilities.getBoolean. Each list argument
 * must be present and be a List, otherwise IllegalArgumentException is thrown.
 */
package com.garberio.pebble.function;

import com.mitchellbosecke.pebble.extension.Function;
import com.garberio.pebble.CoreUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CombineListsFunction implements Function
{
    public static String NAME = "combineLists";

    private static final String ARG_UNIQUE = "unique";
    private static final String ARG_LIST_1 = "list1";
    private static final String ARG_LIST_2 = "list2";

    public CombineListsFunction()
    {
    }

    @Override
    public List<String> getArgumentNames()
    {
        return CoreUtilities.asStringList(ARG_UNIQUE, ARG_LIST_1, ARG_LIST_2);
    }

    @Override
    public Object execute(Map<String, Object> args)
    {
        Object arg = args.get(ARG_UNIQUE);
        boolean unique;

        // A missing flag is an error rather than defaulting to false.
        if (arg == null)
            throw new IllegalArgumentException("Missing \"" + ARG_UNIQUE + "\" argument to \"" + NAME + "\" function");
        else
            unique = CoreUtilities.getBoolean(arg);

        arg = args.get(ARG_LIST_1);

        if (arg == null)
            throw new IllegalArgumentException("Missing \"" + ARG_LIST_1 + "\" argument to \"" + NAME + "\" function");
        else if (!(arg instanceof List))
            throw new IllegalArgumentException("Invalid value for \"" + ARG_LIST_1 + "\" argument to \"" + NAME + "\" function");

        List list1 = (List) arg;

        arg = args.get(ARG_LIST_2);

        if (arg == null)
            throw new IllegalArgumentException("Missing \"" + ARG_LIST_2 + "\" argument to \"" + NAME + "\" function");
        else if (!(arg instanceof List))
            throw new IllegalArgumentException("Invalid value for \"" + ARG_LIST_2 + "\" argument to \"" + NAME + "\" function");

        List list2 = (List) arg;
        List newList = new ArrayList();

        // Unique mode keeps first occurrences in order across both lists, so [a, b, a] and [b, c]
        // give [a, b, c]; duplicates inside list1 are dropped as well. contains uses equals and
        // scans the growing result, so cost grows quadratically with the combined size.
        if (unique)
        {
            list1.forEach(item ->
            {
                if (! newList.contains(item))
                    newList.add(item);
            });
            list2.forEach(item ->
            {
                if (! newList.contains(item))
                    newList.add(item);
            });
        }
        else
        {
            // Plain mode keeps every element, duplicates included: [a, b] and [b] give [a, b, b].
            newList.addAll(list1);
            newList.addAll(list2);
        }

        return newList;
    }
}
