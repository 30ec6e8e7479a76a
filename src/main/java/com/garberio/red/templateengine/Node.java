/*
 * Defines a tree of values: null, doubles, longs, booleans, strings, arrays, case-insensitive
 * maps, and links that name another path. Each node's visit calls the Visitor overload for its own
 * class, so callers branch on node kind by implementing Visitor. The static merge folds one map
 * tree into another in place, which is how NodeCache grows its root.
 */
package com.garberio.red.templateengine;

import java.util.Arrays;
import java.util.TreeMap;

public abstract class Node
{
    /**
     * Merges node2 into node1 in place: for each key of node2, a Map meeting a Map under the same
     * key in node1 is merged recursively, and anything else replaces node1's entry. For example,
     * merging {a:{y:2}, b:3} into {a:{x:1}} gives {a:{x:1, y:2}, b:3}. Values are put in as they
     * are, so node1 then shares those subtrees with node2. A null or non-Map argument throws
     * UnsupportedOperationException.
     */
    static void merge(Node node1, Node node2)
    {
        if (node1 != null && node1 instanceof Map &&
            node2 != null && node2 instanceof Map)
        {
            Map map1 = (Map)node1;
            Map map2 = (Map)node2;
            for (java.util.Map.Entry<java.lang.String, Node> entry: map2.m_entries.entrySet())
            {
                java.lang.String key = entry.getKey();
                Node value = entry.getValue();
                // Matching is case-insensitive, so "Name" from node2 lands on node1's "name", and
                // the TreeMap keeps node1's spelling of the key.
                if (map1.m_entries.containsKey(key) &&
                    map1.m_entries.get(key) instanceof Map && value instanceof Map)
                {
                    merge(map1.m_entries.get(key), value);
                }
                else
                {
                    map1.m_entries.put(key, value);
                }
            }
        }
        else
        {
            throw new UnsupportedOperationException("Unimplemented merge of " + node2 + " into " + node1);
        }
    }

    public static interface Visitor<T>
    {
        T visit(Null n);
        T visit(Number n);
        T visit(Integer i);
        T visit(Boolean b);
        T visit(String s);
        T visit(Array a);
        T visit(Map m);
        T visit(Link l);
    }

    public static class Null extends Node
    {
        public <T> T visit(Visitor<T> visitor)
        {
            return visitor.visit(this);
        }
        
        public java.lang.String toString()
        {
            return super.toString() + ": " + "(Null)";
        }
    }
    
    /**
     * Inside Node, String, Number, Integer, Boolean and Map name these nested classes, so the
     * JDK's String and Map are written out in full.
     */
    public static class String extends Node
    {
        public final java.lang.String   m_value;

        public String(java.lang.String value)
        {
            m_value = value;
        }

        public <T> T visit(Visitor<T> visitor)
        {
            return visitor.visit(this);
        }
        
        public java.lang.String toString()
        {
            return super.toString() + ": " + m_value;
        }
    }
    
    public static class Number extends Node
    {
        public final double m_value;
        
        public Number(double value)
        {
            m_value = value;
        }

        public <T> T visit(Visitor<T> visitor)
        {
            return visitor.visit(this);
        }
        
        public java.lang.String toString()
        {
            return super.toString() + ": " + java.lang.String.valueOf(m_value);
        }
    }
    
    /**
     * Integral values are kept as a long, apart from Number, so they are not turned into doubles.
     */
    public static class Integer extends Node
    {
        public final long m_value;
        
        public Integer(long value)
        {
            m_value = value;
        }

        public <T> T visit(Visitor<T> visitor)
        {
            return visitor.visit(this);
        }
        
        public java.lang.String toString()
        {
            return super.toString() + ": " + java.lang.String.valueOf(m_value);
        }
    }
    
    public static class Boolean extends Node
    {
        public final boolean m_value;
        
        public Boolean(boolean value)
        {
            m_value = value;
        }

        @Override
        public <T> T visit(Visitor<T> visitor)
        {
            return visitor.visit(this);
        }
        
        public java.lang.String toString()
        {
            return super.toString() + ": " + java.lang.String.valueOf(m_value);
        }
    }
    
    public static class Array extends Node
    {
        public final Node[]     m_elements;
        
        /**
         * The array is stored, not copied, so later writes to it show through.
         */
        public Array(Node[] elements)
        {
            m_elements = elements;
        }

        public <T> T visit(Visitor<T> visitor)
        {
            return visitor.visit(this);
        }
        
        public java.lang.String toString()
        {
            return super.toString() + ": " + Arrays.toString(m_elements);
        }
    }
    
    public static class Map extends Node
    {
        /**
         * Keys are ordered and matched ignoring case. The constructor copies the given entries in,
         * so the caller's map is not kept; keys differing only in case collapse to one entry,
         * holding the value put last.
         */
        public final java.util.Map<java.lang.String, Node>    m_entries = new TreeMap<>(java.lang.String.CASE_INSENSITIVE_ORDER);
        
        public Map(java.util.Map<java.lang.String, Node> entries)
        {
            m_entries.putAll(entries);
        }

        public <T> T visit(Visitor<T> visitor)
        {
            return visitor.visit(this);
        }
        
        public java.lang.String toString()
        {
            return super.toString() + ": " + Arrays.toString(m_entries.entrySet().toArray());
        }
    }
    
    public static class Link extends Node
    {
        public final java.lang.String[]       m_path;

        public Link(java.lang.String[] path)
        {
            m_path = path;
        }

        public <T> T visit(Visitor<T> visitor)
        {
            return visitor.visit(this);
        }
        
        public java.lang.String toString()
        {
            return super.toString() + ": " + Path.toString(m_path);
        }
    }
    
    public abstract <T> T visit(Visitor<T> visitor);
}
