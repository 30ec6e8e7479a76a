/*
 * Parses `declare name = expression` into a DeclareNode by reading the tag, a variable name, an
 * equals sign, one expression and then the closing delimiter. The line of the tag token becomes
 * the node's line for error messages.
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
import com.garberio.pebble.node.DeclareNode;

/**
 * Declares a variable of the innermost scope, so one declared in a for or from body lives only
 * there.
 *
 * <pre>
 * {% declare name = expression %}
 * </pre>
 */
public class DeclareTokenParser implements TokenParser {

	@Override
	public String getTag() {
		return "declare";
	}

	@Override
	public RenderableNode parse(Token token, Parser parser) throws ParserException {
		TokenStream stream = parser.getStream();
		int lineNumber = token.getLineNumber();

		// skip the 'declare' token
		stream.next();

		String name = parser.getExpressionParser().parseNewVariableName();
		// The '=' is required, and its absence raises ParserException at parse time, before any
		// render.
		stream.expect(Type.PUNCTUATION, "=");
		Expression<?> value = parser.getExpressionParser().parseExpression();

		// Extra tokens after the expression fail here instead of being ignored.
		stream.expect(Type.EXECUTE_END);

		return new DeclareNode(lineNumber, name, value);
	}

}
