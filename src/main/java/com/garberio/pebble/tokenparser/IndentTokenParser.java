/*
 * Parses the indent tag into an IndentNode that carries either a literal level or an expression. A
 * NUMBER token becomes the fixed level, and a NAME token starts an expression that is kept
 * unevaluated. With neither, the level stays 1 and the expression stays null.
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
import com.garberio.pebble.node.IndentNode;

/**

{% indent [level|expression] %}

 */
public class IndentTokenParser implements TokenParser {

    @Override
    public String getTag() {
        return "indent";
    }

    @Override
    public RenderableNode parse(Token token, Parser parser) throws ParserException {
        TokenStream stream = parser.getStream();
        int lineNumber = token.getLineNumber();

        // skip the 'indent' token
        stream.next();

        // The node gets both values; variableLevel is null whenever a literal or nothing was
        // given.
        int level = 1;
        Expression<?> variableLevel = null;
        if (stream.current().test(Type.NUMBER)) {
        	String levelStr = stream.current().getValue();
        	stream.next();
        	try { 
        		// A token such as "2.5", or one beyond int range, throws NumberFormatException and
        		// is reported as a ParserException; negative values are refused, and 0 passes.
        		int parsedLevel = Integer.parseInt(levelStr);
	            if (parsedLevel < 0) {
	            	throw new ParserException(null, "Indentation level must be a positive value", lineNumber, stream.getFilename());
	            }
	            level = parsedLevel;
        	}
        	catch (NumberFormatException nfe) {
        		throw new ParserException(nfe, "Could not parse indentation level", lineNumber, stream.getFilename());
        	}
        }
        else if (stream.current().test(Type.NAME)) {
        	// Only text that starts with a NAME becomes an expression, e.g. depth + 1; a leading
        	// string or parenthesis falls through to the EXECUTE_END check and fails there.
        	variableLevel = parser.getExpressionParser().parseExpression();
        }

        stream.expect(Type.EXECUTE_END);

        return new IndentNode(lineNumber, level, variableLevel);
    }

}
