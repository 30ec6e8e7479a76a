/*
 * Changes a map in place from a template: render evaluates the target, requires a Map, evaluates
 * the key and value, then puts the pair or removes the key. Nothing is written to the output.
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
import java.util.Map;

public class MapNode extends AbstractRenderableNode {
	public enum Function {
		Put("put"), Remove("remove");

		private String function;

		private Function(String s) {
			function = s;
		}

		@Override
		public String toString() {
			return function;
		}
	};

	private Function function;
	private Expression<?> variable;
	private Expression<?> key;
	private Expression<?> value;

	public MapNode(int lineNumber, Function function, Expression<?> variable, Expression<?> key, Expression<?> value) {
		super(lineNumber);
		this.function = function;
		this.variable = variable;
		this.key = key;
		this.value = value;
	}

	@Override
	public void render(PebbleTemplateImpl self, Writer writer, EvaluationContext context) throws PebbleException, IOException {
		Object mapObj = variable.evaluate(self, context);

		if (!(mapObj instanceof Map)) {
			throw new PebbleException(null, "\"" + variable + "\" is not a map", getLineNumber(), self.getName());
		}

		Map map = (Map) mapObj;

		// A missing key or value expression becomes null, so a put without a value stores null
		// under the key.
		Object varKey = key == null ? null : key.evaluate(self, context);
		// Both are evaluated before the function is checked, so remove still evaluates a value
		// expression when one is given and then ignores the result.
		Object varValue = value == null ? null : value.evaluate(self, context);

		if (function == Function.Put) {
			// put replaces any existing value held under an equal key.
			map.put(varKey, varValue);
		} else if (function == Function.Remove) {
			map.remove(varKey);
		}
	}

	@Override
	public void accept(NodeVisitor visitor) {
		visitor.visit(this);
	}
}
