/*
 * Writes a running count each time the node renders, starting at 1, and keeps the next value in a
 * static map shared by every CounterNode. A local counter is keyed by the rendering template, so
 * each template counts on its own, while a global one shares a single entry across templates.
 * resetCounters empties the map, so every count restarts at 1.
 */
package com.garberio.pebble.node;

import com.mitchellbosecke.pebble.error.PebbleException;
import com.mitchellbosecke.pebble.extension.NodeVisitor;
import com.mitchellbosecke.pebble.node.AbstractRenderableNode;
import com.mitchellbosecke.pebble.template.EvaluationContext;
import com.mitchellbosecke.pebble.template.PebbleTemplateImpl;
import com.mitchellbosecke.pebble.utils.StringUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.WeakHashMap;

public class CounterNode extends AbstractRenderableNode {
	private boolean local;
	private static WeakHashMap<PebbleTemplateImpl, Integer> counter = new WeakHashMap<>();

	public CounterNode(int lineNumber, boolean local) {
		super(lineNumber);
		this.local = local;
	}

	@Override
	public void render(PebbleTemplateImpl self, Writer writer, EvaluationContext context) throws PebbleException, IOException {
		// When counter is globally scoped, key is null for WeakHashMap.
		PebbleTemplateImpl scope = local ? self : null;
		
		Integer count = counter.get(scope);
		// Trace: the first render finds no entry, writes "1" and stores 2; the next render writes
		// "2".
		if (count == null) count = 1;

		writer.write(StringUtils.toString(count));
		counter.put(scope, count + 1);
	}
	
	@Override
	public void accept(NodeVisitor visitor) {
		visitor.visit(this);
	}
	
	/**
	 * Reset global counters.
	 */
	public static void resetCounters() {
		counter.clear();
	}
}
