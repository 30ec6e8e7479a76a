/*
 * Writes one fixed line-break string each time it renders.
 */
package com.garberio.pebble.node;

import com.mitchellbosecke.pebble.error.PebbleException;
import com.mitchellbosecke.pebble.extension.NodeVisitor;
import com.mitchellbosecke.pebble.node.AbstractRenderableNode;
import com.mitchellbosecke.pebble.template.EvaluationContext;
import com.mitchellbosecke.pebble.template.PebbleTemplateImpl;

import java.io.IOException;
import java.io.Writer;

public class LineBreakNode extends AbstractRenderableNode {
	/**
	 * Set once in the constructor and never null afterwards.
	 */
	private String lineBreakChar;

	public LineBreakNode(int lineNumber, String lineBreakChar) {
		super(lineNumber);
		// A null argument falls back to "\n"; any other string, such as "\r\n" or even an empty
		// one, is written unchanged.
		this.lineBreakChar = lineBreakChar == null ? "\n" : lineBreakChar;
	}

	@Override
	public void render(PebbleTemplateImpl self, Writer writer, EvaluationContext context) throws PebbleException, IOException {
		writer.write(lineBreakChar);
	}

	@Override
	public void accept(NodeVisitor visitor) {
		visitor.visit(this);
	}
}
