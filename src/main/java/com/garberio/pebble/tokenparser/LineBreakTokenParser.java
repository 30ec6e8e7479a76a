package com.garberio.pebble.tokenparser;

import com.mitchellbosecke.pebble.error.ParserException;
import com.mitchellbosecke.pebble.lexer.Token;
import com.mitchellbosecke.pebble.lexer.Token.Type;
import com.mitchellbosecke.pebble.lexer.TokenStream;
import com.mitchellbosecke.pebble.node.RenderableNode;
import com.mitchellbosecke.pebble.parser.Parser;
import com.mitchellbosecke.pebble.tokenParser.TokenParser;
import com.garberio.pebble.node.LineBreakNode;

/**
 * The line break tag will use one of three line breaks. Either LF (\n), CRLF (\r\n), or some
 * other string. If no line break type is given no line break string is set.
 * 
 * <pre>
 * {% br %} or {% br lf %} or {% br crlf %} or {% br other "other characters" %}
 * </pre>
 * 
 */
public class LineBreakTokenParser implements TokenParser {

	@Override
	public String getTag() {
		return "br";
	}

	@Override
	public RenderableNode parse(Token token, Parser parser) throws ParserException {
		TokenStream stream = parser.getStream();
		int lineNumber = token.getLineNumber();

		// skip the 'br' token
		stream.next();

		// When no break type is given, this stays null.
		String lineBreakChar = null;

		if (stream.current().test(Type.NAME, "lf", "crlf", "other")) {
			String breakType = stream.current().getValue();
			stream.next();
			if ("lf".equals(breakType)) {
				lineBreakChar = "\n";
			} else if ("crlf".equals(breakType)) {
				lineBreakChar = "\r\n";
			} else if ("other".equals(breakType)) {
				// "other" must be followed by a string literal. Its text becomes the break string
				// as it stands.
				Token otherToken = stream.expect(Type.STRING);
				lineBreakChar = otherToken.getValue();
			}
		}

		stream.expect(Type.EXECUTE_END);

		return new LineBreakNode(lineNumber, lineBreakChar);
	}

}
