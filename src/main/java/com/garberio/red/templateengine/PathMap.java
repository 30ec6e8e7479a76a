/*
 * Presents the node at one path as a Map and Iterable that also implements Pebble's LazyValue,
 * reading nothing until asked. get and containsKey consult only what NodeCache already holds,
 * while size, isEmpty, iteration, equals and force go through NodeCache.getNode, which fetches on
 * a miss. Primitive values found by get, and values given to put, are kept in m_locals and checked
 * first, so a put shadows the cached tree for that key. Children that are not primitives come back
 * as new PathMap objects for the longer path, sharing the same NodeCache.
 */
package com.garberio.red.templateengine;

import com.mitchellbosecke.pebble.extension.LazyValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathMap implements Map<String, Object>, Iterable<Object>, LazyValue
{
    private final static Logger logger = LoggerFactory.getLogger(PathMap.class);

    private final String        m_path[];
    private final NodeCache     m_nodeCache;
    /**
     * Ignores case like Node.Map keys; a value may be null, recording a Null node or a put of
     * null.
     */
    private final Map<String, Object>
                                m_locals = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public PathMap(String path[], NodeCache nodeCache)
    {
        m_path = path;
        m_nodeCache = nodeCache;
    }

    /**
     * Three-way answer: null when the node is missing or is an array, map or link, an empty
     * Optional for a Null node, and the value otherwise, e.g. an Integer node holding 5 gives
     * Optional.of(5L).
     */
    private static Optional<Object> resolvePrimitiveValue(Node node)
    {
        logger.trace("resolvePrimitiveValue: {}", node);
        if (node == null)
        {
            return null;
        }
        return node.visit(new Node.Visitor<Optional<Object>>()
        {
            @Override
            public Optional<Object> visit(Node.Null n)
            {
                return Optional.empty();
            }

            @Override
            public Optional<Object> visit(Node.Number number)
            {
                return Optional.of(number.m_value);
            }

            @Override
            public Optional<Object> visit(Node.Integer integer)
            {
                return Optional.of(integer.m_value);
            }
            
            @Override
            public Optional<Object> visit(Node.Boolean bool)
            {
                return Optional.of(bool.m_value);
            }

            @Override
            public Optional<Object> visit(Node.String string)
            {
                return Optional.of(string.m_value);
            }

            @Override
            public Optional<Object> visit(Node.Array array)
            {
                return null;
            }

            @Override
            public Optional<Object> visit(Node.Map map)
            {
                return null;
            }

            @Override
            public Optional<Object> visit(Node.Link link)
            {
                return null;
            }
        });
    }
    
    @Override
    public String toString()
    {
        return super.toString() + "[" + Path.toString(m_path) + "]";
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (o == null || !(o instanceof PathMap))
        {
            return false;
        }
        PathMap other = (PathMap)o;
        logger.debug("equals: {} == {}", this, other);
        // Equal when both paths give the same Node object from getNode, which may fetch. A path
        // that stays missing gets a new Node.Null on each call, so two such PathMaps are not
        // equal.
        return other.getNode() == getNode();
    }

    /**
     * Returns the size of the collection view of the node at this path.
     */
    @Override
    public int size()
    {
        logger.debug("size: {}", Path.toString(m_path));
        // Counts what iteration would give: one for a primitive, the length of an array, the key
        // count of a map, zero for a Null.
        Collection<Object> collection = getCollection();
        int size = collection == null ? 0 : collection.size();
        logger.debug("size = {}", size);
        return size;
    }

    /**
     * Returns whether the collection view of the node at this path is empty.
     */
    @Override
    public boolean isEmpty()
    {
        return getCollection().isEmpty();
    }

    /**
     * True if the key is held locally or a node exists for it in the cache.
     */
    @Override
    public boolean containsKey(Object key)
    {
        logger.debug("containsKey: {}, {}", this, key);
        if(m_locals.containsKey(key))
        {
            logger.debug("  containsKey: in locals -> true");
            return true;
        }

        // A cached Node.Null still counts as present; nothing is fetched, so a key not yet in the
        // cache gives false even if the fetcher could supply it.
        String[] path = Path.appendToPath(m_path, key.toString());
        Node node = m_nodeCache.getCachedNode(path);
        boolean found = node != null;
        logger.debug("  containsKey: {} -> {}", node != null ? node.getClass() : null, found);
        return found;
    }
    
    /**
     * containsValue and, below, remove, putAll, clear, keySet, values and entrySet all throw; only
     * lookups, put and iteration are supported.
     */
    @Override
    public boolean containsValue(Object value)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Primitive values are resolved and cached locally; anything else is returned as a PathMap for the child path.
     */
    @Override
    public Object get(Object okey)
    {
        String key = okey.toString();
        logger.debug("get: {}, {}", this, key);
        if (m_locals.containsKey(key))
        {
            Object o = m_locals.get(key);
            logger.debug("get: {} {}: returning cached: {}", this, key, o);
            return o;
        }
        
        String path[] = Path.appendToPath(m_path, key);
        // No fetch happens here: a key not yet cached, or one holding an array, map or link,
        // yields a child PathMap that resolves it later, and a Null node is cached and returned as
        // null.
        Node node = m_nodeCache.getCachedNode(path);
        if (node != null)
        {
            logger.trace("  caching value: {}", node);
            Optional<Object> optValue = resolvePrimitiveValue(node);
            if (optValue != null)
            {
                Object value = optValue.orElse(null);
                m_locals.put(key, value);
                logger.debug("get: {} {}: returning and caching: {}", this, key, value);
                return value;
            }
        }
        
        // Returned even when nothing exists at the path, so get("a") followed by get("b") on the
        // result goes on without null checks.
        Object ret = new PathMap(path, m_nodeCache);
        logger.debug("get: {}, {}: returning not found: {}", this, key, ret);
        return ret;
    }

    /**
     * Stores the value locally; PathMap values are forced first.
     */
    @Override
    public Object put(String key, Object value)
    {
        logger.debug("put: {} = {}", key, value);
        // force is called for its effect of loading the node through NodeCache.getNode; its result
        // is dropped and the PathMap itself is stored. The assert runs only with assertions
        // enabled.
        if (value instanceof PathMap)
        {
            assert ((PathMap)value).m_nodeCache == m_nodeCache;
            ((PathMap)value).force();
        }
        return m_locals.put(key, value);
    }

    @Override
    public Object remove(Object key)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putAll(Map m)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> keySet()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<Object> values()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<Object> iterator()
    {
        logger.trace("iterator: {}", this);
        Iterable<Object> collection = getCollection();
        // Iterates the same view size counts, so array elements and map values arrive as PathMaps.
        return collection == null ? null : collection.iterator();
    }

    /**
     * Builds the view from NodeCache.getNode, so a missing node is fetched first: a primitive
     * gives a one-element collection of its value, an array one child PathMap per index, a map one
     * entry per key with a PathMap value, and a Null an empty list. Values held in m_locals are
     * not part of it.
     */
    private Collection<Object> getCollection()
    {
        Node node = m_nodeCache.getNode(m_path);
        if (node == null)
        {
            return Collections.emptyList();
        }
        return node.visit(new Node.Visitor<Collection<Object>>()
        {

            @Override
            public Collection<Object> visit(Node.Null n)
            {
                return Collections.emptyList();
            }

            @Override
            public Collection<Object> visit(Node.Number number)
            {
                return Collections.singleton(number.m_value);
            }

            @Override
            public Collection<Object> visit(Node.Integer integer)
            {
                return Collections.singleton(integer.m_value);
            }
            
            @Override
            public Collection<Object> visit(Node.Boolean bool)
            {
                return Collections.singleton(bool.m_value);
            }

            @Override
            public Collection<Object> visit(Node.String string)
            {
                return Collections.singleton(string.m_value);
            }

            @Override
            public Collection<Object> visit(Node.Array array)
            {
                List<Object> elements = new ArrayList<>();
                for (int i = 0; i < array.m_elements.length; i++)
                {
                    // A 3-element array at /a yields PathMaps for /a/0, /a/1 and /a/2, each read
                    // back through the cache's index lookup.
                    elements.add(new PathMap(Path.appendToPath(m_path, String.valueOf(i)), m_nodeCache));
                }
                logger.trace("getCollection on an array returning: {}", elements);
                return elements;
            }

            @Override
            public Collection<Object> visit(Node.Map map)
            {
                // Entries follow the map's case-insensitive key order; each value PathMap is built
                // with its entry but reads nothing until used.
                return map.m_entries.keySet().stream().map(key -> new Map.Entry<String, Object>()
                {
                    private PathMap    m_value = new PathMap(Path.appendToPath(m_path, key), m_nodeCache);

                    @Override
                    public String getKey()
                    {
                        return key;
                    }

                    @Override
                    public Object getValue()
                    {
                        return m_value;
                    }

                    @Override
                    public Object setValue(Object value)
                    {
                        throw new UnsupportedOperationException();
                    }
                }).collect(Collectors.toList());
            }

            // Lives as long as this visitor, so cycle tracking covers one getCollection call.
            private final Set<Node> m_followedLinks = new HashSet<>();

            @Override
            public Collection<Object> visit(Node.Link link)
            {
                // The linked node is visited with this same visitor, but children are still built
                // from m_path, so the cache follows the link again when they are read. A self link
                // comes back as the same link, and a link met again closes a cycle; both hold
                // nothing.
                Node node = m_nodeCache.getNode(link.m_path);
                return node == link || !m_followedLinks.add(link) ? Collections.emptyList() : node.visit(this);
            }
            
        });
    }
    
    private Node getNode()
    {
        return m_nodeCache.getNode(m_path);
    }

    @Override
    public Object force()
    {
        logger.debug("force: {}", this);
        Node node = getNode();
        // Primitives give their value and Null gives null; arrays, maps and links fall to
        // AbstractNodeVisitor, which returns this PathMap.
        return node.visit(new AbstractNodeVisitor<Object>(this)
        {
            @Override
            public Object visit(Node.Null n)
            {
                return null;
            }

            @Override
            public Object visit(Node.Number number)
            {
                return number.m_value;
            }

            @Override
            public Object visit(Node.Integer integer)
            {
                return integer.m_value;
            }

            @Override
            public Object visit(Node.Boolean bool)
            {
                return bool.m_value;
            }

            @Override
            public Object visit(Node.String string)
            {
                return string.m_value;
            }
        });
    }
}
