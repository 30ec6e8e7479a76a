/*
 * Exercises TemplateEngine end to end. Each test builds a MemoryNodeFetcher holding templates and
 * JSON nodes, then checks one of two outputs. The first is evaluate's JSON reply: a quoted string
 * on success, or an object with status, message and developerMessage on failure. The second is
 * getReferencedVariables' JSON array of dotted variable paths. Most rendering tests go through
 * Templates.render, which turns error objects into "error: " text so results compare as plain
 * strings.
 */
package com.garberio.red.templateengine;

import static com.garberio.red.templateengine.Templates.ORDERS;
import static com.garberio.red.templateengine.Templates.render;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TemplateEngineTest
{
    @Test
    public void evaluatesStoreTemplateWithInitialData() throws Exception
    {
        MemoryNodeFetcher fetcher = new MemoryNodeFetcher()
            .template("greeting", "Hello {{ name }}, {{ t.name }} has {{ t.count }} rows")
            .put("/tables/orders", "{\"name\":\"orders\",\"count\":3}");
        // The "_REF" object in the initial data stands for the node stored at /tables/orders, so
        // t.name and t.count read that node's fields.
        String result = new TemplateEngine(fetcher).evaluate("greeting", "{\"name\":\"World\",\"t\":{\"_REF\":\"/tables/orders\"}}");
        // evaluate answers JSON, so the rendered text arrives wrapped in quotes.
        assertEquals("\"Hello World, orders has 3 rows\"", result);
    }

    @Test
    public void missingAndFailingTemplatesAnswerJsonErrors() throws Exception
    {
        TemplateEngine engine = new TemplateEngine(new MemoryNodeFetcher().template("failing", "line\n{% error \"boom\" %}"));
        JsonNode missing = new ObjectMapper().readTree(engine.evaluate("nope", "{}"));
        assertEquals(500, missing.get("status").intValue());
        assertTrue(missing.get("message").textValue().contains("Template \"nope\" not found"));
        // An unknown template name still answers a JSON object rather than throwing, with the
        // loader's exception named in developerMessage.
        assertTrue(missing.get("developerMessage").textValue().contains("LoaderException"));

        JsonNode failing = new ObjectMapper().readTree(engine.evaluate("failing", "{}"));
        assertEquals(500, failing.get("status").intValue());
        // The error tag sits on the template's second line, so the message ends with the template
        // name and line, "(failing:2)".
        assertEquals("boom (failing:2)", failing.get("message").textValue());
    }

    @Test
    public void evaluatesTemplateNamedByFilePath(@TempDir Path dir) throws Exception
    {
        Path file = dir.resolve("greeting.peb");
        Files.write(file, "Hi {{ name }}".getBytes(StandardCharsets.UTF_8));
        // A name that is a path to an existing file is loaded from disk, even though the fetcher
        // holds no template by that name.
        assertEquals("\"Hi Ann\"", new TemplateEngine(new MemoryNodeFetcher()).evaluate(file.toString(), "{\"name\":\"Ann\"}"));
    }

    private static String references(MemoryNodeFetcher fetcher, String code) throws Exception
    {
        // Stores code as template "t" and lists the paths it reads, with t bound through ORDERS.
        return new TemplateEngine(fetcher.template("t", code)).getReferencedVariables("t", ORDERS);
    }

    @Test
    public void referencedVariablesFollowAliases() throws Exception
    {
        String code = "{% for c in t.columns %}{{ c.name }}{{ loop.index }}{% endfor %}"
            + "{% from t.keys as k where k.primary %}{{ k.id }}{% endfrom %}"
            + "{% set owner = t.owner %}{{ owner.email }}{% declare local = 1 %}{{ local }}";
        // Loop, from-alias and set variables are traced back to their source paths, so c.name
        // becomes t.columns.name; loop and the declared local are not listed.
        assertEquals("[\"t\",\"t.columns\",\"t.columns.name\",\"t.keys\",\"t.keys.id\",\"t.keys.primary\",\"t.owner\",\"t.owner.email\"]",
            references(new MemoryNodeFetcher(), code));
    }

    @Test
    public void referencedVariablesReachMacrosAndOtherTemplates() throws Exception
    {
        MemoryNodeFetcher fetcher = new MemoryNodeFetcher()
            .template("parent", "{{ page.title }}{% block body %}{{ hidden }}{% endblock %}")
            .template("lib", "{% macro size(table) %}{{ table.size }}{% endmacro %}");
        String code = "{% extends \"parent\" %}{% import \"lib\" %}{% block body %}{{ size(t.owner) }}{% endblock %}";
        // The parent's outer text counts, but its overridden body ({{ hidden }}) does not; the
        // macro argument t.owner is followed into the imported macro's body.
        assertEquals("[\"page\",\"page.title\",\"t.owner\",\"t.owner.size\"]", references(fetcher, code));

        code = "{% macro tree(node) %}{{ node.name }}{% for c in node.children %}{{ tree(c) }}{% endfor %}{% endmacro %}"
            + "{{ tree(t) }}{{ tree(a.b + c) }}";
        // The recursive macro must not loop forever. The argument a.b + c is not a plain path, so
        // only its own variables are listed.
        assertEquals("[\"a\",\"a.b\",\"c\",\"t\",\"t.children\",\"t.name\"]", references(new MemoryNodeFetcher(), code));
    }

    @Test
    public void versionComesFromVersionProperties()
    {
        // Expects "major.minor.patch[suffix] (build id)"; the actual value is shown if the match
        // fails.
        assertTrue(TemplateEngine.getVersion().matches("\\d+\\.\\d+\\.\\d+\\S* \\(build \\S+\\)"), TemplateEngine.getVersion());
        assertFalse(TemplateEngine.getVersion().contains("Unknown"));
    }

    @Test
    public void operatorsFollowTheProjectsRules() throws Exception
    {
        // 'a' + 1 concatenates, [1] + 2 appends, 7.5 % 2 gives 1.5, and a null operand in a
        // comparison yields false.
        assertEquals("3|a1|[1, 2]|1|1.5|true|false|-4|4",
            render("{{ 1 + 2 }}|{{ 'a' + 1 }}|{{ [1] + 2 }}|{{ 7 % 3 }}|{{ 7.5 % 2 }}|{{ 2 > 1 }}|{{ none > 1 }}|{{ -n }}|{{ +n }}",
                "{\"n\":4,\"none\":null}"));
        assertEquals("error: Invalid operands for mathematical operation [modulus]: a, 2 (t:2)", render("\n{{ 'a' % 2 }}"));
        assertEquals("error: Invalid operands for comparison [greater than]: a, 2 (t:1)", render("{{ 'a' > 2 }}"));
    }

    @Test
    public void operatorsForceLazyValues() throws Exception
    {
        MemoryNodeFetcher fetcher = new MemoryNodeFetcher()
            .put("/tables/orders", "{\"count\":{\"_REF\":\"/counts/orders\"}}")
            .put("/counts/orders", "5");
        // t.count is itself a reference to /counts/orders, so comparison and addition must resolve
        // it to 5, giving "many" and 6.
        assertEquals("many 6", Templates.render(fetcher, "{% if t.count > 1 %}many{% endif %} {{ t.count + 1 }}", ORDERS));
    }

    @Test
    public void macrosReceiveGlobalVariables() throws Exception
    {
        // The macro takes no parameters, so name has to come from the evaluation's initial data.
        assertEquals("Hello World", render("{% macro greet() %}Hello {{ name }}{% endmacro %}{{ greet() }}", "{\"name\":\"World\"}"));
    }

    @Test
    public void placeBottomMovesBodiesAfterTheTextByPriority() throws Exception
    {
        // Bodies are emitted after the main text in ascending priority, whatever their source
        // order.
        assertEquals("topB1B2", render("{% placebottom 2 %}B2{% endplacebottom %}{% placebottom 1 %}B1{% endplacebottom %}top"));
    }

    @Test
    public void stringUtilsGlobalIsReachable() throws Exception
    {
        assertEquals("WORLD", render("{{ StringUtils.upperCase(name) }}", "{\"name\":\"World\"}"));
    }
}
