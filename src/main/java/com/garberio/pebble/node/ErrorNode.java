/*
 * Stops rendering with a template error whose message is the evaluated expression in string form,
 * tagged with this node's line number and the template name. Nothing is written to the output
 * first.
 */
package com.garberio.pebble.node;

import com.mitchellbosecke.pebble.error.PebbleException;
import com.mitchellbosecke.pebble.extension.NodeVisitor;
import com.mitchellbosecke.pebble.node.AbstractRenderableNode;
import com.mitchellbosecke.pebble.node.expression.Expression;
import com.mitchellbosecke.pebble.template.EvaluationContext;
import com.mitchellbosecke.pebble.template.PebbleTemplateImpl;
import com.mitchellbosecke.pebble.utils.StringUtils;

import java.io.IOException;
import java.io.Writer;

public class ErrorNode extends AbstractRenderableNode {
	private final Expression<?> m_expression;

	public ErrorNode(int lineNumber, Expression<?> expression) {
		super(lineNumber);
		m_expression = expression;
	}

	@Override
	public void render(PebbleTemplateImpl self, Writer writer, EvaluationContext context) throws PebbleException, IOException {
		Object o = m_expression.evaluate(self, context);
		// The cause is null because no caught exception led here; the template itself asked for
		// the failure.
		throw new PebbleException(null, StringUtils.toString(o), getLineNumber(), self.getName());
	}

	@Override
	public void accept(NodeVisitor visitor) {
		visitor.visit(this);
	}

	public Expression<?> getExpression() {
		return m_expression;
	}
}
