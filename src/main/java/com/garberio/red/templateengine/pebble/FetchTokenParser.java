/*
 * Parses `fetch expression` into a FetchNode that carries the expression and the tag's line.
 * Parsing only reads tokens, and any loading of data waits until that node renders.
 */
package com.garberio.red.templateengine.pebble;

import com.mitchellbosecke.pebble.error.ParserException;
import com.mitchellbosecke.pebble.lexer.Token;
import com.mitchellbosecke.pebble.lexer.TokenStream;
import com.mitchellbosecke.pebble.node.RenderableNode;
import com.mitchellbosecke.pebble.node.expression.Expression;
import com.mitchellbosecke.pebble.parser.Parser;
import com.mitchellbosecke.pebble.tokenParser.TokenParser;

/**
 * Fetches the data of a variable from the store before it is used.
 *
 * <pre>
 * {% fetch expression %}
 * </pre>
 */
public class FetchTokenParser implements TokenParser {

    @Override
    public String getTag() {
        return "fetch";
    }

    @Override
    public RenderableNode parse(Token token, Parser parser) throws ParserException {
        TokenStream stream = parser.getStream();
        int lineNumber = token.getLineNumber();

        // skip the 'fetch' token
        stream.next();

        // The expression, such as t.owner, is kept unevaluated, and the closing delimiter must
        // follow it directly.
        Expression<?> expression = parser.getExpressionParser().parseExpression();

        stream.expect(Token.Type.EXECUTE_END);

        return new FetchNode(lineNumber, expression);
    }
}
