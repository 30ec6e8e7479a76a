/*
 * Evaluates unary plus on the child expression, passing the result to OperatorUtils.unaryPlus.
 */
package com.mitchellbosecke.pebble.node.expression;

import com.mitchellbosecke.pebble.error.PebbleException;
import com.mitchellbosecke.pebble.template.EvaluationContext;
import com.mitchellbosecke.pebble.template.PebbleTemplateImpl;
import com.mitchellbosecke.pebble.utils.OperatorException;
import com.mitchellbosecke.pebble.utils.OperatorUtils;

public class UnaryPlusExpression extends UnaryExpression {

	@Override
	public Object evaluate(PebbleTemplateImpl self, EvaluationContext context) throws PebbleException {

		try {
			return OperatorUtils.unaryPlus(this.getChildExpression().evaluate(self, context));
		} catch (OperatorException e) {
			// An OperatorException is wrapped in a PebbleException with this node's line number
			// and the template name.
			throw new PebbleException(e, e.getMessage(), getLineNumber(), self.getName());
		}
	}

}
