/*
 * Implements Pebble's arithmetic, equality and ordering operators on untyped operands. Every
 * public method first forces LazyValue operands, then handles strings and lists itself where the
 * operator has a meaning for them. Everything else goes to calculate, which picks a numeric path
 * from the wider operand and applies the matching lambda of an Operation constant. Comparisons go
 * through comparable, which turns both operands into doubles. Unary plus and minus reuse
 * multiplication, so they share its type rules and its error message.
 */
package com.mitchellbosecke.pebble.utils;

import com.mitchellbosecke.pebble.extension.LazyValue;
import com.mitchellbosecke.pebble.extension.escaper.SafeString;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Collection;
import java.util.List;
import java.util.function.BinaryOperator;
import java.util.function.DoubleBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * The operators behind Pebble's expressions. A LazyValue operand is forced before use, and an
 * operand of the wrong type raises OperatorException naming the operation. Numbers widen in the
 * order BigDecimal, Double, Float, Long; smaller integers are computed as long.
 */
public class OperatorUtils {

	/**
	 * Each constant carries the same operation for long, double and BigDecimal arithmetic, and
	 * calculate chooses which one runs.
	 */
	private enum Operation {
		ADDITION((a, b) -> a + b, (a, b) -> a + b, BigDecimal::add),
		SUBTRACTION((a, b) -> a - b, (a, b) -> a - b, BigDecimal::subtract),
		/**
		 * Products, quotients and remainders round to DECIMAL128, 34 significant digits, so a
		 * quotient such as 1/3 still gets a finite result; sums and differences stay exact.
		 */
		MULTIPLICATION((a, b) -> a * b, (a, b) -> a * b, (a, b) -> a.multiply(b, MathContext.DECIMAL128)),
		/**
		 * Long division truncates, so 7 / 2 gives 3, while 7 / 2.0 takes the double path and gives
		 * 3.5.
		 */
		DIVISION((a, b) -> a / b, (a, b) -> a / b, (a, b) -> a.divide(b, MathContext.DECIMAL128)),
		MODULUS((a, b) -> a % b, (a, b) -> a % b, (a, b) -> a.remainder(b, MathContext.DECIMAL128));

		private final LongBinaryOperator longOperator;
		private final DoubleBinaryOperator doubleOperator;
		private final BinaryOperator<BigDecimal> bigDecimalOperator;

		private Operation(LongBinaryOperator longOperator, DoubleBinaryOperator doubleOperator, BinaryOperator<BigDecimal> bigDecimalOperator) {
			this.longOperator = longOperator;
			this.doubleOperator = doubleOperator;
			this.bigDecimalOperator = bigDecimalOperator;
		}
	}

	public static Object add(Object op1, Object op2) throws OperatorException {
		op1 = force(op1);
		op2 = force(op2);
		// Strings win over numbers, so 'a' + 1 gives "a1", and a null beside a string becomes the
		// text null.
		if (op1 instanceof String || op2 instanceof String || op1 instanceof SafeString || op2 instanceof SafeString) {
			return String.valueOf(op1) + String.valueOf(op2);
		}
		// The left list itself is changed and returned; a collection on the right is appended
		// element by element, and anything else is added as one element.
		if (op1 instanceof List) {
			@SuppressWarnings("unchecked")
			List<Object> list = (List<Object>) op1;
			if (op2 instanceof Collection) {
				list.addAll((Collection<?>) op2);
			} else {
				list.add(op2);
			}
			return list;
		}
		return calculate(op1, op2, Operation.ADDITION);
	}

	public static Object subtract(Object op1, Object op2) throws OperatorException {
		op1 = force(op1);
		op2 = force(op2);
		if (op1 instanceof List) {
			List<?> list = (List<?>) op1;
			if (op2 instanceof Collection) {
				list.removeAll((Collection<?>) op2);
			} else {
				// op2 is typed Object, so this is remove(Object): an Integer 1 removes the first
				// element equal to 1, not the element at index 1.
				list.remove(op2);
			}
			return list;
		}
		return calculate(op1, op2, Operation.SUBTRACTION);
	}

	public static Object multiply(Object op1, Object op2) throws OperatorException {
		return calculate(force(op1), force(op2), Operation.MULTIPLICATION);
	}

	public static Object divide(Object op1, Object op2) throws OperatorException {
		return calculate(force(op1), force(op2), Operation.DIVISION);
	}

	public static Object mod(Object op1, Object op2) throws OperatorException {
		return calculate(force(op1), force(op2), Operation.MODULUS);
	}

	public static boolean equals(Object op1, Object op2) throws OperatorException {
		op1 = force(op1);
		op2 = force(op2);
		// Numbers compare by their double value, so Integer 1 equals Long 1 and Double 1.0.
		if (op1 instanceof Number && op2 instanceof Number) {
			return ((Number) op1).doubleValue() == ((Number) op2).doubleValue();
		}
		// An enum equals a string that holds its constant name, in either operand order.
		if (op1 instanceof Enum && op2 instanceof String) {
			return ((Enum<?>) op1).name().equals(op2);
		}
		if (op2 instanceof Enum && op1 instanceof String) {
			return ((Enum<?>) op2).name().equals(op1);
		}
		return op1 == null ? op2 == null : op1.equals(op2);
	}

	public static boolean gt(Object op1, Object op2) throws OperatorException {
		double[] values = comparable(op1, op2, "greater than");
		// A null operand makes every ordering false, so neither x > 1 nor x <= 1 holds when x is
		// null.
		return values != null && values[0] > values[1];
	}

	public static boolean gte(Object op1, Object op2) throws OperatorException {
		double[] values = comparable(op1, op2, "greater than or equal");
		return values != null && values[0] >= values[1];
	}

	public static boolean lt(Object op1, Object op2) throws OperatorException {
		double[] values = comparable(op1, op2, "less than");
		return values != null && values[0] < values[1];
	}

	public static boolean lte(Object op1, Object op2) throws OperatorException {
		double[] values = comparable(op1, op2, "less than or equal");
		return values != null && values[0] <= values[1];
	}

	public static Object unaryPlus(Object op1) throws OperatorException {
		// Multiplying by Integer 1 keeps the value but normalizes its type, so an Integer comes
		// back as a Long and a non-number raises the multiplication error.
		return multiply(1, op1);
	}

	public static Object unaryMinus(Object op1) throws OperatorException {
		return multiply(-1, op1);
	}

	private static Object force(Object op) {
		return op instanceof LazyValue ? ((LazyValue) op).force() : op;
	}

	/**
	 * Both operands as doubles, or null when either is null.
	 */
	private static double[] comparable(Object op1, Object op2, String comparison) throws OperatorException {
		op1 = force(op1);
		op2 = force(op2);
		if (op1 == null || op2 == null) {
			return null;
		}
		if (!(op1 instanceof Number) || !(op2 instanceof Number)) {
			throw new OperatorException("Invalid operands for comparison [" + comparison + "]: " + op1 + ", " + op2);
		}
		return new double[] { ((Number) op1).doubleValue(), ((Number) op2).doubleValue() };
	}

	/**
	 * BigDecimal is checked before Double and Float, so 2.5 times a BigDecimal stays a BigDecimal,
	 * while two Integers or Shorts fall through to long arithmetic and return a Long.
	 */
	private static Object calculate(Object op1, Object op2, Operation operation) throws OperatorException {
		if (!(op1 instanceof Number) || !(op2 instanceof Number)) {
			throw new OperatorException("Invalid operands for mathematical operation [" + operation.name().toLowerCase() + "]: " + op1 + ", " + op2);
		}
		Number num1 = (Number) op1;
		Number num2 = (Number) op2;
		if (num1 instanceof BigDecimal || num2 instanceof BigDecimal) {
			return operation.bigDecimalOperator.apply(toBigDecimal(num1), toBigDecimal(num2));
		}
		if (num1 instanceof Double || num2 instanceof Double) {
			return operation.doubleOperator.applyAsDouble(num1.doubleValue(), num2.doubleValue());
		}
		if (num1 instanceof Float || num2 instanceof Float) {
			// Rounding the double result of two floats gives the float result.
			return (float) operation.doubleOperator.applyAsDouble(num1.floatValue(), num2.floatValue());
		}
		return operation.longOperator.applyAsLong(num1.longValue(), num2.longValue());
	}

	private static BigDecimal toBigDecimal(Number num) {
		// Other numbers go through doubleValue and BigDecimal.valueOf, which takes the double's
		// shortest decimal form, so Integer 3 becomes 3.0.
		return num instanceof BigDecimal ? (BigDecimal) num : BigDecimal.valueOf(num.doubleValue());
	}
}
