/*
 * Evaluates unary minus on the single child expression, handing the negation to
 * OperatorUtils.unaryMinus.
 */
package com.mitchellbosecke.pebble.node.expression;

import com.mitchellbosecke.pebble.error.PebbleException;
import com.mitchellbosecke.pebble.template.EvaluationContext;
import com.mitchellbosecke.pebble.template.PebbleTemplateImpl;
import com.mitchellbosecke.pebble.utils.OperatorException;
import com.mitchellbosecke.pebble.utils.OperatorUtils;

public class UnaryMinusExpression extends UnaryExpression {

	@Override
	public Object evaluate(PebbleTemplateImpl self, EvaluationContext context) throws PebbleException {

		try {
			return OperatorUtils.unaryMinus(this.getChildExpression().evaluate(self, context));
		} catch (OperatorException e) {
			// An OperatorException is wrapped in a PebbleException carrying this node's line
			// number and the template name.
			throw new PebbleException(e, e.getMessage(), getLineNumber(), self.getName());
		}
	}
}
