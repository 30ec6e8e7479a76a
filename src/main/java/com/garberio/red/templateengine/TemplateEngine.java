/*
 * Renders templates stored as nodes and reports which variables a template references, and both
 * operations return a JSON string. Each public call goes through withEngine. It merges the
 * request's initial data into the NodeCache, builds a new Pebble engine that loads templates
 * through NodeTemplateLoader and adds a TemplateExtension, then hands the engine, the extension
 * and a PathMap context to a callback. Every call uses the same NodeCache instance. Exceptions are
 * not thrown to the caller; handleException turns them into a JSON error object. Version details
 * are read once, when the class is loaded.
 */
package com.garberio.red.templateengine;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mitchellbosecke.pebble.PebbleEngine;
import com.mitchellbosecke.pebble.error.AttributeNotFoundException;
import com.mitchellbosecke.pebble.error.PebbleException;
import com.mitchellbosecke.pebble.template.PebbleTemplate;
import com.garberio.pebble.BlockStringWriter;
import com.garberio.pebble.CoreWSExtension;
import com.garberio.pebble.node.CounterNode;
import com.garberio.red.templateengine.pebble.NodeTemplateLoader;
import com.garberio.red.templateengine.pebble.TemplateExtension;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateEngine {
    private static final Logger logger = LoggerFactory.getLogger(TemplateEngine.class);

    /**
     * Null when the resource or the key is missing; getVersion substitutes "Unknown".
     */
    private static final String VERSION;
    private static final String BUILD_NUMBER;

    // Variable names that are always treated as global in templates.
    private final Set<String> m_globalVariableNames = new HashSet<>(Arrays.asList("Types"));

    /**
     * One cache per engine instance, shared by every call and by each call's loader and root
     * context.
     */
    private final NodeCache m_nodeCache;

    static {

        // A load failure is only logged, so class initialisation never fails; the properties stay
        // empty and both fields become null.
        Properties versionProps = new Properties();
        try (InputStream in = TemplateEngine.class.getResourceAsStream("/version.properties")) {
            if (in != null) {
                versionProps.load(in);
            } else {
                logger.error("Unable to load version.properties");
            }
        } catch (IOException e) {
            logger.error("Unable to load version.properties", e);
        }

        VERSION = versionProps.getProperty("version");
        BUILD_NUMBER = versionProps.getProperty("build");
    }

    public TemplateEngine(NodeFetcher fetcher) throws PebbleException {
        m_nodeCache = new NodeCache(fetcher);
    }

    /**
     * Example: version "1.2" with no build entry gives "1.2 (build Unknown)".
     */
    public static String getVersion() {
        return (VERSION != null ? VERSION : "Unknown") + " (build " +
                (BUILD_NUMBER != null ? BUILD_NUMBER : "Unknown") + ")";
    }

    private interface WithEngineFunction {
        public String apply(PebbleEngine engine, TemplateExtension extension, PathMap context);
    }

    /**
     * The initial data is merged before the engine is built, so templates and values it carries
     * are visible to the loader and the context. A new engine per call means Pebble's
     * compiled-template cache does not carry over between calls.
     */
    private String withEngine(String initialData, WithEngineFunction f) {
        final Node initialNode = NodeFetcher.jsonStringToNode(initialData);
        m_nodeCache.merge(initialNode);

        // A copy, so names taken from one request never accumulate in the instance-wide set.
        Set<String> globalVariableNames = new HashSet<>();
        globalVariableNames.addAll(m_globalVariableNames);
        if (initialNode != null) {
            // Only a Map root contributes names: its top-level keys. Any other kind returns the
            // visitor's empty-set default. Example: {"a":1,"b":2} yields Types, a and b.
            globalVariableNames.addAll(initialNode.visit(new AbstractNodeVisitor<Set<String>>(Collections.emptySet()) {
                @Override
                public Set<String> visit(Node.Map map) {
                    return map.m_entries.keySet();
                }
            }));
        }
        // With strictVariables, an undefined reference raises an error (see
        // AttributeNotFoundException in handleException); autoEscaping off leaves the output
        // unescaped.
        final TemplateExtension extension = new TemplateExtension(globalVariableNames);
        final PebbleEngine engine = new PebbleEngine.Builder()
                .extension(new CoreWSExtension(), extension)
                .loader(new NodeTemplateLoader(m_nodeCache))
                .strictVariables(true)
                .autoEscaping(false)
                .build();
        // Must follow build(), because build() calls getNodeVisitors, which creates the factory
        // that this setter and setExternalVariables forward to.
        extension.setEngine(engine);
        final PathMap context = new PathMap(new String[0], m_nodeCache);
        // The context answers every name, so the extensions' globals must be among its locals.
        engine.getExtensionRegistry().getGlobalVariables().forEach(context::put);
        extension.setExternalVariables(context);
        // Resets CounterNode's static state so each call starts from the same counters.
        CounterNode.resetCounters();
        return f.apply(engine, extension, context);
    }

    public String evaluate(String tplName, String initialData) {
        return withEngine(initialData, (PebbleEngine engine, TemplateExtension extension, PathMap context) -> {
            try {
                final PebbleTemplate compiledTemplate = engine.getTemplate(tplName);
                final Writer writer = new BlockStringWriter();
                compiledTemplate.evaluate(writer, context);
                // The rendered text is serialised as a JSON string literal, so output hi is
                // returned as "hi" with quotes and escapes.
                return new ObjectMapper().writeValueAsString(writer.toString());
            } catch (Exception e) {
                return handleException(e);
            }
        });
    }

    public String getReferencedVariables(String tplName, String initialData) {
        return withEngine(initialData, (PebbleEngine engine, TemplateExtension extension, PathMap context) -> {
            try {
                // The template is only compiled, never evaluated; the extension's node visitor
                // collects the referenced names while the template compiles.
                engine.getTemplate(tplName);
                return new ObjectMapper().writeValueAsString(extension.getReferencedVariables());
            } catch (Exception e) {
                return handleException(e);
            }
        });
    }

    /**
     * Produces {status: 500, message, developerMessage}, where developerMessage holds the full
     * stack trace.
     */
    private String handleException(Exception e) {
        final StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        final Map<String, Object> error = new HashMap<>();
        error.put("status", 500);
        final String message;
        if (e instanceof AttributeNotFoundException) {
            final AttributeNotFoundException anfe = (AttributeNotFoundException) e;
            String lineNumber;
            try {
                lineNumber = String.valueOf(anfe.getLineNumber());
            } catch (NullPointerException npe) {
                /* getLineNumber is known to throw NPE */
                lineNumber = "?";
            }
            message = String.format("Attribute '%s' does not exist (%s:%s)",
                    anfe.getAttributeName(),
                    anfe.getFileName() != null ? anfe.getFileName() : "?",
                    lineNumber
            );
        } else {
            message = e.getMessage();
        }
        // Some exceptions have a null message, so the text falls back to toString.
        error.put("message", message != null ? message : e.toString());
        error.put("developerMessage", sw.toString());
        try {
            return new ObjectMapper().writeValueAsString(error);
        } catch (JsonProcessingException jpe) {
            jpe.printStackTrace();
            // The fixed fallback keeps the same three keys, so callers always receive a JSON
            // object.
            return "{\"status\":500, \"message\":\"\", \"developerMessage\":\"\"}";
        }
    }
}
