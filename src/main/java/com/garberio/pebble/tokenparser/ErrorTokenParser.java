/*
 * Parses `error expression` into an ErrorNode that holds the unevaluated expression and the tag's
 * line. Evaluation waits until the node renders, so the message can use template variables, as in
 * "bad " + n.
 */
package com.garberio.pebble.tokenparser;

import com.mitchellbosecke.pebble.error.ParserException;
import com.mitchellbosecke.pebble.lexer.Token;
import com.mitchellbosecke.pebble.lexer.Token.Type;
import com.mitchellbosecke.pebble.lexer.TokenStream;
import com.mitchellbosecke.pebble.node.RenderableNode;
import com.mitchellbosecke.pebble.node.expression.Expression;
import com.mitchellbosecke.pebble.parser.Parser;
import com.mitchellbosecke.pebble.tokenParser.TokenParser;
import com.garberio.pebble.node.ErrorNode;

/**
 * Aborts rendering with the evaluated expression as the error message.
 *
 * <pre>
 * {% error expression %}
 * </pre>
 */
public class ErrorTokenParser implements TokenParser {

	@Override
	public String getTag() {
		return "error";
	}

	@Override
	public RenderableNode parse(Token token, Parser parser) throws ParserException {
		TokenStream stream = parser.getStream();
		int lineNumber = token.getLineNumber();

		// skip the 'error' token
		stream.next();

		// Only one expression is read, and whatever follows it must be the closing delimiter or
		// parsing fails.
		Expression<?> expression = parser.getExpressionParser().parseExpression();

		stream.expect(Type.EXECUTE_END);

		return new ErrorNode(lineNumber, expression);
	}

}
