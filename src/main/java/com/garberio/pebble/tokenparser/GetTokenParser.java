package com.garberio.pebble.tokenparser;

import com.mitchellbosecke.pebble.error.ParserException;
import com.mitchellbosecke.pebble.lexer.Token;
import com.mitchellbosecke.pebble.lexer.Token.Type;
import com.mitchellbosecke.pebble.lexer.TokenStream;
import com.mitchellbosecke.pebble.node.RenderableNode;
import com.mitchellbosecke.pebble.node.expression.Expression;
import com.mitchellbosecke.pebble.parser.Parser;
import com.mitchellbosecke.pebble.tokenParser.TokenParser;
import com.garberio.pebble.node.GetNode;

/**
 * The get tag will get an objects from a list, according to the give key and search paramater.
 * 
 * <pre>
 * {% get localvar from collection as iterval where iterval.additional_pk = current_table.pk and iterval.column_name = current_column.name %}
 * 
 * This will result in "localvar" being an object from the "collection" collection
 * </pre>
 * 
 */
public class GetTokenParser implements TokenParser {

	@Override
	public String getTag() {
		return "get";
	}

	@Override
	public RenderableNode parse(Token token, Parser parser) throws ParserException {
		// Every clause is required, in this order: get, variable, from, collection, as, item,
		// where, condition.
		TokenStream stream = parser.getStream();
		int lineNumber = token.getLineNumber();

		// skip the 'get' token
		stream.next();
		String storeVar = parser.getExpressionParser().parseNewVariableName();

		stream.expect(Type.NAME, "from");

		// variables

		Expression<?> collectionVar = parser.getExpressionParser().parseExpression();
		stream.expect(Type.NAME, "as");
		String iterVar = parser.getExpressionParser().parseNewVariableName();

		stream.expect(Type.NAME, "where");
		Expression<?> condition = parser.getExpressionParser().parseExpression();

		stream.expect(Type.EXECUTE_END);

		// The constructor order differs from the parse order: the iteration variable comes before
		// the store variable. Keep them matched when editing.
		return new GetNode(lineNumber, iterVar, collectionVar, storeVar, condition);
	}

}
