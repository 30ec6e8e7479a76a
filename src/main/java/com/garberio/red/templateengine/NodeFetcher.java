/*
 * Base for node sources: a subclass supplies fetch for a path, and the static jsonStringToNode
 * turns JSON text into a Node tree. JSON arrays, booleans, numbers, objects and strings map to the
 * matching Node kinds, an object with a "_REF" field becomes a Link, and any other JSON value
 * becomes Null.
 */
package com.garberio.red.templateengine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NodeFetcher
{
    private final static Logger logger = LoggerFactory.getLogger(NodeFetcher.class);

    /**
     * NodeCache merges the result into its root, which accepts only a Map.
     */
    public abstract Node fetch(String[] path) throws NodeFetcherException;

    /**
     * Null or empty input gives an empty Map. Unparseable JSON throws a NodeFetcherException with
     * the parser's message.
     */
    public static Node jsonStringToNode(String nodeStr)
    {
        if (nodeStr == null || nodeStr.isEmpty())
        {
            return new Node.Map(Collections.emptyMap());
        }
        
        ObjectMapper mapper = new ObjectMapper();
        try
        {
            return jsonToNode(mapper.readTree(nodeStr));
        }
        catch (IOException e)
        {
            // readTree reports malformed JSON as an IOException subtype, which is rethrown
            // unchecked with only its message, not the cause.
            throw new NodeFetcherException(e.getMessage());
        }
    }

    private static Node jsonToNode(JsonNode jsonNode)
    {
        switch (jsonNode.getNodeType())
        {
            case ARRAY:
                List<Node> elements = new ArrayList<>();
                Iterator<JsonNode> jsonElements = jsonNode.elements();
                while (jsonElements.hasNext())
                {
                    JsonNode element = jsonElements.next();
                    elements.add(jsonToNode(element));
                }
                return new Node.Array(elements.toArray(new Node[elements.size()]));

            case BOOLEAN:
                return new Node.Boolean(jsonNode.booleanValue());

            case NUMBER:
                // Integral JSON numbers such as 3 become Integer through longValue, while 2.5 or
                // 3.0 become Number.
                if (jsonNode.isIntegralNumber())
                {
                    return new Node.Integer(jsonNode.longValue());
                }
                else
                {
                    return new Node.Number(jsonNode.doubleValue());
                }

            case OBJECT:
                // Only _REF is read and the object's other fields are dropped; {"_REF": "/x/y"}
                // becomes a Link to [x, y].
                if (jsonNode.has("_REF"))
                {
                    String ref = jsonNode.get("_REF").asText();
                    return new Node.Link(Path.fromString(ref));
                }
                else
                {
                    // Field order is not kept, since Node.Map re-sorts keys ignoring case.
                    Map<String, Node> entries = new HashMap<>();
                    Iterator<Map.Entry<String, JsonNode>> fields = jsonNode.fields();
                    while (fields.hasNext())
                    {
                        Map.Entry<String, JsonNode> entry = fields.next();
                        entries.put(entry.getKey(), jsonToNode(entry.getValue()));
                    }
                    return new Node.Map(entries);
                }

            case STRING:
                return new Node.String(jsonNode.textValue());

            default:
                return new Node.Null();
        }
    }

}
