/*
 * Evaluates the addition operator. The left operand is evaluated before the right, and
 * OperatorUtils.add combines the two results.
 */
package com.mitchellbosecke.pebble.node.expression;

import com.mitchellbosecke.pebble.error.PebbleException;
import com.mitchellbosecke.pebble.template.EvaluationContext;
import com.mitchellbosecke.pebble.template.PebbleTemplateImpl;
import com.mitchellbosecke.pebble.utils.OperatorException;
import com.mitchellbosecke.pebble.utils.OperatorUtils;

public class AddExpression extends BinaryExpression<Object> {

	@Override
	public Object evaluate(PebbleTemplateImpl self, EvaluationContext context) throws PebbleException {

		try {
			return OperatorUtils.add(getLeftExpression().evaluate(self, context), getRightExpression().evaluate(self, context));
		} catch (OperatorException e) {
			// Turns the checked operator failure into a PebbleException that carries the original
			// cause, this node's line number and the template name.
			throw new PebbleException(e, e.getMessage(), getLineNumber(), self.getName());
		}
	}
}
