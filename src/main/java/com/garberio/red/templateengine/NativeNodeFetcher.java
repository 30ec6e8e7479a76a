/*
 * Fetches a node by handing the path to a native method that returns JSON text, which
 * NodeFetcher.jsonStringToNode turns into a Node; a null or empty string gives an empty Map.
 */
package com.garberio.red.templateengine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeNodeFetcher extends NodeFetcher
{
    private final static Logger logger = LoggerFactory.getLogger(NativeNodeFetcher.class);
    
    private long                m_nativePtr = 0;
    
    public NativeNodeFetcher()
    {
    }
    
    @Override
    public Node fetch(String[] path)
    {
        // A zero pointer stops fetch before any native call.
        if (m_nativePtr == 0)
        {
            throw new IllegalStateException("Native backing object is missing");
        }
        String nodeStr = nativeFetch(path);
        return jsonStringToNode(nodeStr);
    }
    
    private native String nativeFetch(String[] path) throws NodeFetcherException;
}
