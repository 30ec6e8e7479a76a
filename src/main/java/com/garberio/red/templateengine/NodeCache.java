/*
 * Keeps one growing node tree, rooted at an empty Map, and answers path lookups from it.
 * getCachedNode walks only what is cached, following links on the way; getNode first rewrites the
 * path through cached links, then on a miss fetches from the NodeFetcher, merges the result into
 * the root and reads again. m_linksInProgress is an instance field, so every nested link lookup
 * sees it, and each entry is dropped when its lookup returns.
 */
package com.garberio.red.templateengine;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeCache
{
    private final static Logger logger = LoggerFactory.getLogger(NodeCache.class);

    private final Node.Map      m_rootNode = new Node.Map(new HashMap<>());
    private final NodeFetcher   m_fetcher;
    // Paths being resolved through a link, as "/target/element"
    private final Set<String>   m_linksInProgress = new HashSet<>();

    public NodeCache(NodeFetcher fetcher)
    {
        m_fetcher = fetcher;
    }

    /**
     * The empty path returns the root itself; nothing is fetched, so an uncached path gives null.
     */
    public Node getCachedNode(String[] path)
    {
        return getCachedNodeHelper(m_rootNode, path, new String[0]);
    }

    private Node getPathElementRelativeToNode(String pathElement, Node node, String[] currentPath)
    {
        logger.trace("getPathElementRelativeToNode: {}, {}", pathElement, node);
        if (node == null)
        {
            return null;
        }
        return node.visit(new Node.Visitor<Node>()
        {
            @Override
            public Node visit(Node.Null n)
            {
                return null;
            }

            @Override
            public Node visit(Node.Number number)
            {
                return null;
            }

            @Override
            public Node visit(Node.Integer integer)
            {
                return null;
            }

            @Override
            public Node visit(Node.Boolean bool)
            {
                return null;
            }

            @Override
            public Node visit(Node.String string)
            {
                return null;
            }

            @Override
            public Node visit(Node.Array array)
            {
                try
                {
                    // A non-numeric element such as "x" throws NumberFormatException, and an index
                    // such as -1, or 3 on a 3-element array, throws
                    // ArrayIndexOutOfBoundsException; both mean no child.
                    int index = Integer.parseInt(pathElement);
                    return array.m_elements[index];
                }
                catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
                {
                    return null;
                }
            }

            @Override
            public Node visit(Node.Map map)
            {
                return map.m_entries.get(pathElement);
            }

            @Override
            public Node visit(Node.Link link)
            {
                // A link pointing at its own path would recurse forever
                if (Arrays.equals(link.m_path, currentPath))
                {
                    logger.debug("getPathElementRelativeToNode: self link: {}", Path.toString(currentPath));
                    return null;
                }
                // So would links that lead back to one being followed, such as two pointing at
                // each other
                String linkedPath = Path.toString(Path.appendToPath(link.m_path, pathElement));
                if (!m_linksInProgress.add(linkedPath))
                {
                    logger.debug("getPathElementRelativeToNode: link cycle: {}", linkedPath);
                    return null;
                }
                try
                {
                    // The element is looked up under the link's target with the target as the
                    // current path, so each further link in a chain is one more nested call.
                    Node linkedNode = getCachedNode(link.m_path);
                    logger.trace("visit link: {} -> {}", link, linkedNode);
                    return getPathElementRelativeToNode(pathElement, linkedNode, link.m_path);
                }
                finally
                {
                    // Removed whether or not the lookup succeeded, so a later lookup of the same
                    // path is not taken for a cycle.
                    m_linksInProgress.remove(linkedPath);
                }
            }
        });
    }

    /**
     * Consumes one element per call. currentPath is the path walked so far as given, not as
     * rewritten through links, and feeds the self-link check: walking [a, b] looks up a with
     * currentPath [] and then b with [a].
     */
    private Node getCachedNodeHelper(Node node, String[] remainingPath, String[] currentPath)
    {
        logger.trace("getCachedNodeHelper: {}, {}", node, Path.toString(remainingPath));
        if (remainingPath.length == 0)
        {
            return node;
        }
        if (node == null)
        {
            return null;
        }
        String pathElement = remainingPath[0];
        String[] restOfPath = Arrays.copyOfRange(remainingPath, 1, remainingPath.length);
        Node nextNode = getPathElementRelativeToNode(pathElement, node, currentPath);
        return getCachedNodeHelper(nextNode, restOfPath, Path.appendToPath(currentPath, pathElement));
    }

    /**
     * A path still missing after the fetch comes back as a new Node.Null, not null. E.g. an
     * uncached [a, b] with no links keeps [a, b] as its canonical path, is fetched, merged and
     * read again.
     */
    public Node getNode(String[] path)
    {
        String[] canonPath = resolveLinks(path);
        logger.trace("getNode: {} canon: {}", Path.toString(path), Path.toString(canonPath));
        Node node = getCachedNode(canonPath);
        // If the canonical path still leads to a Link, its target is fetched and the original path
        // read again, and a miss there returns null rather than Node.Null.
        if (node != null && node instanceof Node.Link)
        {
            fetch(((Node.Link)node).m_path);
            node = getCachedNode(path);
            if (node == null)
            {
                return null;
            }
        }
        if (node == null)
        {
            fetch(canonPath);
            node = getCachedNode(canonPath);
            if (node == null)
            {
                return new Node.Null();
            }
        }
        return node;
    }

    /**
     * A fresh set for each call, so cycle tracking never carries over between getNode calls.
     */
    private String[] resolveLinks(String[] path)
    {
        return resolveLinksHelper(path, new String[0], new HashSet<>());
    }

    /**
     * Follows links along the cached prefix of the path. If /a is a Link to /x/y, then a/b becomes
     * x/y/b. At the first uncached prefix, the remaining elements are appended unchanged.
     * followedPaths holds the path each followed link gave, so a cycle of links ends.
     */
    private String[] resolveLinksHelper(String[] remainingPath, String[] pathSoFar, Set<String> followedPaths)
    {
        Node node = getCachedNode(pathSoFar);
        if (node == null)
        {
            return Path.appendPaths(pathSoFar, remainingPath);
        }
        if (node instanceof Node.Link)
        {
            String[] linkedPath = ((Node.Link)node).m_path;
            // A Link is followed even when no elements remain, so [a], with /a a Link to /x/y,
            // becomes [x, y]. The set key joins the target with what remains, such as /x/y/b, so
            // meeting it again means the links have looped.
            if (Arrays.equals(linkedPath, pathSoFar) || !followedPaths.add(Path.toString(Path.appendPaths(linkedPath, remainingPath))))
            {
                logger.debug("resolveLinksHelper: self link or cycle: {}", Path.toString(linkedPath));
                return Path.appendPaths(pathSoFar, remainingPath);
            }
            return resolveLinksHelper(remainingPath, linkedPath, followedPaths);
        }
        if (remainingPath.length == 0)
        {
            return pathSoFar;
        }
        String pathElement = remainingPath[0];
        return resolveLinksHelper(Path.removeFirstPathElement(remainingPath), Path.appendToPath(pathSoFar, pathElement), followedPaths);
    }

    /**
     * The fetcher gets the whole path and its result is merged at the root; a non-Map result makes
     * Node.merge throw UnsupportedOperationException, and fetcher exceptions pass through.
     */
    private void fetch(String[] path)
    {
        Node fetchedNode = m_fetcher.fetch(path);
        merge(fetchedNode);
    }

    public void merge(Node node)
    {
        Node.merge(m_rootNode, node);
    }
}
