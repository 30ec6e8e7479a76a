/*
 * Renders its body either into a prioritized footer writer or inline. When the output writer is a
 * BlockStringWriter, the evaluated priority selects which footer writer receives the body. With
 * any other writer the priority is never evaluated and the body goes straight to the current
 * output.
 */
package com.garberio.pebble.node;

import com.mitchellbosecke.pebble.error.PebbleException;
import com.mitchellbosecke.pebble.extension.NodeVisitor;
import com.mitchellbosecke.pebble.node.AbstractRenderableNode;
import com.mitchellbosecke.pebble.node.BodyNode;
import com.mitchellbosecke.pebble.node.expression.Expression;
import com.mitchellbosecke.pebble.template.EvaluationContext;
import com.mitchellbosecke.pebble.template.PebbleTemplateImpl;
import com.garberio.pebble.BlockStringWriter;

import java.io.IOException;
import java.io.Writer;

public class PlaceBottomNode extends AbstractRenderableNode {
    private Expression priority;
    private BodyNode    body;

    public PlaceBottomNode(int lineNumber, Expression priority, BodyNode body) {
        super(lineNumber);
        this.priority = priority;
        this.body = body;
    }

    @Override
    public void render(PebbleTemplateImpl self, Writer writer, EvaluationContext context) throws PebbleException, IOException {
        if (writer instanceof BlockStringWriter) {
            BlockStringWriter blockWriter = (BlockStringWriter) writer;
            Object            priorityObj = priority.evaluate(self, context);

            try {
                // A non-Number priority fails this cast and becomes a template error; a Number is
                // truncated, so 2.5 selects priority 2.
                int priorityValue = ((Number) priorityObj).intValue();

                // The body goes to the writer returned for that priority, not to blockWriter
                // itself.
                body.render(self, blockWriter.getFooterWriter(priorityValue), context);
            } catch (ClassCastException cce) {
                throw new PebbleException(cce, "Expected an integer for the argument to \"placebottom\"", getLineNumber(), self.getName());
            }
        } else {
            body.render(self, writer, context);
        }
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }
}
