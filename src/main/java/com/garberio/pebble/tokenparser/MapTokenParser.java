/*
 * Parses map tags in two forms into a MapNode that carries the target expression and the chosen
 * function. The put form needs key = value and stores both expressions. The remove form takes only
 * a key and passes null for the value. Any other word after the target is a parse error.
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
import com.garberio.pebble.node.MapNode;

/**

Adds and removes values from a map. 

This tag will put a value into the map variable under the given key.

 {% map myMap put key_name = expression %}

or

 {% map myMap remove key_name %}
 
 */
public class MapTokenParser implements TokenParser {

    @Override
    public String getTag() {
        return "map";
    }

    @Override
    public RenderableNode parse(Token token, Parser parser) throws ParserException {
        TokenStream stream = parser.getStream();
        int lineNumber = token.getLineNumber();

        // skip the 'map' token
        stream.next();

        Expression<?> variable = parser.getExpressionParser().parseExpression();
        
        // put or remove function
        Token functionToken = stream.current();
        // Keywords are matched against the toString of MapNode.Function constants, so their
        // template spelling follows that enum.
        if (functionToken.test(Type.NAME, MapNode.Function.Put.toString())) {
        	stream.next();
        	
        	Expression key = parser.getExpressionParser().parseExpression();
            // The '=' must be a PUNCTUATION token; e.g. "put name = user.name" gives the key
            // expression name and the value expression user.name, both left unevaluated.
            stream.expect(Type.PUNCTUATION, "=");
            Expression value = parser.getExpressionParser().parseExpression();
            
            stream.expect(Type.EXECUTE_END);

            return new MapNode(lineNumber, MapNode.Function.Put, variable, key, value);

        }
        else if (functionToken.test(Type.NAME, MapNode.Function.Remove.toString())) {
        	stream.next();
        	Expression key = parser.getExpressionParser().parseExpression();
            stream.expect(Type.EXECUTE_END);

            return new MapNode(lineNumber, MapNode.Function.Remove, variable, key, null);
        }
		
        // Reached when the word after the target is neither keyword; the message gives the token's
        // type, not its text.
        throw new ParserException(null, "Unexpected [" + functionToken.getType() + "] token", lineNumber, stream.getFilename());
    }

}
