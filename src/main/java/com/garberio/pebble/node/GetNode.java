/*
 * Filters a collection with a boolean condition and stores the matches under a variable name.
 * render binds each item to the iteration variable in a freshly pushed scope, keeps the items
 * whose condition is true, then pops that scope before storing, so the iteration variable does not
 * stay visible afterwards. toIterable lets iterables, maps and arrays share one loop.
 */
package com.garberio.pebble.node;

import com.mitchellbosecke.pebble.error.PebbleException;
import com.mitchellbosecke.pebble.extension.NodeVisitor;
import com.mitchellbosecke.pebble.node.AbstractRenderableNode;
import com.mitchellbosecke.pebble.node.expression.Expression;
import com.mitchellbosecke.pebble.template.EvaluationContext;
import com.mitchellbosecke.pebble.template.PebbleTemplateImpl;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GetNode extends AbstractRenderableNode {
	private String iterVar;
	private Expression<?> collectionVar;
	private String storeVar;
	private Expression<?> condition;

	public GetNode(int lineNumber, String iterVar, Expression<?> collectionVar, String storeVar, Expression<?> condition) {
		super(lineNumber);
		this.iterVar = iterVar;
		this.collectionVar = collectionVar;
		this.storeVar = storeVar;
		this.condition = condition;
	}

	@Override
	public void render(PebbleTemplateImpl self, Writer writer, EvaluationContext context) throws PebbleException, IOException {
		Object iterObj = collectionVar.evaluate(self, context);

		Iterable<Object> iterable = toIterable(iterObj);

		if (iterable == null) {
			throw new PebbleException(null, "Not an iterable object. Value = [" + iterObj + "]", getLineNumber(), self.getName());
		}

		context.getScopeChain().pushScope();

		List<Object> results = new ArrayList<>();

		for (Object item : iterable) {
			context.getScopeChain().put(iterVar, item);

			Object result = condition.evaluate(self, context);

			// Any non-boolean result, null included, ends rendering with an error; it is not
			// treated as false.
			if (result != null && result instanceof Boolean) {
				if ((Boolean) result) results.add(item);
			} else {
				throw new PebbleException(null, "Expected a boolean in \"where\" clause", getLineNumber(), self.getName());
			}
		}

		// The stored value depends on the match count: none gives null, one gives the item itself,
		// more give the list. For example, filtering [3, 8, 12] with "> 5" stores [8, 12], while
		// "> 10" stores 12.
		context.getScopeChain().popScope();

		// Expose results to current scope not the new one!
		context.getScopeChain().set(storeVar, results.isEmpty() ? null : results.size() == 1 ? results.get(0) : results);
	}

	/**
	 * Supports iterating Iterables, Maps and Arrays.
	 */
	static Iterable<Object> toIterable(Object obj) {
		// Null and any other type return null, which render reports as an error.
		Iterable<Object> result = null;

		// Maps iterate their entry sets, so each item bound to the iteration variable is a
		// Map.Entry.
		if (obj instanceof Iterable) {
			result = (Iterable<Object>) obj;
		} else if (obj instanceof Map) {
			result = ((Map) obj).entrySet();
		} else if (obj != null && obj.getClass().isArray()) {
			// An empty array returns an empty list, so the loop runs zero times.
			if (Array.getLength(obj) == 0) return new ArrayList<>(0);

			// Other arrays are wrapped, not copied; Array.get reads by reflection, so primitive
			// arrays work too, with boxed values.
			result = new Iterable<Object>() {
				@Override
				public Iterator<Object> iterator() {
					return new Iterator<Object>() {
						private final int length = Array.getLength(obj);
						private int index = 0;

						@Override
						public boolean hasNext() {
							return index < length;
						}

						@Override
						public Object next() {
							return Array.get(obj, index++);
						}

						@Override
						public void remove() {
							throw new UnsupportedOperationException();
						}

					};
				}
			};
		}

		return result;
	}

	@Override
	public void accept(NodeVisitor nodeVisitor) {
		nodeVisitor.visit(this);
	}
}
