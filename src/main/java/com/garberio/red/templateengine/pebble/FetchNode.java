/*
 * A Pebble renderable node that evaluates its expression during rendering and, when the value is a
 * PathMap, calls force on it. It writes nothing to the output. getExpression exposes the
 * expression to node visitors that walk the compiled template.
 */
package com.garberio.red.templateengine.pebble;

import com.mitchellbosecke.pebble.error.PebbleException;
import com.mitchellbosecke.pebble.extension.NodeVisitor;
import com.mitchellbosecke.pebble.node.AbstractRenderableNode;
import com.mitchellbosecke.pebble.node.expression.Expression;
import com.mitchellbosecke.pebble.template.EvaluationContext;
import com.mitchellbosecke.pebble.template.PebbleTemplateImpl;
import com.garberio.red.templateengine.PathMap;

import java.io.IOException;
import java.io.Writer;

public class FetchNode extends AbstractRenderableNode {

    private final Expression<?> m_expression;

    public FetchNode(int lineNumber, Expression<?> expression) {
        super(lineNumber);
        m_expression = expression;
    }

    @Override
    public void render(PebbleTemplateImpl self, Writer writer, EvaluationContext context) throws PebbleException, IOException {
        // The writer is never used. A value that is not a PathMap is evaluated and then discarded.
        final Object o = m_expression.evaluate(self, context);
        if (o instanceof PathMap) {
            ((PathMap) o).force();
        }
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

    public Expression<?> getExpression() {
        return m_expression;
    }
}
