/*
 * Unchecked exception carrying only a message, thrown for unparseable JSON.
 */
package com.garberio.red.templateengine;

public class NodeFetcherException extends RuntimeException
{
    public NodeFetcherException(String msg)
    {
        super(msg);
    }
}
