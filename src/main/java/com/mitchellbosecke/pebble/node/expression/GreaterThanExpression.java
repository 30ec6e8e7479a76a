/*
 * Evaluates the greater-than comparison. Both operands are evaluated left to right, and
 * OperatorUtils.gt returns the Boolean result.
 */
package com.mitchellbosecke.pebble.node.expression;

import com.mitchellbosecke.pebble.error.PebbleException;
import com.mitchellbosecke.pebble.template.EvaluationContext;
import com.mitchellbosecke.pebble.template.PebbleTemplateImpl;
import com.mitchellbosecke.pebble.utils.OperatorException;
import com.mitchellbosecke.pebble.utils.OperatorUtils;

public class GreaterThanExpression extends BinaryExpression<Boolean> {

	@Override
	public Boolean evaluate(PebbleTemplateImpl self, EvaluationContext context) throws PebbleException {

		try {
			return OperatorUtils.gt(getLeftExpression().evaluate(self, context), getRightExpression().evaluate(self, context));
		} catch (OperatorException e) {
			// An OperatorException from OperatorUtils.gt is rethrown as a PebbleException carrying
			// this node's line number and the template name.
			throw new PebbleException(e, e.getMessage(), getLineNumber(), self.getName());
		}

	}
}
