/*
 * Static helpers for paths held as arrays of elements: the array helpers each build a new array
 * and leave their arguments as they are, and toString and fromString convert to and from the
 * slash-separated form.
 */
package com.garberio.red.templateengine;

import java.util.Arrays;

public class Path
{
    public static String[] appendToPath(String[] path, String pathElement)
    {
        String[] newPath = Arrays.copyOf(path, path.length + 1);
        newPath[newPath.length - 1] = pathElement;
        return newPath;
    }

    public static String[] removeFirstPathElement(String[] path)
    {
        // Needs at least one element; an empty path throws NegativeArraySizeException.
        String[] newPath = new String[path.length - 1];
        System.arraycopy(path, 1, newPath, 0, newPath.length);
        return newPath;
    }

    public static String[] appendPaths(String[] path1, String[] path2)
    {
        String[] newPath = new String[path1.length + path2.length];
        System.arraycopy(path1, 0, newPath, 0, path1.length);
        System.arraycopy(path2, 0, newPath, path1.length, path2.length);
        return newPath;
    }
    
    public static String toString(String[] path)
    {
        // The empty path gives "/"; for non-empty elements without slashes, fromString undoes
        // this, e.g. [a, b] to "/a/b" and back.
        return "/" + String.join("/", path);
    }

    /**
     * "/a/b" gives [a, b]. String.split drops trailing empty elements, so "a/b/" gives the same
     * result, and "/" gives the empty path.
     */
    public static String []fromString(String ref)
    {
        if (ref.startsWith("/"))
        {
            ref = ref.substring(1);
        }
        return ref.isEmpty() ? new String[0] : ref.split("/");
    }
}
