/*
 * A Pebble loader that turns template names into source text. A name that looks like a file path
 * goes to a FileLoader. Any other name is looked up in the NodeCache under
 * objectsByName/<name>/code and must be a string node. Relative paths resolve only for file-like
 * names, and cache keys for other names are the name itself. Charset, prefix and suffix settings
 * are only logged.
 */
package com.garberio.red.templateengine.pebble;

import com.mitchellbosecke.pebble.error.LoaderException;
import com.mitchellbosecke.pebble.loader.FileLoader;
import com.mitchellbosecke.pebble.loader.Loader;
import com.garberio.red.templateengine.Node;
import com.garberio.red.templateengine.NodeCache;

import java.io.Reader;
import java.io.StringReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeTemplateLoader implements Loader<String> {
    private static final Logger logger = LoggerFactory.getLogger(NodeTemplateLoader.class);

    private final NodeCache m_nodeCache;
    private final FileLoader m_fileLoader;

    public NodeTemplateLoader(NodeCache nodeCache) {
        m_fileLoader = new FileLoader();
        m_nodeCache = nodeCache;
    }

    @Override
    public Reader getReader(String templateName) throws LoaderException {
        logger.debug("getReader: {}", templateName);
        if (isFilePath(templateName)) {
            return m_fileLoader.getReader(templateName);
        }
        // Example: "main" is looked up at the path objectsByName, main, code.
        final String[] path = new String[]{"objectsByName", templateName, "code"};
        final Node node = m_nodeCache.getNode(path);
        if (node == null) {
            throw new LoaderException(null, "Template \"" + templateName + "\" not found");
        }
        logger.trace("  got node: {}", node);
        // Only a String node yields a reader. Every other node kind returns null, so it is
        // reported as not found, the same as a missing node.
        final Reader reader = node.visit(new Node.Visitor<Reader>() {
            @Override
            public Reader visit(Node.Null n) {
                return null;
            }

            @Override
            public Reader visit(Node.Number number) {
                return null;
            }

            @Override
            public Reader visit(Node.Integer integer) {
                return null;
            }

            @Override
            public Reader visit(Node.Boolean bool) {
                return null;
            }

            @Override
            public Reader visit(Node.String string) {
                return new StringReader(string.m_value);
            }

            @Override
            public Reader visit(Node.Array array) {
                return null;
            }

            @Override
            public Reader visit(Node.Map map) {
                return null;
            }

            @Override
            public Reader visit(Node.Link link) {
                return null;
            }
        });
        if (reader == null) {
            throw new LoaderException(null, "Template \"" + templateName + "\" not found");
        }
        return reader;
    }

    /**
     * A null name counts as a file path and goes to FileLoader. Any slash or backslash makes a
     * path: "a/b.peb" is read from a file, while "main" is read from the cache.
     */
    private boolean isFilePath(String templateName) {
        return templateName == null || templateName.contains("/") || templateName.contains("\\");
    }

    /**
     * The charset is accepted and ignored; node text is read directly from the string value.
     */
    @Override
    public void setCharset(String s) {
        logger.debug("setCharset: {}", s);
    }

    @Override
    public void setPrefix(String s) {
        logger.debug("setPrefix: {}", s);
    }

    @Override
    public void setSuffix(String s) {
        logger.debug("setSuffix: {}", s);
    }

    @Override
    public String resolveRelativePath(String relativePath, String anchorPath) {
        logger.debug("resolveRelativePath(\"{}\", \"{}\"", relativePath, anchorPath);
        if (isFilePath(relativePath)) {
            return m_fileLoader.resolveRelativePath(relativePath, anchorPath);
        }
        return null;
    }

    @Override
    public String createCacheKey(String templateName) {
        logger.debug("createCacheKey(\"{}\")", templateName);
        if (isFilePath(templateName)) {
            return m_fileLoader.createCacheKey(templateName);
        }
        // For a node-backed template the cache key is the bare name, so equal names share a
        // compiled-template entry within one engine.
        return templateName;
    }
}
