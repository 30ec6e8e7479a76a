/*
 * A Pebble extension that adds the fetch token parser and one node visitor factory built from the
 * global variable names. The other public methods forward to that factory, so they depend on
 * getNodeVisitors having run first.
 */
package com.garberio.red.templateengine.pebble;

import com.mitchellbosecke.pebble.PebbleEngine;
import com.mitchellbosecke.pebble.extension.AbstractExtension;
import com.mitchellbosecke.pebble.extension.NodeVisitorFactory;
import com.mitchellbosecke.pebble.tokenParser.TokenParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TemplateExtension extends AbstractExtension {

    /**
     * Stays null until getNodeVisitors runs, and the forwarding methods throw NullPointerException
     * before then. Each call to getNodeVisitors replaces the factory, so later settings reach only
     * the newest one.
     */
    private GarberioNodeVisitorFactory m_nodeVisitorFactory;
    /**
     * Held by reference; TemplateEngine passes a new set for each call.
     */
    private final Iterable<? extends String> m_globalVariableNames;

    public TemplateExtension(Iterable<? extends String> globalVariableNames) {
        m_globalVariableNames = globalVariableNames;
    }

    @Override
    public List<TokenParser> getTokenParsers() {
        List<TokenParser> parsers = new ArrayList<>();
        parsers.add(new FetchTokenParser());
        return parsers;
    }

    @Override
    public List<NodeVisitorFactory> getNodeVisitors() {
        List<NodeVisitorFactory> visitors = new ArrayList<>();
        m_nodeVisitorFactory = new GarberioNodeVisitorFactory(m_globalVariableNames);
        visitors.add(m_nodeVisitorFactory);
        return visitors;
    }

    public void setEngine(PebbleEngine engine) {
        m_nodeVisitorFactory.setEngine(engine);
    }

    public void setExternalVariables(Map<String, Object> externalVariables) {
        m_nodeVisitorFactory.setExternalVariables(externalVariables);
    }

    public Set<String> getReferencedVariables() {
        return m_nodeVisitorFactory.getReferencedVariables();
    }

    public void clear() {
        m_nodeVisitorFactory.clear();
    }

}
