package com.garberio.red.templateengine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class TemplateEngineTest
{
    @Test
    public void evaluatesStoreTemplateWithInitialData() throws Exception
    {
        MemoryNodeFetcher fetcher = new MemoryNodeFetcher()
            .template("greeting", "Hello {{ name }}, {{ t.name }} has {{ t.count }} rows")
            .put("/tables/orders", "{\"name\":\"orders\",\"count\":3}");
        String result = new TemplateEngine(fetcher).evaluate("greeting", "{\"name\":\"World\",\"t\":{\"_REF\":\"/tables/orders\"}}");
        assertEquals("\"Hello World, orders has 3 rows\"", result);
    }

    private static String evaluate(String code, String initialData) throws Exception
    {
        return new TemplateEngine(new MemoryNodeFetcher().template("t", code)).evaluate("t", initialData);
    }

    @Test
    public void placeBottomMovesBodiesAfterTheTextByPriority() throws Exception
    {
        assertEquals("\"topB1B2\"", evaluate("{% placebottom 2 %}B2{% endplacebottom %}{% placebottom 1 %}B1{% endplacebottom %}top", "{}"));
    }

    @Test
    public void stringUtilsGlobalIsReachable() throws Exception
    {
        assertEquals("\"WORLD\"", evaluate("{{ StringUtils.upperCase(name) }}", "{\"name\":\"World\"}"));
    }
}
