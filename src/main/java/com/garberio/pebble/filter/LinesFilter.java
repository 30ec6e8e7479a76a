package com.garberio.pebble.filter;

import com.mitchellbosecke.pebble.extension.Filter;
import com.mitchellbosecke.pebble.utils.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Splits a text block into a list of single lines.
 * 
 * <p>All lines are examined and returned as a list, even if only a single
 * element is used from the list. A trailing newline does not produce an
 * extra empty line.</p>
 */
public class LinesFilter implements Filter
{
    public static final String NAME = "lines";

    /**
     * {@inheritDoc}
     */
    @Override
    public Object apply(Object input, Map<String, Object> args)
    {
        String string = StringUtils.toString(input);

        if (string.isEmpty())
            return Collections.emptyList();

        String terminatedString;

        // Forcing a final newline means every line is terminated, so dropping the last split
        // element below removes exactly one empty string and a trailing newline adds no extra
        // line.
        if (string.endsWith("\n"))
            terminatedString = string;
        else
            terminatedString = string + "\n";

        // The -1 limit keeps empty strings, so blank lines survive. A CR before LF is stripped.
        // Example: "a\r\n\nb" becomes ["a","","b",""], returned as ["a","","b"].
        String[] lines = terminatedString.split("\\r?\\n", -1);

        return Arrays.asList(Arrays.copyOfRange(lines, 0, lines.length - 1));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getArgumentNames()
    {
        return null;
    }
}
