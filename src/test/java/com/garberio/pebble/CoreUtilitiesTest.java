/*
 * Pins down the boolean and string-list conversions of CoreUtilities that the template functions
 * build on.
 */
package com.garberio.pebble;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

public class CoreUtilitiesTest
{
    @Test
    public void getBooleanAcceptsOnlyItsTrueForms()
    {
        // Strings are trimmed and matched without regard to case, so " Yes " counts as true.
        assertTrue(CoreUtilities.getBoolean((Object)" Yes "));
        assertTrue(CoreUtilities.getBoolean((Object)Boolean.TRUE));
        // Integer 1 is true while Long 1 is false, so the numeric type matters as well as the
        // value.
        assertTrue(CoreUtilities.getBoolean((Object)1));
        assertFalse(CoreUtilities.getBoolean((Object)1L));
        assertTrue(CoreUtilities.getBoolean((Object)'T'));
        assertFalse(CoreUtilities.getBoolean((Object)'n'));
        assertFalse(CoreUtilities.getBoolean((Object)null));
        assertFalse(CoreUtilities.getBoolean((Object)"no"));
    }

    @Test
    public void isBooleanKnowsBothFormsWithoutTrimming()
    {
        assertTrue(CoreUtilities.isBoolean("N"));
        assertTrue(CoreUtilities.isBoolean("true"));
        // Unlike getBoolean, isBoolean does not trim, and it accepts false forms such as N as well
        // as true ones.
        assertFalse(CoreUtilities.isBoolean(" true "));
        assertFalse(CoreUtilities.isBoolean(null));
    }

    @Test
    public void asStringListKeepsNulls()
    {
        assertEquals(Arrays.asList("a", null, "1"), CoreUtilities.asStringList("a", null, 1));
        // A null array gives an empty list, while a null element stays null instead of turning
        // into text.
        assertEquals(Collections.emptyList(), CoreUtilities.asStringList((Object[])null));
    }
}
