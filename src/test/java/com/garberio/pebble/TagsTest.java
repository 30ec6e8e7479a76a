/*
 * Exercises each custom tag through rendered templates and checks both the output and the error
 * text, which carries the template name and line as (t:1).
 */
package com.garberio.pebble;

import static com.garberio.red.templateengine.Templates.ORDERS;
import static com.garberio.red.templateengine.Templates.render;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garberio.red.templateengine.MemoryNodeFetcher;
import com.garberio.red.templateengine.TemplateEngine;
import com.garberio.red.templateengine.Templates;

import org.junit.jupiter.api.Test;

public class TagsTest
{
    @Test
    public void counterCountsGloballyAndPerTemplateFromOneEachEvaluation() throws Exception
    {
        // t prints global 1 and local 1, inner then prints global 2 and its own local 1, and t's
        // next local is 2, which gives 11212; global counts cross includes while local ones stay
        // per template.
        MemoryNodeFetcher fetcher = new MemoryNodeFetcher()
            .template("inner", "{% counter %}{% counter local %}")
            .template("t", "{% counter %}{% counter local %}{% include \"inner\" %}{% counter local %}");
        TemplateEngine engine = new TemplateEngine(fetcher);
        assertEquals("\"11212\"", engine.evaluate("t", "{}"));
        // A second evaluation repeats the output, so the counters restart with each evaluation;
        // the result comes back JSON-quoted.
        assertEquals("\"11212\"", engine.evaluate("t", "{}"));
    }

    @Test
    public void declareBindsInTheInnermostScope() throws Exception
    {
        // Each iteration's declare shadows the outer x and prints 1 and then 2, and the outer x is
        // still 1 after the loop.
        assertEquals("121", render("{% set x = 1 %}{% for i in [1, 2] %}{% declare x = i %}{{ x }}{% endfor %}{{ x }}"));
    }

    @Test
    public void errorAbortsWithTheEvaluatedMessage() throws Exception
    {
        // The message is evaluated with the data, and the text already written, before, does not
        // reach the output.
        assertEquals("error: bad 3 (t:1)", render("before{% error \"bad \" + n %}after", "{\"n\":3}"));
    }

    @Test
    public void fetchLoadsLinkedData() throws Exception
    {
        MemoryNodeFetcher fetcher = new MemoryNodeFetcher().put("/tables/orders", "{\"owner\":{\"_REF\":\"/users/ann\"}}");
        // fetch renders nothing, but following the owner link makes the fetcher ask for the linked
        // path.
        assertEquals("", Templates.render(fetcher, "{% fetch t.owner %}", ORDERS));
        assertTrue(fetcher.m_fetched.contains("/users/ann"));
    }

    @Test
    public void fromRendersMatchesWithJoinLoopAndElse() throws Exception
    {
        // Only 2, 3 and 4 pass, so length is 3: index runs from 0 to 2 and revindex + 1 from 3 to
        // 1, with joins only between items.
        assertEquals("2:0/3 first, 3:1/2, 4:2/1 last",
            render("{% from [1, 2, 3, 4] as i where i > 1 %}{{ i }}:{{ loop.index }}/{{ loop.revindex + 1 }}"
                + "{% if loop.first %} first{% endif %}{% if loop.last %} last{% endif %}{% join %}, {% endfrom %}"));
        // An empty match set and a null collection both reach the else body, and the loop leaves
        // the outer i, still x, untouched.
        assertEquals("none|none|abx", render("{% from [1] as i where i > 1 %}{{ i }}{% else %}none{% endfrom %}|"
            + "{% from nothing as i %}{{ i }}{% else %}none{% endfrom %}|{% set i = 'x' %}{% from ['a', 'b'] as i %}{{ i }}{% endfrom %}{{ i }}",
            "{\"nothing\":null}"));
        assertEquals("1, 2|none", render("{% from [1, 2] as i where i < n %}{{ i }}{% join %}, {% else %}none{% endfrom %}|"
            + "{% from [1, 2] as i where i > n %}{{ i }}{% join %}, {% else %}none{% endfrom %}", "{\"n\":3}"));
    }

    @Test
    public void fromRejectsWhatItCannotIterateOrTest() throws Exception
    {
        // A non-iterable value and a where result that is not a boolean both abort, and a missing
        // endfrom fails at parse time with a message naming it.
        assertEquals("error: Not an iterable object. Value = [5] (t:1)", render("{% from 5 as i %}{% endfrom %}"));
        assertEquals("error: Expected a boolean in \"where\" clause (t:1)", render("{% from [1] as i where i %}{% endfrom %}"));
        assertTrue(render("{% from [1] as i %}").contains("endfrom"));
    }

    @Test
    public void indentWritesFourSpacesALevel() throws Exception
    {
        // No argument means one level, and 2.9 from the data truncates to two levels, while a
        // literal 2.5 already fails in parsing.
        assertEquals("|    |        |        |", render("|{% indent %}|{% indent 2 %}|{% indent n %}|", "{\"n\":2.9}"));
        assertEquals("error: Argument to \"indent\" token is not a number (t:1)", render("{% indent n %}", "{\"n\":\"x\"}"));
        assertTrue(render("{% indent 2.5 %}").startsWith("error: Could not parse indentation level"));
    }

    @Test
    public void brWritesTheChosenLineBreak() throws Exception
    {
        // br alone and br lf both write \n, crlf writes \r\n, and other writes the string it is
        // given.
        assertEquals("\n\n\r\n|", render("{% br %}{% br lf %}{% br crlf %}{% br other \"|\" %}"));
    }

    @Test
    public void listAddsAndRemovesInPlace() throws Exception
    {
        // The changes go into the list held by l: [1, 2] gains 3 and 4, then loses the value 1.
        assertEquals("[2, 3, 4]", render("{% set l = [1, 2] %}{% list l add 3, 4 %}{% list l remove 1 %}{{ l }}"));
        assertTrue(render("{% list n add 1 %}", "{\"n\":1}").contains("is not a list"));
    }

    @Test
    public void mapPutsAndRemovesInPlace() throws Exception
    {
        assertEquals("{b=2}", render("{% set m = {\"a\": 1} %}{% map m put \"b\" = 2 %}{% map m remove \"a\" %}{{ m }}"));
        assertTrue(render("{% map n put \"a\" = 1 %}", "{\"n\":1}").contains("is not a map"));
    }

    @Test
    public void getStoresNoneOneOrAllMatches() throws Exception
    {
        // No match leaves a printing as nothing, one match stores the item itself, and several
        // store a list; unlike from, a null collection is an error.
        assertEquals("[]|1|[2, 3]", render("{% get a from [1, 2, 3] as i where i > 5 %}[{{ a }}]|"
            + "{% get b from [1, 2, 3] as i where i < 2 %}{{ b }}|{% get c from [1, 2, 3] as i where i > 1 %}{{ c }}"));
        assertEquals("error: Expected a boolean in \"where\" clause (t:1)", render("{% get a from [1] as i where i %}"));
        assertEquals("error: Not an iterable object. Value = [null] (t:1)", render("{% get a from x as i where i %}", "{\"x\":null}"));
    }
}
