/*
 * Supplies a Node.Visitor in which every visit method returns the one value given to the
 * constructor, so a subclass overrides only the node kinds it cares about. PathMap.force passes
 * the PathMap itself, so arrays, maps and links come back as that PathMap.
 */
package com.garberio.red.templateengine;

public abstract class AbstractNodeVisitor<T> implements Node.Visitor<T>
{
    private final T             m_defaultValue;

    public AbstractNodeVisitor(T defaultValue)
    {
        m_defaultValue = defaultValue;
    }

    @Override
    public T visit(Node.Null n)
    {
        return m_defaultValue;
    }

    @Override
    public T visit(Node.Number number)
    {
        return m_defaultValue;
    }

    @Override
    public T visit(Node.Integer integer)
    {
        return m_defaultValue;
    }
    
    @Override
    public T visit(Node.Boolean bool)
    {
        return m_defaultValue;
    }

    @Override
    public T visit(Node.String string)
    {
        return m_defaultValue;
    }

    @Override
    public T visit(Node.Array array)
    {
        return m_defaultValue;
    }

    @Override
    public T visit(Node.Map map)
    {
        return m_defaultValue;
    }

    @Override
    public T visit(Node.Link link)
    {
        return m_defaultValue;
    }
}
