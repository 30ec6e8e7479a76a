/*
 * Walks a Pebble template's node tree before rendering to collect the dotted variable paths it
 * reads from outside. It follows extends and import references, macro calls, and loop and set
 * bindings along the way. The factory holds all walk state: the collected path set, three scope
 * chains kept at equal depth, known macros, macros being entered, and a stack of extending
 * templates. Every NodeVisitor it creates shares that state. setEngine must be called before
 * visiting, because function lookup, expression evaluation and template loading all go through the
 * engine. clear() resets the state between unrelated runs.
 */
package com.garberio.red.templateengine.pebble;

import com.mitchellbosecke.pebble.PebbleEngine;
import com.mitchellbosecke.pebble.error.PebbleException;
import com.mitchellbosecke.pebble.extension.AbstractNodeVisitor;
import com.mitchellbosecke.pebble.extension.Function;
import com.mitchellbosecke.pebble.extension.NodeVisitorFactory;
import com.mitchellbosecke.pebble.node.ArgumentsNode;
import com.mitchellbosecke.pebble.node.BlockNode;
import com.mitchellbosecke.pebble.node.BodyNode;
import com.mitchellbosecke.pebble.node.ExtendsNode;
import com.mitchellbosecke.pebble.node.ForNode;
import com.mitchellbosecke.pebble.node.ImportNode;
import com.mitchellbosecke.pebble.node.MacroNode;
import com.mitchellbosecke.pebble.node.NamedArgumentNode;
import com.mitchellbosecke.pebble.node.Node;
import com.mitchellbosecke.pebble.node.PositionalArgumentNode;
import com.mitchellbosecke.pebble.node.RootNode;
import com.mitchellbosecke.pebble.node.SetNode;
import com.mitchellbosecke.pebble.node.expression.BinaryExpression;
import com.mitchellbosecke.pebble.node.expression.ContextVariableExpression;
import com.mitchellbosecke.pebble.node.expression.Expression;
import com.mitchellbosecke.pebble.node.expression.FilterExpression;
import com.mitchellbosecke.pebble.node.expression.FunctionOrMacroInvocationExpression;
import com.mitchellbosecke.pebble.node.expression.GetAttributeExpression;
import com.mitchellbosecke.pebble.node.expression.LiteralStringExpression;
import com.mitchellbosecke.pebble.template.EvaluationContext;
import com.mitchellbosecke.pebble.template.Macro;
import com.mitchellbosecke.pebble.template.PebbleTemplate;
import com.mitchellbosecke.pebble.template.PebbleTemplateImpl;
import com.mitchellbosecke.pebble.template.ScopeChain;
import com.garberio.pebble.node.FromNode;
import com.garberio.red.templateengine.PathMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// This class looks at all the child templates and finds all the variables that
// may need to be fetched to make rendering the template possible
public class GarberioNodeVisitorFactory implements NodeVisitorFactory {

	private static final Logger logger = LoggerFactory.getLogger(GarberioNodeVisitorFactory.class);
	/**
	 * Names that are appended as extra arguments to argument lists and macro calls, and fetched at
	 * the root of each visited template.
	 */
	private final Iterable<? extends String> m_globalVariableNames;
	/**
	 * Case-insensitive set of external paths found, such as "user.address.city".
	 * getReferencedVariables returns this set itself, so later visits keep adding to it.
	 */
	private Set<String> m_vars;
	/**
	 * Maps each local name to the external path it aliases, or to null when it has none, as with
	 * "loop". In a loop over users, the loop variable maps to "users".
	 */
	private ScopeChain m_scopeChainVariables;
	/**
	 * Maps the same local names to their evaluated values. isVarExternal uses it to tell locals
	 * from outside names.
	 */
	private ScopeChain m_scopeChainValues;
	/**
	 * Context used when evaluating expressions during the walk. Unlike the other two chains, it
	 * also holds the maps given to setExternalVariables.
	 */
	private ScopeChain m_evaluationScopeChain;
	private Map<String, MacroNode> m_macros;
	private Set<MacroNode> m_macrosInProgress;
	private Deque<PebbleTemplateImpl> m_children;
	private PebbleEngine m_engine;

	public GarberioNodeVisitorFactory(final Iterable<? extends String> globalVariableNames) {
		m_globalVariableNames = globalVariableNames;
		clear();
	}

	@Override
	public NodeVisitor createVisitor(final PebbleTemplate template) {
		return new NodeVisitor(template);
	}

	/**
	 * Sets the engine used to evaluate expressions and load referenced templates during visitation.
	 */
	public void setEngine(final PebbleEngine engine) {
		m_engine = engine;
	}

	/**
	 * Some templates have global variables already pushed. Import these so the locals are correctly resolved.
	 */
	public void setExternalVariables(final Map<String, Object> externalVariables) {
		// Only the evaluation chain gets this scope. Names here help evaluate expressions but do
		// not make a name local for isVarExternal. clear() replaces the chain, so call this after
		// clear().
		m_evaluationScopeChain.pushScope(externalVariables);
	}

	/**
	 * Builds new collections rather than emptying the old ones, so a set returned earlier by
	 * getReferencedVariables keeps its contents. The engine and the global names are kept.
	 */
	public void clear() {
		m_vars = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		m_scopeChainVariables = new ScopeChain(new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
		m_scopeChainValues = new ScopeChain(new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
		m_evaluationScopeChain = new ScopeChain(new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
		m_macros = new HashMap<>();
		m_macrosInProgress = new HashSet<>();
		m_children = new ArrayDeque<>();
	}

	public Set<String> getReferencedVariables() {
		return m_vars;
	}

	/**
	 * Every push helper pushes onto all three chains, so a single pop on each keeps their depths
	 * aligned.
	 */
	private void popScope() {
		m_evaluationScopeChain.popScope();
		m_scopeChainValues.popScope();
		m_scopeChainVariables.popScope();
	}

	private void pushScopes(final Map<String, Object> arguments, final Map<String, Object> argumentValues) {
		m_scopeChainVariables.pushScope(arguments);
		m_scopeChainValues.pushScope(argumentValues);
		m_evaluationScopeChain.pushScope(argumentValues);
	}

	private void pushLocalScope() {
		m_scopeChainVariables.pushLocalScope();
		m_scopeChainValues.pushLocalScope();
		m_evaluationScopeChain.pushLocalScope();
	}

	private void pushScope() {
		m_scopeChainVariables.pushScope();
		m_scopeChainValues.pushScope();
		m_evaluationScopeChain.pushScope();
	}

	/**
	 * Only the first dotted component decides. A path is external when that root is an aliased
	 * local, or when the value chain does not bind it. A root bound only in the value chain is
	 * local. A string of only dots, such as "..", splits to no components and counts as local.
	 */
	private boolean isVarExternal(final String var) {
		final String components[] = var.split("\\.");
		if (components.length == 0) {
			return false;
		}
		final String component = components[0];
		return m_scopeChainVariables.containsKey(component) || !m_scopeChainValues.containsKey(component);
	}

	/**
	 * Visitors for different templates read and write the factory's shared state. Results,
	 * bindings and macros therefore carry across the templates reached in one run.
	 */
	private class NodeVisitor extends AbstractNodeVisitor {

		public NodeVisitor(final PebbleTemplate template) {
			super((PebbleTemplateImpl) template);
		}

		@Override
		public void visit(final Node node) {
			logger.debug("Visiting node: {}", node);

			// The FetchNodes inserted by visit(RootNode) evaluate a global name. If the result is
			// a PathMap, forcing it loads its data. A failure is logged and the walk goes on.
			if (node instanceof FetchNode) {
				final Object fetched = evaluateExpression(((FetchNode) node).getExpression());
				if (fetched instanceof PathMap) {
					try {
						((PathMap) fetched).force();
					} catch (final Exception e) {
						logger.warn("Ignored error fetching during visitation", e);
					}
				}
			} else if (node instanceof FromNode) {
				// Treated like a for loop, with an optional condition and an optional else body
				// and join body. All of these are visited inside the loop scope.
				final FromNode fromNode = (FromNode) node;
				// The iterable is visited before the scope is pushed, so its names resolve in the
				// enclosing scope.
				fromNode.getIterable().accept(this);
				final String variableName = fromNode.getVariableName();
				final Expression<?> expression = fromNode.getIterable();

				pushScope();
				putInScopeChains(variableName, expression);
				// Binding "loop" to a null path means loop.index yields no path and is never
				// collected.
				m_scopeChainVariables.put("loop", null);

				final Expression<?> conditionExpression = fromNode.getConditionExpression();
				if (conditionExpression != null)
					conditionExpression.accept(this);

				fromNode.getBody().accept(this);
				final BodyNode elseBody = fromNode.getElseBody();
				if (elseBody != null)
					elseBody.accept(this);
				final BodyNode joinBody = fromNode.getJoinBody();
				if (joinBody != null)
					joinBody.accept(this);
				popScope();
			} else if (node instanceof ContextVariableExpression) {
				// The name is resolved through aliases. Inside a loop over users, the loop
				// variable resolves to "users".
				final String var = nodeVariable(node);
				if (var != null && isVarExternal(var))
					m_vars.add(var);
			} else if (node instanceof GetAttributeExpression) {
				final GetAttributeExpression gae = (GetAttributeExpression) node;
				final String var = nodeVariable(node);
				// The full path is recorded, then the inner node is visited, so every prefix is
				// recorded too. For user.address.city this adds "user.address.city",
				// "user.address" and "user". A non-literal attribute name gives no path, so only
				// the inner node contributes.
				if (var != null && isVarExternal(var))
					m_vars.add(var);
				gae.getNode().accept(this);
			} else if (node instanceof FunctionOrMacroInvocationExpression) {
				final FunctionOrMacroInvocationExpression expression = (FunctionOrMacroInvocationExpression) node;
				// For a registered function, only the argument expressions are visited. Any other
				// name must match a macro already recorded by visit(MacroNode). A call reached
				// before its definition, or with an unknown name, adds nothing.
				final Function function = m_engine.getExtensionRegistry().getFunction(expression.getFunctionName());
				if (function != null) {
					for (final NamedArgumentNode argNode : expression.getArguments().getNamedArgs())
						argNode.getValueExpression().accept(this);
					for (final PositionalArgumentNode argNode : expression.getArguments().getPositionalArgs())
						argNode.getValueExpression().accept(this);
				} else {
					final MacroNode macroNode = m_macros.get(expression.getFunctionName());
					if (macroNode != null) {
						final Macro macro = macroNode.getMacro();
						final ArgumentsNode args = expression.getArguments();
						final List<NamedArgumentNode> namedArgs = args.getNamedArgs();
						if (namedArgs == null)
							throw new RuntimeException("Unable to add named arguments to node: " + node);
						// Positional arguments fill the first macro parameters by name. A global
						// is therefore appended as a named argument only when no argument already
						// covers it, and it is bound to the caller's variable of the same name.
						// This changes the call's argument list in the tree.
						final Set<String> existingNamedArgNames = getNamedArgumentNames(namedArgs, args.getPositionalArgs(), macro.getArgumentNames());

						for (final String variableName : m_globalVariableNames) {
							if (!existingNamedArgNames.contains(variableName))
								namedArgs.add(new NamedArgumentNode(variableName, new ContextVariableExpression(variableName, expression.getLineNumber())));
						}

						// The macro's declared defaults are entered first, then the call's named
						// and positional arguments overwrite them. For a macro m(a=user.name), the
						// call m(a=order) gives a the path "order".
						final Map<String, Object> arguments = new HashMap<>();
						final Map<String, Object> argumentValues = new HashMap<>();
						for (final NamedArgumentNode arg : macroNode.getArgs().getNamedArgs()) {
							final Expression<?> valueExpression = arg.getValueExpression();
							final String argumentName = arg.getName();
							// Parameters without a default, including the globals added by
							// visit(ArgumentsNode), are bound to a null path and a null value.
							if (valueExpression == null) {
								arguments.put(argumentName, null);
								argumentValues.put(argumentName, null);
							} else {
								arguments.put(argumentName, nodeVariable(valueExpression));
								argumentValues.put(argumentName, evaluateExpression(valueExpression));
							}
						}

						for (final NamedArgumentNode namedArgNode : expression.getArguments().getNamedArgs()) {
							final String argumentName = namedArgNode.getName();
							final Expression<?> valueExpression = namedArgNode.getValueExpression();
							arguments.put(argumentName, nodeVariable(valueExpression));
							argumentValues.put(argumentName, evaluateExpression(valueExpression));
							// A computed argument maps to no path, so the variables it uses are
							// collected here.
							if (arguments.get(argumentName) == null)
								valueExpression.accept(this);
						}

						int nameIndex = 0;
						for (final PositionalArgumentNode positionalArgNode : expression.getArguments().getPositionalArgs()) {
							final String argumentName = macro.getArgumentNames().get(nameIndex);
							final Expression<?> valueExpression = positionalArgNode.getValueExpression();
							arguments.put(argumentName, nodeVariable(valueExpression));
							argumentValues.put(argumentName, evaluateExpression(valueExpression));
							if (arguments.get(argumentName) == null)
								valueExpression.accept(this);
							nameIndex++;
						}

						// This pushes two scopes, local then arguments, hence the two popScope
						// calls below. A macro already being visited, as in a recursive call, is
						// not entered again.
						if (m_macrosInProgress.add(macroNode)) {
							pushLocalScope();
							pushScopes(arguments, argumentValues);
							visit(macroNode.getBody());
							popScope();
							popScope();
							// Removal lets a later call of the same macro that is not nested be
							// walked again with its own arguments.
							m_macrosInProgress.remove(macroNode);
						}
					}
				}
			} else if (node instanceof BinaryExpression) {
				((BinaryExpression<?>) node).getLeftExpression().accept(this);
				((BinaryExpression<?>) node).getRightExpression().accept(this);
			} else
				super.visit(node);
		}

		/**
		 * Case-insensitive union of the names given by name and the parameter names covered by
		 * position. For a macro (a, b, c) called as m(x, y, C=z), this returns {a, b, C}.
		 */
		private Set<String> getNamedArgumentNames(final List<NamedArgumentNode> namedArgs, final List<PositionalArgumentNode> positionalArgs, final List<String> argumentNames) {
			final Set<String> existingNamedArgNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
			existingNamedArgNames.addAll(namedArgs.stream().map(NamedArgumentNode::getName).collect(Collectors.toSet()));
			existingNamedArgNames.addAll(argumentNames.subList(0, positionalArgs.size()));
			return existingNamedArgNames;
		}

		/**
		 * Binds the name in the current scope of all three chains. The value bound is the value of
		 * the whole expression, which for a loop is the collection, not an element. A null value
		 * is stored as 0 in the value chain but as null in the evaluation chain.
		 */
		private void putInScopeChains(final String variableName, final Expression<?> expression) {
			final String nodeVariable = nodeVariable(expression);
			m_scopeChainVariables.put(variableName, nodeVariable);
			final Object value = evaluateExpression(expression);
			m_scopeChainValues.put(variableName, value != null ? value : 0);
			m_evaluationScopeChain.put(variableName, value);
			logger.debug("putInScopeChains: {}[{}] = {}", variableName, nodeVariable, value);
		}

		@Override
		public void visit(final ArgumentsNode node) {
			// Every global name is appended with no value expression. In a macro definition this
			// makes each global a parameter without a default.
			final List<NamedArgumentNode> namedArgs = node.getNamedArgs();
			if (namedArgs == null)
				throw new RuntimeException("Unable to add named arguments to node: " + node);

			for (final String variableName : m_globalVariableNames)
				namedArgs.add(new NamedArgumentNode(variableName, null));

			super.visit(node);
		}

		@Override
		public void visit(final BlockNode node) {
			// The block's body is skipped when any template extending this one defines a block
			// with the same name. That template's own block replaces it when rendering.
			for (final PebbleTemplateImpl child : m_children)
				if (child.hasBlock(node.getName()))
					return;

			node.getBody().accept(this);
		}

		@Override
		public void visit(final ExtendsNode node) {
			final Expression<?> parentExpression = node.getParentExpression();
			parentExpression.accept(this);
			// The current template stays on the stack while the parent loads, so visit(BlockNode)
			// can see which blocks it overrides.
			m_children.push(getTemplate());
			loadAndVisitTemplate(parentExpression);
			m_children.pop();
		}

		@Override
		public void visit(final ForNode node) {
			node.getIterable().accept(this);
			pushScope();
			putInScopeChains(node.getIterationVariable(), node.getIterable());
			m_scopeChainVariables.put("loop", null);
			node.getBody().accept(this);
			if (node.getElseBody() != null)
				node.getElseBody().accept(this);
			popScope();
		}

		@Override
		public void visit(final MacroNode node) {
			// The body is not walked here. It is walked at each call, with the call's arguments
			// bound. A later definition with the same name replaces an earlier one.
			node.getArgs().accept(this);
			m_macros.put(node.getName(), node);
		}

		@Override
		public void visit(final ImportNode node) {
			final Expression<?> importExpression = node.getImportExpression();
			importExpression.accept(this);
			loadAndVisitTemplate(importExpression);
		}

		/**
		 * Function calls and filters are visited for their variables instead of being evaluated,
		 * and they yield null. So the loop variable in a loop over users|first has no value. Other
		 * expressions are evaluated against the evaluation chain, and any exception yields null.
		 */
		private <T> T evaluateExpression(final Expression<T> expression) {
			logger.debug("evaluateExpression: {}", expression);
			if ((expression instanceof FunctionOrMacroInvocationExpression) || (expression instanceof FilterExpression)) {
				visit(expression);
				return null;
			} else {
				final List<PebbleTemplateImpl> importedTemplates = new ArrayList<>();
				final EvaluationContext context = new EvaluationContext(getTemplate(), false, null, m_engine.getExtensionRegistry(), m_engine.getTagCache(), m_engine.getExecutorService(), importedTemplates, m_evaluationScopeChain, null);
				try {
					return expression.evaluate(getTemplate(), context);
				} catch (final Exception e) {
					logger.debug("Exception thrown during expression evaluation: {}", e);
					return null;
				}
			}
		}

		/**
		 * The name is resolved relative to the current template and loaded through the engine. A
		 * null name is skipped, and a PebbleException is logged and ignored.
		 */
		private void loadAndVisitTemplate(final Expression<?> templateNameExpression) {
			try {
				final Object templateName = evaluateExpression(templateNameExpression);
				if (templateName != null) {
					final String relativePath = templateName.toString();
					m_engine.getTemplate(getTemplate().resolveRelativePath(relativePath));
				}
			} catch (final PebbleException e) {
				logger.warn("Ignored error visiting references template", e);
			}
		}

		@Override
		public void visit(final RootNode node) {
			// Each FetchNode is inserted at index 0, so all of them come before the body's own
			// nodes, in reverse order of the global names.
			for (final String variableName : m_globalVariableNames)
				node.getBody().getChildren().add(0, new FetchNode(node.getLineNumber(), new ContextVariableExpression(variableName, node.getLineNumber())));
			super.visit(node);
		}

		@Override
		public void visit(final SetNode node) {
			final Expression<?> expression = node.getValue();
			// The value is visited before the name is rebound, so the value's names resolve to
			// their earlier bindings.
			expression.accept(this);
			setInScopeChains(node.getName(), expression);
		}

		private void setInScopeChains(final String variableName, final Expression<?> expression) {
			final String nodeVariable = nodeVariable(expression);
			m_scopeChainVariables.set(variableName, nodeVariable);
			final Object value = evaluateExpression(expression);
			m_scopeChainValues.set(variableName, value);
			m_evaluationScopeChain.set(variableName, value);
			logger.debug("setInScopeChains: {}[{}] = {}", variableName, nodeVariable, value);
		}

		/**
		 * Derives the dotted path an expression reads. A plain name gives its alias or itself. An
		 * attribute with a literal name gives the root's path plus "." plus the attribute. A
		 * filter gives the path of its input. Anything else gives null. With item aliased to
		 * "users", item.name|upper gives "users.name". A null alias carries through, so loop.index
		 * gives null.
		 */
		private String nodeVariable(final Node node) {
			if (node instanceof ContextVariableExpression) {
				final ContextVariableExpression cve = (ContextVariableExpression) node;
				if (m_scopeChainVariables.containsKey(cve.getName()))
					return (String) m_scopeChainVariables.get(cve.getName());
				return cve.getName();
			} else if (node instanceof GetAttributeExpression) {
				final GetAttributeExpression gae = (GetAttributeExpression) node;
				final Expression<?> attrNameExpression = gae.getAttributeNameExpression();
				if (attrNameExpression instanceof LiteralStringExpression) {
					final String attrName = ((LiteralStringExpression) attrNameExpression).getValue();
					final String root = nodeVariable(gae.getNode());
					if (root != null)
						return root + "." + attrName;
				}
			} else if (node instanceof FilterExpression) {
				return nodeVariable(((FilterExpression) node).getLeftExpression());
			}
			return null;
		}
	}
}
