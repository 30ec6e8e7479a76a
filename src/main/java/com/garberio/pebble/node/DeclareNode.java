/*
 * Evaluates the value expression on every render and binds the result under the node's name, with
 * the name and the expression kept by SetNode.
 */
package com.garberio.pebble.node;

import com.mitchellbosecke.pebble.error.PebbleException;
import com.mitchellbosecke.pebble.node.SetNode;
import com.mitchellbosecke.pebble.node.expression.Expression;
import com.mitchellbosecke.pebble.template.EvaluationContext;
import com.mitchellbosecke.pebble.template.PebbleTemplateImpl;

import java.io.Writer;

/**
 * Binds the variable in the innermost scope, where set updates the nearest scope that already
 * holds it. Being a SetNode, it is seen as a local variable when references are collected.
 */
public class DeclareNode extends SetNode {

	public DeclareNode(int lineNumber, String name, Expression<?> value) {
		super(lineNumber, name, value);
	}

	@Override
	public void render(PebbleTemplateImpl self, Writer writer, EvaluationContext context) throws PebbleException {
		// ScopeChain.put writes only the top scope, so an outer variable of the same name is
		// shadowed and reappears when that scope pops.
		context.getScopeChain().put(getName(), getValue().evaluate(self, context));
	}
}
