/*
 * Parses a placebottom block into a PlaceBottomNode. The node holds the unevaluated priority
 * expression and the body that is parsed up to the endplacebottom tag.
 */
package com.garberio.pebble.tokenparser;

import com.mitchellbosecke.pebble.error.ParserException;
import com.mitchellbosecke.pebble.lexer.Token;
import com.mitchellbosecke.pebble.lexer.Token.Type;
import com.mitchellbosecke.pebble.lexer.TokenStream;
import com.mitchellbosecke.pebble.node.BodyNode;
import com.mitchellbosecke.pebble.node.RenderableNode;
import com.mitchellbosecke.pebble.node.expression.Expression;
import com.mitchellbosecke.pebble.parser.Parser;
import com.mitchellbosecke.pebble.tokenParser.TokenParser;
import com.garberio.pebble.node.PlaceBottomNode;

/**
 *
 * <pre>
 * {% placebottom <priority> %}
 * .... content
 * {% endplacebottom %}
 * </pre>
 */
public class PlaceBottomTokenParser implements TokenParser {

	@Override
	public String getTag() {
		return "placebottom";
	}

	@Override
	public RenderableNode parse(Token token, Parser parser) throws ParserException {
		TokenStream stream = parser.getStream();
		int lineNumber = token.getLineNumber();

		// skip the 'placebottom' token
		stream.next();

		// priority expression or variable value
		Expression priority = parser.getExpressionParser().parseExpression();
		// A priority is required, because parseExpression always runs before the tag is allowed to
		// close.
		stream.expect(Type.EXECUTE_END);

		// body to be placed at the bottom in order of priority
		BodyNode blockBody = parser.subparse(candidate -> candidate.test(Type.NAME, "endplacebottom"));
		
		// subparse stops with the endplacebottom name as the current token, so this skips it
		// before the closing delimiter is expected.
		stream.next();
		stream.expect(Type.EXECUTE_END);
		
		return new PlaceBottomNode(lineNumber, priority, blockBody);
	}

}
