/*
 * Resolves a function call in an expression to a public static method by reflection and invokes
 * it. The method list is built from FunctionUtil and, when it can be loaded by name,
 * DomainFunctions, then cached in a volatile field. invoke first tries methods whose name matches
 * exactly, then those matching only when case is ignored; in each pass match scores every
 * candidate and converts its arguments, and the highest score wins. Checked exceptions thrown by
 * the chosen method come back wrapped in IllegalArgumentException.
 */
package com.dc.bicenter.expression;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 表达式中的函数调用：在 expression.FunctionUtil 与 freereport.DomainFunctions
 * 的 public static 方法中按名称、参数个数和参数的运行时类型选取（main 除外）。
 */
final class Functions {
	private static final String DOMAIN_FUNCTIONS = "com.dc.bicenter.frontend.report.freereport.DomainFunctions";

	private static volatile List<Method> methods;
	private static volatile boolean domainLoaded;

	private Functions() {
	}

	private static List<Method> methods() {
		List<Method> list = methods;
		// The fast path is taken only once the domain class has loaded; until then every call
		// takes the lock, retries the load and rebuilds the list, so a later successful load is
		// picked up.
		if (list != null && domainLoaded)
			return list;
		synchronized (Functions.class) {
			if (methods == null || !domainLoaded) {
				List<Method> all = new ArrayList<Method>(collect(FunctionUtil.class));
				Class<?> domain = loadDomainFunctions();
				if (domain != null) {
					all.addAll(collect(domain));
					domainLoaded = true;
				}
				methods = Collections.unmodifiableList(all);
			}
			return methods;
		}
	}

	private static Class<?> loadDomainFunctions() {
		try {
			// Tries this class's loader, then the thread context loader; Throwable is caught, so
			// linkage errors also fall back to FunctionUtil alone.
			return Class.forName(DOMAIN_FUNCTIONS);
		} catch (Throwable e) {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader != null) {
				try {
					return Class.forName(DOMAIN_FUNCTIONS, true, loader);
				} catch (Throwable e2) {
					// 不可用时只用 FunctionUtil
				}
			}
			return null;
		}
	}

	private static List<Method> collect(Class<?> cls) {
		List<Method> list = new ArrayList<Method>();
		for (Method m : cls.getMethods()) {
			int mod = m.getModifiers();
			// getMethods also returns inherited public methods; the declaring-class check keeps
			// only those defined on cls itself.
			if (Modifier.isStatic(mod) && Modifier.isPublic(mod) && m.getDeclaringClass() == cls && !"main".equals(m.getName()))
				list.add(m);
		}
		// getMethods 的顺序不确定，排序以保证选择稳定
		Collections.sort(list, new Comparator<Method>() {
			public int compare(Method a, Method b) {
				return a.toString().compareTo(b.toString());
			}
		});
		return list;
	}

	static Object invoke(String name, Object[] args) {
		List<Method> all = methods();
		// The second pass runs only when no exact-name method fits.
		Candidate best = choose(all, name, args, true);
		if (best == null)
			best = choose(all, name, args, false);
		if (best == null) {
			// The message tells apart a name that exists in some letter case from one that does
			// not exist at all.
			boolean known = false;
			for (Method m : all) {
				if (m.getName().equalsIgnoreCase(name))
					known = true;
			}
			if (known)
				throw new IllegalArgumentException(String.format("函数 %s 没有适合这 %d 个参数的形式：%s", name, args.length, Arrays.toString(args)));
			throw new IllegalArgumentException(String.format("未定义的函数：%s", name));
		}
		try {
			// best.values already holds converted arguments, one slot per parameter, with varargs
			// packed into an array.
			return best.method.invoke(null, best.values);
		} catch (InvocationTargetException e) {
			// Runtime exceptions and errors pass through unchanged; checked ones, such as
			// IllegalExpressionException from iif, become IllegalArgumentException with their
			// message.
			Throwable t = e.getTargetException();
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			if (t instanceof Error)
				throw (Error) t;
			throw new IllegalArgumentException(String.format("函数 %s 执行出错：%s", name, t.getMessage()), t);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(String.format("函数 %s 不可调用", name), e);
		}
	}

	private static final class Candidate {
		/**
		 * A method that fits the arguments, with the arguments converted for it and their total
		 * score.
		 */
		Method method;
		Object[] values;
		int score;
	}

	private static Candidate choose(List<Method> all, String name, Object[] args, boolean exactName) {
		Candidate best = null;
		for (Method m : all) {
			// In the second pass only names that differ from name by letter case alone are kept,
			// since exact matches were already tried.
			if (exactName ? !m.getName().equals(name) : !m.getName().equalsIgnoreCase(name) || m.getName().equals(name))
				continue;
			Candidate c = match(m, args);
			// The strict comparison keeps the earlier method in sorted order on a tie.
			if (c != null && (best == null || c.score > best.score))
				best = c;
		}
		return best;
	}

	/** 参数匹配打分：类型完全相同 4，可赋值 3，数值转换 2，其它转换 1；可变参数的候选降一档 */
	private static Candidate match(Method m, Object[] args) {
		Class<?>[] types = m.getParameterTypes();
		Object[] values = new Object[types.length];
		int score = 0;
		// The fixed parameters are scored one by one; a single trailing argument already of the
		// array type is passed as is for 3, otherwise the remaining arguments are scored and
		// packed into a new array. The -1000 ranks any varargs match below every fixed-arity
		// match: SUM(1, 2) on SUM(Object...) scores 3 + 3 - 1000 = -994.
		if (m.isVarArgs()) {
			int fixed = types.length - 1;
			if (args.length < fixed)
				return null;
			for (int k = 0; k < fixed; k++) {
				int s = score(types[k], args[k]);
				if (s < 0)
					return null;
				score += s;
				values[k] = convert(types[k], args[k]);
			}
			Class<?> arrayType = types[fixed];
			Class<?> comp = arrayType.getComponentType();
			if (args.length == fixed + 1 && args[fixed] != null && arrayType.isInstance(args[fixed])) {
				values[fixed] = args[fixed];
				score += 3;
			} else {
				Object arr = Array.newInstance(comp, args.length - fixed);
				for (int k = fixed; k < args.length; k++) {
					int s = score(comp, args[k]);
					if (s < 0)
						return null;
					score += s;
					Array.set(arr, k - fixed, convert(comp, args[k]));
				}
				values[fixed] = arr;
			}
			score -= 1000;
		} else {
			if (types.length != args.length)
				return null;
			for (int k = 0; k < types.length; k++) {
				int s = score(types[k], args[k]);
				if (s < 0)
					return null;
				score += s;
				values[k] = convert(types[k], args[k]);
			}
		}
		Candidate c = new Candidate();
		c.method = m;
		c.values = values;
		c.score = score;
		return c;
	}

	/**
	 * Maps primitives to wrappers so identity and isInstance checks work on boxed arguments.
	 */
	private static Class<?> box(Class<?> t) {
		if (!t.isPrimitive())
			return t;
		if (t == int.class)
			return Integer.class;
		if (t == long.class)
			return Long.class;
		if (t == double.class)
			return Double.class;
		if (t == float.class)
			return Float.class;
		if (t == boolean.class)
			return Boolean.class;
		if (t == short.class)
			return Short.class;
		if (t == byte.class)
			return Byte.class;
		if (t == char.class)
			return Character.class;
		return Void.class;
	}

	private static boolean isNumberType(Class<?> t) {
		return t == Integer.class || t == Long.class || t == Double.class || t == Float.class || t == Short.class
				|| t == Byte.class || t == BigDecimal.class || t == BigInteger.class || t == Number.class;
	}

	private static int score(Class<?> type, Object v) {
		// null fits any reference parameter with the lowest positive score, and never a primitive.
		if (v == null)
			return type.isPrimitive() ? -1 : 1;
		Class<?> t = box(type);
		if (t == v.getClass())
			return 4;
		if (t.isInstance(v))
			return 3;
		if (isNumberType(t)) {
			BigDecimal n = Values.toNumber(v);
			if (n == null)
				return -1;
			if (t == Integer.class || t == Long.class || t == Short.class || t == Byte.class || t == BigInteger.class) {
				// Integral targets reject fractions: 2.5 fails, while the text 3.0 strips to 3 and
				// passes.
				if (n.stripTrailingZeros().scale() > 0)
					return -1;
			}
			// Real numbers score 2 and numeric text scores 1.
			return v instanceof Number ? 2 : 1;
		}
		if (t == String.class)
			return 1;
		// Numbers are refused for boolean parameters even when Values.toBoolean accepts them, so 1
		// does not select a boolean overload.
		if (t == Boolean.class)
			return Values.toBoolean(v) != null && !(v instanceof Number) ? 1 : -1;
		if (t == Date.class)
			return Values.toDate(v) != null ? 1 : -1;
		// An array parameter accepts a collection or an object array only if every element scores
		// for the component type.
		if (t.isArray()) {
			Object[] items = items(v);
			if (items == null)
				return -1;
			for (Object o : items) {
				if (score(t.getComponentType(), o) < 0)
					return -1;
			}
			return 2;
		}
		// An object array also fits a List or Collection parameter; convert wraps it in an
		// ArrayList.
		if ((t == List.class || t == Collection.class) && v instanceof Object[])
			return 2;
		return -1;
	}

	private static Object[] items(Object v) {
		if (v instanceof Collection)
			return ((Collection<?>) v).toArray();
		if (v instanceof Object[])
			return (Object[]) v;
		return null;
	}

	private static Object convert(Class<?> type, Object v) {
		if (v == null)
			return null;
		Class<?> t = box(type);
		// Called only after score accepted the value, so the numeric branch gets a non-null number
		// and the array branch gets non-null items.
		if (t.isInstance(v))
			return v;
		if (isNumberType(t)) {
			BigDecimal n = Values.toNumber(v);
			// Integral targets use BigDecimal's intValue and similar methods, which drop any
			// fraction; BigDecimal and Number targets get the BigDecimal itself.
			if (t == Integer.class)
				return Integer.valueOf(n.intValue());
			if (t == Long.class)
				return Long.valueOf(n.longValue());
			if (t == Double.class)
				return Double.valueOf(n.doubleValue());
			if (t == Float.class)
				return Float.valueOf(n.floatValue());
			if (t == Short.class)
				return Short.valueOf(n.shortValue());
			if (t == Byte.class)
				return Byte.valueOf(n.byteValue());
			if (t == BigInteger.class)
				return n.toBigInteger();
			return n;
		}
		if (t == String.class)
			return Values.toText(v);
		if (t == Boolean.class)
			return Values.toBoolean(v);
		if (t == Date.class)
			return Values.toDate(v);
		if (t.isArray()) {
			Object[] items = items(v);
			Class<?> comp = t.getComponentType();
			Object arr = Array.newInstance(comp, items.length);
			for (int k = 0; k < items.length; k++)
				Array.set(arr, k, convert(comp, items[k]));
			return arr;
		}
		if (v instanceof Object[])
			return new ArrayList<Object>(Arrays.asList((Object[]) v));
		return v;
	}
}
