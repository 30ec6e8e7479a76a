/*
 * Drives each function, the lines filter and the value tests through whole templates. render
 * returns either the output or, when rendering fails, "error: " followed by the message, so one
 * assertion covers both outcomes. An optional second argument supplies JSON data, used here mostly
 * to bind none to null.
 */
package com.garberio.pebble;

import static com.garberio.red.templateengine.Templates.render;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The functions, the filter and the tests of CoreWSExtension, through templates.
 */
public class FunctionsTest
{
    @Test
    public void boolConvertsBooleansStringsAndNumbers() throws Exception
    {
        // bool accepts numbers equal to one, so 1.0 is true, while 2 gives false rather than an
        // error, and a list is rejected.
        assertEquals("true|true|true|false", render("{{ bool(true) }}|{{ bool(' YES ') }}|{{ bool(1.0) }}|{{ bool(2) }}"));
        assertEquals("error: Missing \"bool\" argument to \"bool\" function", render("{{ bool() }}"));
        assertEquals("error: Invalid \"bool\" argument to \"bool\" function", render("{{ bool([1]) }}"));
    }

    @Test
    public void codepointGivesTheCharacter() throws Exception
    {
        // The argument may be a number or a hex string; '0x42' is 66, the code point of B.
        assertEquals("A|B", render("{{ codepoint(65) }}|{{ codepoint('0x42') }}"));
        assertEquals("error: Missing argument to \"codepoint\" function", render("{{ codepoint() }}"));
        assertEquals("error: Invalid argument to \"codepoint\" function: java.util.ArrayList", render("{{ codepoint([1]) }}"));
    }

    @Test
    public void combineListsConcatenatesUniqueOrNot() throws Exception
    {
        // With unique true, duplicates are dropped and first positions kept, so [1, 2, 1] plus [2,
        // 3] gives [1, 2, 3]; the string 'no' is read as false and all five elements stay.
        assertEquals("[1, 2, 3]|[1, 2, 1, 2, 3]", render("{{ combineLists(true, [1, 2, 1], [2, 3]) }}|{{ combineLists('no', [1, 2, 1], [2, 3]) }}"));
        // Arguments may be named, yet unique stays required.
        assertEquals("error: Missing \"unique\" argument to \"combineLists\" function", render("{{ combineLists(list1=[1], list2=[2]) }}"));
        assertEquals("error: Invalid value for \"list1\" argument to \"combineLists\" function", render("{{ combineLists(true, 1, [2]) }}"));
        assertEquals("error: Missing \"list2\" argument to \"combineLists\" function", render("{{ combineLists(true, [1]) }}"));
    }

    @Test
    public void doubleConvertsNumbersAndStrings() throws Exception
    {
        // Strings are trimmed and may use exponent notation, and an integer argument still prints
        // as 2.0.
        assertEquals("1000.0|2.0", render("{{ double(' 1e3 ') }}|{{ double(2) }}"));
        assertEquals("error: Missing \"number\" argument to \"double\" function", render("{{ double() }}"));
        assertEquals("error: Invalid \"number\" argument to \"double\" function", render("{{ double('x') }}"));
        assertEquals("error: Invalid \"number\" argument to \"double\" function", render("{{ double([1]) }}"));
    }

    @Test
    public void intTruncatesNumbersAndStrings() throws Exception
    {
        // Both '3.7' and 3.9 truncate to 3 instead of rounding to 4.
        assertEquals("3|3", render("{{ int('3.7') }}|{{ int(3.9) }}"));
        assertEquals("error: Missing \"number\" argument to \"int\" function", render("{{ int() }}"));
        assertEquals("error: Invalid \"number\" argument to \"int\" function", render("{{ int('x') }}"));
        assertEquals("error: Invalid \"number\" argument to \"int\" function", render("{{ int([1]) }}"));
    }

    @Test
    public void endsWithIgnoreCaseComparesTheTail() throws Exception
    {
        // A null string answers false instead of failing, and a match longer than the string is
        // also false.
        assertEquals("true|false|false", render("{{ endsWithIgnoreCase('Report.CSV', 'csv') }}|{{ endsWithIgnoreCase(none, 'x') }}|{{ endsWithIgnoreCase('a', 'abc') }}", "{\"none\":null}"));
        assertEquals("error: Missing \"match\" argument to \"endsWithIgnoreCase\" function", render("{{ endsWithIgnoreCase('a') }}"));
        assertEquals("error: Invalid \"string\" argument to \"endsWithIgnoreCase\" function", render("{{ endsWithIgnoreCase(1, 'a') }}"));
    }

    @Test
    public void startsWithIgnoreCaseComparesTheHead() throws Exception
    {
        assertEquals("true|false|false", render("{{ startsWithIgnoreCase('STG_orders', 'stg_') }}|{{ startsWithIgnoreCase(none, 'x') }}|{{ startsWithIgnoreCase('a', 'abc') }}", "{\"none\":null}"));
        assertEquals("error: Missing \"match\" argument to \"startsWithIgnoreCase\" function", render("{{ startsWithIgnoreCase('a') }}"));
        assertEquals("error: Invalid \"match\" argument to \"startsWithIgnoreCase\" function", render("{{ startsWithIgnoreCase('a', 1) }}"));
    }

    @Test
    public void strIsEqualsComparesWithOrWithoutCase() throws Exception
    {
        // The comparison is case-sensitive unless the third argument is false.
        assertEquals("false|true", render("{{ strIsEquals('a', 'A') }}|{{ strIsEquals('a', 'A', false) }}"));
        assertEquals("error: Invalid \"string1\" argument to \"strIsEquals\" function", render("{{ strIsEquals(none, 'a') }}", "{\"none\":null}"));
        assertEquals("error: Invalid \"string2\" argument to \"strIsEquals\" function", render("{{ strIsEquals('a', 1) }}"));
        // caseSensitive must be a real boolean, so the string 'false' is rejected, unlike the
        // unique argument of combineLists.
        assertEquals("error: Invalid \"caseSensitive\" argument to \"strIsEquals\" function", render("{{ strIsEquals('a', 'a', 'false') }}"));
    }

    @Test
    public void replaceEndReplacesOnlyTheEnd() throws Exception
    {
        // Matching is case-sensitive by default, so '_stg' leaves 'table_STG' unchanged unless
        // false is passed; only a matching tail is replaced, and a null string renders as nothing
        // between the brackets.
        assertEquals("table_tmp|table_STG|table_tmp|[]", render("{{ replaceEnd('table_STG', '_stg', '_tmp', false) }}|{{ replaceEnd('table_STG', '_stg', '_tmp') }}|"
            + "{{ replaceEnd('table_STG', '_STG', '_tmp') }}|[{{ replaceEnd(none, 'a', 'b') }}]", "{\"none\":null}"));
        assertEquals("error: Missing \"replace\" argument to \"replaceEnd\" function", render("{{ replaceEnd('a', 'b') }}"));
        assertEquals("error: Invalid \"caseSensitive\" argument to \"replaceEnd\" function", render("{{ replaceEnd('a', 'b', 'c', 1) }}"));
    }

    @Test
    public void replaceStartReplacesOnlyTheStart() throws Exception
    {
        // The same rules apply at the head, so 'stg_' replaces only when matching ignores case.
        assertEquals("load_table|STG_table|load_table", render("{{ replaceStart('STG_table', 'stg_', 'load_', false) }}|"
            + "{{ replaceStart('STG_table', 'stg_', 'load_') }}|{{ replaceStart('STG_table', 'STG_', 'load_') }}"));
        assertEquals("error: Missing \"match\" argument to \"replaceStart\" function", render("{{ replaceStart('a') }}"));
        assertEquals("error: Invalid \"string\" argument to \"replaceStart\" function", render("{{ replaceStart(1, 'a', 'b') }}"));
    }

    @Test
    public void linesSplitsTextIntoLines() throws Exception
    {
        // Both \r\n and \n end lines, an empty line between them survives as an empty element, the
        // trailing newline adds no element, and an empty string gives an empty list.
        assertEquals("[a, , b]|[]", render("{{ text | lines }}|{{ '' | lines }}", "{\"text\":\"a\\r\\n\\nb\\n\"}"));
    }

    @Test
    public void testsClassifyValues() throws Exception
    {
        // The boolean test accepts boolean-like strings, true and 0, but not 2 or an arbitrary
        // word.
        assertEquals("true true false true false", render("{{ 'yes' is boolean }} {{ 0 is boolean }} {{ 2 is boolean }} {{ true is boolean }} {{ 'maybe' is boolean }}"));
        // instanceof resolves a short name such as List as well as a full class name, and an
        // unknown class answers false instead of failing.
        assertEquals("true true false false", render("{{ [1] is instanceof('java.util.List') }} {{ [1] is instanceof('List') }} "
            + "{{ [1] is instanceof('Map') }} {{ 'a' is instanceof('no.such.Type') }}"));
        // A null value is an instance of nothing.
        assertEquals("false", render("{% set x = null %}{{ x is instanceof('List') }}"));
        assertEquals("error: Missing \"class\" argument to \"instanceof\" function", render("{{ 1 is instanceof() }}"));
        // The number test accepts numeric strings such as '1e3' as well as numbers.
        assertEquals("true false true", render("{{ '1e3' is number }} {{ 'x' is number }} {{ 2 is number }}"));
        assertEquals("true false", render("{{ 'a' is string }} {{ 1 is string }}"));
    }
}
