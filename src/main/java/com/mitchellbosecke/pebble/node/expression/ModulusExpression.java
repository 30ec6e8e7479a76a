/*
 * Evaluates the modulus operator. The left operand is evaluated before the right, and
 * OperatorUtils.mod computes the remainder.
 */
package com.mitchellbosecke.pebble.node.expression;

import com.mitchellbosecke.pebble.error.PebbleException;
import com.mitchellbosecke.pebble.template.EvaluationContext;
import com.mitchellbosecke.pebble.template.PebbleTemplateImpl;
import com.mitchellbosecke.pebble.utils.OperatorException;
import com.mitchellbosecke.pebble.utils.OperatorUtils;

public class ModulusExpression extends BinaryExpression<Object> {

	@Override
	public Object evaluate(PebbleTemplateImpl self, EvaluationContext context) throws PebbleException {

		try {
			return OperatorUtils.mod(getLeftExpression().evaluate(self, context), getRightExpression().evaluate(self, context));
		} catch (OperatorException e) {
			// A failure from OperatorUtils.mod is rethrown as a PebbleException with this node's
			// line number and the template name.
			throw new PebbleException(e, e.getMessage(), getLineNumber(), self.getName());
		}
	}
}
