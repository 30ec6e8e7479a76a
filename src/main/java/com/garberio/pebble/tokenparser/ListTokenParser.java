/*
 * Parses the list tag, with an optional add or remove keyword, into a ListNode. The node holds the
 * target expression, the chosen function or null, and one or more value expressions separated by
 * commas.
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
import com.garberio.pebble.node.ListNode;

import java.util.ArrayList;
import java.util.List;

/**

Adds or removes values from a list. 

This tag will add the values to the list variable. As it is a list there are no keys used.

 {% list myList add value1, value2, ..  %}
 
 */
public class ListTokenParser implements TokenParser {

    @Override
    public String getTag() {
        return "list";
    }

    @Override
    public RenderableNode parse(Token token, Parser parser) throws ParserException {
        TokenStream stream = parser.getStream();
        int lineNumber = token.getLineNumber();

        // skip the 'list' token
        stream.next();

        Expression<?> variable = parser.getExpressionParser().parseExpression();
        
        // optional add or remove function
        ListNode.Function function = null;
        Token functionToken = stream.current();
        // The keyword is compared with the enum constant's toString, so its spelling in templates
        // follows ListNode.Function. With no keyword, function stays null and the next token
        // starts the first value.
        if (functionToken.test(Type.NAME, ListNode.Function.Add.toString())) {
        	stream.next();
        	function = ListNode.Function.Add;
        }
        else if (functionToken.test(Type.NAME, ListNode.Function.Remove.toString())) {
        	stream.next();
        	function = ListNode.Function.Remove;
        }

        List<Expression<?>> values = new ArrayList<Expression<?>>();
        // parseExpression always runs once here, so the value list is never empty.
        Expression value = parser.getExpressionParser().parseExpression();
        values.add(value);

        Token currToken = stream.current();
        // After each value, only a comma or the end of the tag is accepted. For "add a, b %}" the
        // parser reads a, sees the comma, loops to read b, sees EXECUTE_END and stops with two
        // values.
        boolean isPunct = currToken.test(Type.PUNCTUATION, ",");
        if (!isPunct && !currToken.test(Type.EXECUTE_END)) {
        	throw new ParserException(null, "Unexpected [" + currToken.getType() + "] token", lineNumber, stream.getFilename());
        }
        while (isPunct) {
        	stream.next();
			value = parser.getExpressionParser().parseExpression();
			values.add(value);
			currToken = stream.current();
			isPunct = currToken.test(Type.PUNCTUATION, ",");
	        if (!isPunct && !currToken.test(Type.EXECUTE_END)) {
	        	throw new ParserException(null, "Unexpected [" + currToken.getType() + "] token", lineNumber, stream.getFilename());
	        }
        }
        
        // The loop leaves EXECUTE_END as the current token, and this call consumes it.
        stream.expect(Type.EXECUTE_END);

        return new ListNode(lineNumber, function, variable, values);
    }

}
