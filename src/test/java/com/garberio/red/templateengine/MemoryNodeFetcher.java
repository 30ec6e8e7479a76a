/*
 * Serves the node fetcher from a map of path to JSON text and records every requested path, so
 * tests can seed data and then check what was loaded and when.
 */
package com.garberio.red.templateengine;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers fetches from in-memory JSON kept by path ("/a/b"), wrapped at the path it was asked for,
 * as the host does; a path without JSON answers no data.
 */
public class MemoryNodeFetcher extends NodeFetcher
{
    public final Map<String, String> m_store = new HashMap<>();
    public final List<String> m_fetched = new ArrayList<>();

    public MemoryNodeFetcher put(String path, String json)
    {
        m_store.put(path, json);
        return this;
    }

    public MemoryNodeFetcher template(String name, String code) throws JsonProcessingException
    {
        return put("/objectsByName/" + name + "/code", new ObjectMapper().writeValueAsString(code));
    }

    @Override
    public Node fetch(String[] path)
    {
        m_fetched.add(Path.toString(path));
        String json = m_store.get(Path.toString(path));
        if (json == null)
        {
            // An unknown path still gets a node, built from empty JSON, rather than null.
            return jsonStringToNode("");
        }
        // Wraps from the last segment outward, so /tables/orders with {"x":1} becomes
        // {"tables":{"orders":{"x":1}}}.
        for (int i = path.length - 1; i >= 0; i--)
        {
            json = "{\"" + path[i] + "\":" + json + "}";
        }
        return jsonStringToNode(json);
    }
}
