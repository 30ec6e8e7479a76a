package com.garberio.pebble.tokenparser;

import com.mitchellbosecke.pebble.error.ParserException;
import com.mitchellbosecke.pebble.lexer.Token;
import com.mitchellbosecke.pebble.lexer.Token.Type;
import com.mitchellbosecke.pebble.lexer.TokenStream;
import com.mitchellbosecke.pebble.node.BodyNode;
import com.mitchellbosecke.pebble.node.RenderableNode;
import com.mitchellbosecke.pebble.node.expression.Expression;
import com.mitchellbosecke.pebble.parser.Parser;
import com.mitchellbosecke.pebble.parser.StoppingCondition;
import com.mitchellbosecke.pebble.tokenParser.TokenParser;
import com.garberio.pebble.node.FromNode;

/**
 * <pre>
 * {% from list as item where count > itemCount %}
 *    {{ item }}
 * {% join %}
 *    </br>
 * {% else %}
 *    No matching items ?!
 * {% endfrom %}
 * </pre>
 */
public class FromTokenParser implements TokenParser {
	
	
	/**
	 * The main body stops at join, else or endfrom. Whichever one it stops at decides what
	 * follows.
	 */
	private StoppingCondition decideForFork = (token) -> token.test(Type.NAME, "join", "else", "endfrom");

	/**
	 * After join, else or endfrom ends the section. After else, only endfrom does. So a from tag
	 * may have a join part, an else part or both, in that order.
	 */
	private StoppingCondition decideForElse = (token) -> token.test(Type.NAME, "else", "endfrom");

	private StoppingCondition decideForEnd = (token) -> token.test(Type.NAME, "endfrom");

    @Override
    public String getTag() {
        return "from";
    }

    @Override
    public RenderableNode parse(Token token, Parser parser) throws ParserException {
        TokenStream stream = parser.getStream();
        int lineNumber = token.getLineNumber();

        // skip the 'from' token
        stream.next();

        // variables
        Expression<?> iterable = parser.getExpressionParser().parseExpression();
        stream.expect(Type.NAME, "as");
        String iterationVariable = parser.getExpressionParser().parseNewVariableName();

       // where clause
        Expression<?> condition = null;
		if (stream.current().test(Type.NAME, "where")) {
			stream.next();
			condition = parser.getExpressionParser().parseExpression();
		} 

        stream.expect(Type.EXECUTE_END);

        // body
        BodyNode body = parser.subparse(decideForFork);
        BodyNode elseBody = null;
        BodyNode joinBody = null;

        // possible join, then possible else
        if (stream.current().test(Type.NAME, "join")) {
            stream.next();
            stream.expect(Type.EXECUTE_END);
            joinBody = parser.subparse(decideForElse);
        }
        if (stream.current().test(Type.NAME, "else")) {
            stream.next();
            stream.expect(Type.EXECUTE_END);
            elseBody = parser.subparse(decideForEnd);
        }

        // subparse also returns at end of input, so a missing endfrom must be caught here before
        // the closing tag is skipped.
        if (stream.isEOF()) {
        	throw new ParserException(null, String.format("Unexpected end of template. Pebble was looking for \"endfrom\""), lineNumber, stream.getFilename());
        }
        
        // skip the 'endfrom' token
        stream.next();
        stream.expect(Type.EXECUTE_END);

        return new FromNode(lineNumber, iterationVariable, iterable, condition, body, joinBody, elseBody);
    }

}
