/*
 * Template test that checks a value against a class name given in the "class" argument. A dotted
 * name is first loaded with Class.forName and checked with isInstance. If loading fails, or the
 * name has no dot, findClass walks the value's class, then its interfaces and superclasses
 * recursively, and matches either the simple or the full name.
 */
package com.garberio.pebble.test;

import com.mitchellbosecke.pebble.extension.Test;
import com.garberio.pebble.CoreUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InstanceofTest implements Test {
	
	public static final String NAME = "instanceof";
	
	public static final String ARG_CLASS = "class";
	
    @Override
    public List<String> getArgumentNames() {
        return CoreUtilities.asStringList(ARG_CLASS);
    }

    @Override
    public boolean apply(Object input, Map<String, Object> args) {
    	Object arg = args.get(ARG_CLASS);
    	// A missing or non-string argument is raised as IllegalArgumentException rather than
    	// giving a false result.
    	if (arg == null) {
    		throw new IllegalArgumentException("Missing \""+ARG_CLASS+"\" argument to \""+NAME+"\" function");
    	}
    	if (!(arg instanceof String)) {
    		throw new IllegalArgumentException("Invalid value for \""+ARG_CLASS+"\" argument to \""+NAME+"\" function");
    	}
    	String clazzName = (String)arg;
    	if (clazzName.contains(".")) {
    		try {
				Class clazz = Class.forName(clazzName);
				return clazz.isInstance(input);
			} catch (ClassNotFoundException e) {
				// fall back to matching the name against the class hierarchy
			}
    	}
    	
    	// Undotted names such as "List" are matched by simple name, and null matches none.
    	return input != null && findClass(input.getClass(), clazzName, new ArrayList<Class>());
       
    }
    
    @SuppressWarnings("unchecked")
	private boolean findClass(Class currClazz, String clazzName, List<Class> visitedClasses) {
    	if (currClazz == null  || visitedClasses.contains(currClazz)) {
    		return false;
    	}
    	if (currClazz.getSimpleName().equals(clazzName)) {
    		return true;
    	}
    	if (currClazz.getName().equals(clazzName)) {
    		return true;
    	}
    	// Interfaces are searched depth first before the superclass, and any match returns true;
    	// e.g. an ArrayList matches "List" through its interface and "AbstractList" through its
    	// superclass.
    	for (Class interfaze :  currClazz.getInterfaces()) {
    		if (findClass(interfaze, clazzName, visitedClasses)) {
    			return true;
    		}
    	}
    	// getSuperclass returns null for Object and for interfaces, and the null check at the top
    	// turns that into false, which ends the recursion.
    	return findClass(currClazz.getSuperclass(), clazzName, visitedClasses);
    }
	
}
