/*
 * Registers this project's filters, functions, tests, token parsers and one global variable with
 * the Pebble engine. Each getter builds a new map or list on every call, pairing a template-facing
 * name with a new handler instance. Template code uses these names, for example the filter "lines"
 * or the test "number", so renaming a key changes template syntax.
 */
package com.garberio.pebble;

import com.mitchellbosecke.pebble.extension.AbstractExtension;
import com.mitchellbosecke.pebble.extension.Filter;
import com.mitchellbosecke.pebble.extension.Function;
import com.mitchellbosecke.pebble.extension.Test;
import com.mitchellbosecke.pebble.tokenParser.TokenParser;
import com.garberio.pebble.filter.LinesFilter;
import com.garberio.pebble.function.BoolFunction;
import com.garberio.pebble.function.CodepointFunction;
import com.garberio.pebble.function.CombineListsFunction;
import com.garberio.pebble.function.DoubleFunction;
import com.garberio.pebble.function.IntegerFunction;
import com.garberio.pebble.function.StrEndsWithIgnoreCaseFunction;
import com.garberio.pebble.function.StrEqualsFunction;
import com.garberio.pebble.function.StrReplaceEndFunction;
import com.garberio.pebble.function.StrReplaceStartFunction;
import com.garberio.pebble.function.StrStartsWithIgnoreCaseFunction;
import com.garberio.pebble.test.BoolTest;
import com.garberio.pebble.test.InstanceofTest;
import com.garberio.pebble.test.NumberTest;
import com.garberio.pebble.test.StringTest;
import com.garberio.pebble.tokenparser.CounterTokenParser;
import com.garberio.pebble.tokenparser.DeclareTokenParser;
import com.garberio.pebble.tokenparser.ErrorTokenParser;
import com.garberio.pebble.tokenparser.FromTokenParser;
import com.garberio.pebble.tokenparser.GetTokenParser;
import com.garberio.pebble.tokenparser.IndentTokenParser;
import com.garberio.pebble.tokenparser.LineBreakTokenParser;
import com.garberio.pebble.tokenparser.ListTokenParser;
import com.garberio.pebble.tokenparser.MapTokenParser;
import com.garberio.pebble.tokenparser.PlaceBottomTokenParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CoreWSExtension extends AbstractExtension {

    @Override
    public Map<String, Filter> getFilters() {
        // Registers a single filter, used in templates as "lines".
        Map<String, Filter> filters = new HashMap<String, Filter>();
        filters.put("lines", new LinesFilter());
        return filters;
    }

    @Override
    public Map<String, Function> getFunctions() {
        // Function names are the keys templates call. Two of them differ from their class names:
        // "strIsEquals" uses StrEqualsFunction and "int" uses IntegerFunction.
        Map<String, Function> functions = new HashMap<String, Function>();
        functions.put("bool", new BoolFunction());
        functions.put("codepoint", new CodepointFunction());
        // This key comes from the class's NAME constant instead of a literal, so changing that
        // constant renames the template function.
        functions.put(CombineListsFunction.NAME, new CombineListsFunction());
        functions.put("double", new DoubleFunction());
        functions.put("int", new IntegerFunction());
        functions.put("endsWithIgnoreCase", new StrEndsWithIgnoreCaseFunction());
        functions.put("strIsEquals", new StrEqualsFunction());
        functions.put("replaceEnd", new StrReplaceEndFunction());
        functions.put("replaceStart", new StrReplaceStartFunction());
        functions.put("startsWithIgnoreCase", new StrStartsWithIgnoreCaseFunction());
        return functions;
    }

    @Override
    public List<TokenParser> getTokenParsers() {
        // The parsers are added to a list in this order, with GetTokenParser last.
        List<TokenParser> tokenParsers = new ArrayList<TokenParser>();
        tokenParsers.add(new CounterTokenParser());
        tokenParsers.add(new DeclareTokenParser());
        tokenParsers.add(new ErrorTokenParser());
        tokenParsers.add(new FromTokenParser());
        tokenParsers.add(new IndentTokenParser());
        tokenParsers.add(new LineBreakTokenParser());
        tokenParsers.add(new ListTokenParser());
        tokenParsers.add(new MapTokenParser());
        tokenParsers.add(new PlaceBottomTokenParser());
        tokenParsers.add(new GetTokenParser());
        return tokenParsers;
    }

    @Override
    public Map<String, Test> getTests() {
        // Test names such as "boolean" and "instanceof" are the words that follow "is" in template
        // expressions.
        Map<String, Test> tests = new HashMap<String, Test>();
        tests.put("boolean", new BoolTest());
        tests.put("instanceof", new InstanceofTest());
        tests.put("number", new NumberTest());
        tests.put("string", new StringTest());
        return tests;
    }

    @Override
    public Map<String, Object> getGlobalVariables() {
        Map<String, Object> variables = new HashMap<String, Object>();
        // Exposes a StringUtils instance to every template under the global name "StringUtils".
        variables.put("StringUtils", new StringUtils());
        return variables;
    }
}
