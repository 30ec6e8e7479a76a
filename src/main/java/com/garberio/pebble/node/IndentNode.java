/*
 * Writes indentation of four spaces per level, using either a fixed level given at construction or
 * an expression evaluated on each render, which takes precedence when present.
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

public class IndentNode extends AbstractRenderableNode {
	// Number of indentations to display.
	private int level;

	// Optionally an expression that's evaluated at render time.
	private Expression<?> variableLevel;

	public IndentNode(int lineNumber, int level, Expression<?> variableLevel) {
		super(lineNumber);
		this.level = level;
		this.variableLevel = variableLevel;
	}

	@Override
	public void render(PebbleTemplateImpl self, Writer writer, EvaluationContext context) throws PebbleException, IOException {
		int level;

		// An expression may be able to be evaluated at runtime just before render.
		if (this.variableLevel != null) {
			Object result = this.variableLevel.evaluate(self, context);

			// Null and non-numeric results such as strings raise an error instead of falling back
			// to the fixed level.
			if (result instanceof Number) {
				// Any Number is accepted and truncated by intValue, so 2.9 gives level 2 and
				// writes eight spaces.
				level = ((Number) result).intValue();
			} else {
				throw new PebbleException(null, "Argument to \"indent\" token is not a number", this.getLineNumber(), self.getName());
			}
		} else {
			level = this.level;
		}

		// A zero or negative level writes nothing.
		for (int i = 0; i < level; ++i) {
			writer.write("    ");
		}
	}

	@Override
	public void accept(NodeVisitor visitor) {
		visitor.visit(this);
	}
}
