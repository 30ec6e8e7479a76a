/*
 * Changes a list in place from a template: render evaluates the target, requires a List, then adds
 * or removes each evaluated value in order. Nothing is written to the output; the change shows
 * wherever the same list object is referenced.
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
import java.util.List;

public class ListNode extends AbstractRenderableNode {
	public enum Function {
		Add("add"), Remove("remove");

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
	private List<Expression<?>> values;

	public ListNode(int lineNumber, Function function, Expression<?> variable, List<Expression<?>> values) {
		super(lineNumber);
		this.function = function;
		this.variable = variable;
		this.values = values;
	}

	@Override
	public void render(PebbleTemplateImpl self, Writer writer, EvaluationContext context) throws PebbleException, IOException {
		Object listObj = variable.evaluate(self, context);

		if (!(listObj instanceof List)) {
			// The message embeds the expression object's string form, not the value it produced.
			throw new PebbleException(null, "\"" + variable + "\" is not a list", getLineNumber(), self.getName());
		}

		List list = (List) listObj;

		for (Expression<?> value : values) {
			Object varValue = value.evaluate(self, context);

			if (function == Function.Add) {
				// Values are appended in their listed order, so adding 1 and 2 to [0] gives [0, 1,
				// 2].
				list.add(varValue);
			} else if (function == Function.Remove) {
				// varValue is typed Object, so this calls remove(Object) even for Integer values,
				// dropping only the first equal element: removing 5 from [5, 1, 5] gives [1, 5].
				list.remove(varValue);
			}
		}
	}

	@Override
	public void accept(NodeVisitor nodeVisitor) {
		nodeVisitor.visit(this);
	}
}
