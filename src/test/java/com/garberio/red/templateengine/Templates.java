/*
 * Runs template code through TemplateEngine and flattens its JSON reply into one string, so tests
 * can compare both output and errors with a single assertEquals.
 */
package com.garberio.red.templateengine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Renders code as the store template "t" through TemplateEngine.evaluate.
 */
public class Templates
{
    /**
     * Initial data whose "t" links to the table at /tables/orders.
     */
    public static final String ORDERS = "{\"t\":{\"_REF\":\"/tables/orders\"}}";

    /**
     * The rendered text, or "error: " and the message of the JSON error.
     */
    public static String render(MemoryNodeFetcher fetcher, String code, String initialData) throws Exception
    {
        // The code is stored under the same name "t" that evaluate is then asked for.
        JsonNode result = new ObjectMapper().readTree(new TemplateEngine(fetcher.template("t", code)).evaluate("t", initialData));
        // A textual node is a successful render; any other node is read as an error object with a
        // message field.
        return result.isTextual() ? result.textValue() : "error: " + result.get("message").textValue();
    }

    public static String render(String code, String initialData) throws Exception
    {
        // An empty fetcher means the template can follow no references.
        return render(new MemoryNodeFetcher(), code, initialData);
    }

    public static String render(String code) throws Exception
    {
        // "{}" supplies no variables.
        return render(code, "{}");
    }
}
