/*
 * Renders a filtered loop in two passes. The first pass evaluates the iterable and keeps each item
 * whose condition is true. The second renders the body once per kept item with a fresh loop map,
 * puts the join body between items and, when nothing was kept, renders the else body. Both passes
 * run inside one scope pushed on the chain, so the loop variable and loop shadow outer names and
 * vanish afterwards. The parser builds the node, and visitors reach its parts through the getters.
 */
package com.garberio.pebble.node;

import com.mitchellbosecke.pebble.error.PebbleException;
import com.mitchellbosecke.pebble.extension.NodeVisitor;
import com.mitchellbosecke.pebble.node.AbstractRenderableNode;
import com.mitchellbosecke.pebble.node.BodyNode;
import com.mitchellbosecke.pebble.node.expression.Expression;
import com.mitchellbosecke.pebble.template.EvaluationContext;
import com.mitchellbosecke.pebble.template.PebbleTemplateImpl;
import com.mitchellbosecke.pebble.template.ScopeChain;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders the body once for each item for which the optional condition is true, with the join
 * body between two rendered items, or the else body when no item matched. The item and "loop"
 * (index, revindex, first, last and length, counted over the matching items) live in a scope
 * pushed for the tag.
 */
public class FromNode extends AbstractRenderableNode {
	private final String variableName;
	private final Expression<?> iterable;
	/**
	 * May be null, which makes every item match; joinBody and elseBody may also be null.
	 */
	private final Expression<?> condition;
	private final BodyNode body;
	private final BodyNode joinBody;
	private final BodyNode elseBody;

	public FromNode(int lineNumber, String variableName, Expression<?> iterable, Expression<?> condition, BodyNode body, BodyNode joinBody, BodyNode elseBody) {
		super(lineNumber);
		this.variableName = variableName;
		this.iterable = iterable;
		this.condition = condition;
		this.body = body;
		this.joinBody = joinBody;
		this.elseBody = elseBody;
	}

	@Override
	public void render(PebbleTemplateImpl self, Writer writer, EvaluationContext context) throws PebbleException, IOException {
		Object iterObj = iterable.evaluate(self, context);
		ScopeChain scopeChain = context.getScopeChain();
		scopeChain.pushScope();

		// A null collection matches nothing.
		List<Object> matches = new ArrayList<>();
		if (iterObj != null) {
			Iterable<Object> items = GetNode.toIterable(iterObj);
			if (items == null) {
				throw new PebbleException(null, "Not an iterable object. Value = [" + iterObj.toString() + "]", getLineNumber(), self.getName());
			}
			for (Object item : items) {
				// The item is bound before the condition runs because the where expression refers
				// to it by the loop variable's name.
				scopeChain.put(variableName, item);
				Object result = condition == null ? Boolean.TRUE : condition.evaluate(self, context);
				// Anything but a Boolean, null included, aborts the render; truthy values such as
				// numbers are not accepted.
				if (!(result instanceof Boolean)) {
					throw new PebbleException(null, "Expected a boolean in \"where\" clause", getLineNumber(), self.getName());
				}
				if ((Boolean) result) matches.add(item);
			}
		}

		// Loop values count kept items only: for [1, 2, 3, 4] where i > 1, length is 3 and the
		// item 3 gets index 1 and revindex 1.
		int length = matches.size();
		for (int index = 0; index < length; index++) {
			Map<String, Object> loop = new HashMap<>();
			loop.put("index", index);
			loop.put("revindex", length - index - 1);
			loop.put("first", index == 0);
			loop.put("last", index == length - 1);
			loop.put("length", length);
			scopeChain.put("loop", loop);
			scopeChain.put(variableName, matches.get(index));
			body.render(self, writer, context);
			// The last kept item gets no join after it, so three items yield two joins.
			if (joinBody != null && index < length - 1) {
				joinBody.render(self, writer, context);
			}
		}
		// Popped before the else body, so that body sees the outer scope without loop or the loop
		// variable.
		scopeChain.popScope();

		if (length == 0 && elseBody != null) {
			elseBody.render(self, writer, context);
		}
	}

	@Override
	public void accept(NodeVisitor visitor) {
		visitor.visit(this);
	}

	public Expression<?> getIterable() {
		return iterable;
	}

	public String getVariableName() {
		return variableName;
	}

	public Expression<?> getConditionExpression() {
		return condition;
	}

	public BodyNode getBody() {
		return body;
	}

	public BodyNode getJoinBody() {
		return joinBody;
	}

	public BodyNode getElseBody() {
		return elseBody;
	}
}
