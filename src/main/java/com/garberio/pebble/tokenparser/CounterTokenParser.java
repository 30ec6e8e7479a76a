/*
 * Parses the counter tag, with an optional "local" word, into a CounterNode that holds the tag's
 * line number and that flag; what the counter does at render time is up to CounterNode.
 */
package com.garberio.pebble.tokenparser;

import com.mitchellbosecke.pebble.error.ParserException;
import com.mitchellbosecke.pebble.lexer.Token;
import com.mitchellbosecke.pebble.lexer.Token.Type;
import com.mitchellbosecke.pebble.lexer.TokenStream;
import com.mitchellbosecke.pebble.node.RenderableNode;
import com.mitchellbosecke.pebble.parser.Parser;
import com.mitchellbosecke.pebble.tokenParser.TokenParser;
import com.garberio.pebble.node.CounterNode;

/**
 *
 * {% counter [local] %}
 *
 */
public class CounterTokenParser implements TokenParser {

    @Override
    public String getTag() {
        return "counter";
    }

    @Override
    public RenderableNode parse(Token token, Parser parser) throws ParserException {
        TokenStream stream = parser.getStream();
        int lineNumber = token.getLineNumber();

        // skip the 'counter' token
        stream.next();

        boolean local = false;
        // Only a NAME token equal to "local" is consumed, so local is always true inside this
        // branch; any other word stays in the stream and makes the EXECUTE_END expectation fail.
        if (stream.current().test(Type.NAME, "local")) {
            String scope = stream.current().getValue();
            stream.next();
            local = "local".equals(scope);
        }

        stream.expect(Type.EXECUTE_END);

        return new CounterNode(lineNumber, local);
    }

}
