/*
 * Checks the node store through templates. Links marked _REF are fetched only when read, and loops
 * of links give nothing. Initial data merges into the cache between evaluations, and paths convert
 * to and from strings.
 */
package com.garberio.red.templateengine;

import static com.garberio.red.templateengine.Templates.ORDERS;
import static com.garberio.red.templateengine.Templates.render;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class NodeStoreTest
{
    @Test
    public void linksAreFollowedAndFetchedOnlyWhenNeeded() throws Exception
    {
        MemoryNodeFetcher fetcher = new MemoryNodeFetcher()
            .put("/tables/orders", "{\"name\":\"orders\",\"owner\":{\"_REF\":\"/users/ann\"}}")
            .put("/users/ann", "{\"name\":\"Ann\"}");
        assertEquals("orders", render(fetcher, "{{ t.name }}", ORDERS));
        assertTrue(fetcher.m_fetched.contains("/tables/orders"));
        // Reading t.name loads the table but not the owner it links to.
        assertFalse(fetcher.m_fetched.contains("/users/ann"));

        assertEquals("orders by Ann", render(fetcher, "{{ t.name }} by {{ t.owner.name }}", ORDERS));
        assertTrue(fetcher.m_fetched.contains("/users/ann"));
    }

    @Test
    public void selfAndCyclicLinksResolveToNothing() throws Exception
    {
        // A link to its own path, or a cycle of two, reads as null and iterates as empty instead
        // of recursing.
        assertEquals("true", render("{{ me.x == null }}", "{\"me\":{\"_REF\":\"/me\"}}"));
        assertEquals("true|", render("{{ a.x == null }}|{% for i in a %}{{ i }}{% endfor %}", "{\"a\":{\"_REF\":\"/b\"},\"b\":{\"_REF\":\"/a\"}}"));
    }

    @Test
    public void initialDataIsMergedIntoTheCache() throws Exception
    {
        TemplateEngine engine = new TemplateEngine(new MemoryNodeFetcher().template("t", "{{ a.x }}{{ A.y }}{{ a.b.c }}{{ a.b.d }}"));
        engine.evaluate("t", "{\"a\":{\"x\":1,\"b\":{\"c\":2}}}");
        // The second evaluation still sees a.x and a.b.c from the first and adds y and d, and it
        // finds A and B under a and b, so key lookup ignores case.
        assertEquals("\"1324\"", engine.evaluate("t", "{\"a\":{\"y\":3,\"B\":{\"d\":4}}}"));
    }

    @Test
    public void onlyMapsMerge() throws Exception
    {
        TemplateEngine engine = new TemplateEngine(new MemoryNodeFetcher().template("t", ""));
        // Initial data must be a JSON object, and a top-level array throws instead of merging.
        assertThrows(UnsupportedOperationException.class, () -> engine.evaluate("t", "[1]"));
    }

    @Test
    public void pathsConvertToAndFromStrings()
    {
        assertArrayEquals(new String[] { "a", "b" }, Path.fromString("/a/b"));
        // Leading and trailing slashes are ignored when parsing, and an empty path prints as a
        // single slash.
        assertArrayEquals(new String[] { "a", "b" }, Path.fromString("a/b/"));
        assertEquals("/", Path.toString(new String[0]));
        assertEquals("/a/b", Path.toString(new String[] { "a", "b" }));
    }

    @Test
    public void pathMapsIterateMapsAndArrays() throws Exception
    {
        MemoryNodeFetcher fetcher = new MemoryNodeFetcher()
            .put("/tables/orders", "{\"sizes\":{\"b\":2,\"a\":1},\"columns\":[{\"name\":\"id\"},{\"name\":\"total\"}]}");
        // Map entries here print a before b although the JSON lists b first, and an array gives
        // its length and its elements in order.
        assertEquals("a=1 b=2 |2: id total ",
            render(fetcher, "{% for e in t.sizes %}{{ e.key }}={{ t.sizes[e.key] }} {% endfor %}|"
                + "{{ t.columns | length }}: {% for c in t.columns %}{{ c.name }} {% endfor %}", ORDERS));
    }

    @Test
    public void typesGlobalIsFetched() throws Exception
    {
        MemoryNodeFetcher fetcher = new MemoryNodeFetcher().put("/Types", "{\"Table\":{\"label\":\"Table\"}}");
        // Types is resolved as a global by fetching /Types, even with empty data.
        assertEquals("Table", render(fetcher, "{{ Types.Table.label }}", "{}"));
    }
}
