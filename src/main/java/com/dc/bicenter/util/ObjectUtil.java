/*
 * Runs small call expressions by reflection. It checks their shape, lists the methods and literal
 * arguments of a chain, and runs either a chain on an object or a static method named by its
 * qualified name. Each invocation goes through invoke, which picks a public method by name and
 * argument count and converts each literal argument to the parameter's type. The class also saves
 * and loads objects through ObjectDumper.
 */
package com.dc.bicenter.util;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.report.freereport.ObjectDumper;

import java.beans.PropertyVetoException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ObjectUtil {
	/** 形如 a.b("x").c() 的调用链，至少有一个方法调用 */
	private static final Pattern CALL_EXPR = Pattern
			.compile("\\s*[A-Za-z_$][\\w$]*(\\s*\\.\\s*[A-Za-z_$][\\w$]*\\s*(\\([^()]*\\))?)*\\s*(\\([^()]*\\))?\\s*");
	/**
	 * Matches one chain segment: group 1 is the name, group 2 the optional parenthesized part and
	 * group 3 its raw arguments; nested parentheses are not matched.
	 */
	private static final Pattern SEGMENT = Pattern.compile("([A-Za-z_$][\\w$]*)\\s*(\\(([^()]*)\\))?");

	public static class Parameter {
		private final String paraName;

		public Parameter(String paraName) {
			this.paraName = paraName;
		}

		public String getParaName() {
			return paraName;
		}
	}

	public static boolean isCallExpr(String expr) {
		// Requires a '(' after the first character, so "a.b", which has no call, is false even
		// though the pattern matches it.
		return expr != null && expr.indexOf('(') > 0 && CALL_EXPR.matcher(expr).matches();
	}

	/**
	 * 解析调用链中的方法及其字面量参数，按调用顺序
	 */
	public static Map<String, Parameter[]> parseMethodDetail(String chain) {
		Map<String, Parameter[]> methods = new LinkedHashMap<String, Parameter[]>();
		Matcher m = SEGMENT.matcher(chain);
		while (m.find()) {
			// Segments without parentheses are skipped, and a repeated method name replaces its
			// earlier arguments; a.b("x",1).c() gives b→[x, 1], c→[].
			if (m.group(2) == null)
				continue;
			List<String> args = parseArgs(m.group(3));
			Parameter[] params = new Parameter[args.size()];
			for (int i = 0; i < params.length; i++)
				params[i] = new Parameter(args.get(i));
			methods.put(m.group(1), params);
		}
		return methods;
	}

	/**
	 * 在对象上依次调用方法链，如 getSession().getAttribute("user")
	 */
	public static Object callMethodsWithParameters(String chain, Object target) throws Exception {
		Object obj = target;
		Matcher m = SEGMENT.matcher(chain);
		// Each segment runs on the previous result, and a null result ends the chain and is
		// returned; a segment without parentheses is called with no arguments.
		while (m.find() && obj != null) {
			List<String> args = m.group(2) == null ? new ArrayList<String>() : parseArgs(m.group(3));
			obj = invoke(obj.getClass(), obj, m.group(1), args);
		}
		return obj;
	}

	/**
	 * 表达式的第一段是对象本身的名称（如session中的属性名），从第二段起调用
	 */
	public static Object callMethods(String expr, Object target) throws Exception {
		int idx = expr.indexOf('.');
		// For "user.getName()" the first segment, user, is dropped and getName() runs on target;
		// with no dot the chain is empty and target comes back unchanged.
		return callMethodsWithParameters(idx < 0 ? "" : expr.substring(idx + 1), target);
	}

	/**
	 * 执行静态Java方法调用，如 com.x.Cls.method("a","b")
	 */
	public static Object ivokeJavaCall(String expr) throws SQLException, ClassNotFoundException, PropertyVetoException {
		String call = expr.trim();
		int paren = call.indexOf('(');
		String path = paren < 0 ? call : call.substring(0, paren).trim();
		int dot = path.lastIndexOf('.');
		// Arguments are the text between the first '(' and the last ')'; a '(' with no closing ')'
		// throws StringIndexOutOfBoundsException here, before the try.
		List<String> args = paren < 0 ? new ArrayList<String>() : parseArgs(call.substring(paren + 1, call.lastIndexOf(')')));
		try {
			// For com.x.Cls.m("a") the class is com.x.Cls and the method is m; with a null target
			// only static methods run.
			return invoke(Class.forName(path.substring(0, dot)), null, path.substring(dot + 1), args);
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			if (t instanceof SQLException)
				throw (SQLException) t;
			if (t instanceof PropertyVetoException)
				throw (PropertyVetoException) t;
			throw new BicenterException("执行" + expr + "出错！", t);
		} catch (ClassNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new BicenterException("执行" + expr + "出错！", e);
		}
	}

	private static Object invoke(Class<?> cls, Object target, String name, List<String> args) throws Exception {
		for (Method method : cls.getMethods()) {
			// The first public method, inherited ones included, that matches the name and
			// parameter count is used; overloads that differ only in parameter types are not told
			// apart.
			if (method.getName().equals(name) && method.getParameterTypes().length == args.size()) {
				Class<?>[] types = method.getParameterTypes();
				Object[] values = new Object[types.length];
				for (int i = 0; i < types.length; i++)
					values[i] = convert(args.get(i), types[i]);
				return method.invoke(target, values);
			}
		}
		throw new NoSuchMethodException(cls.getName() + "." + name);
	}

	/**
	 * Only int, long and boolean parameters, boxed or not, are converted, and a non-numeric
	 * literal for int or long throws NumberFormatException; every other parameter type gets the
	 * raw string.
	 */
	private static Object convert(String s, Class<?> type) {
		if (type == int.class || type == Integer.class)
			return Integer.valueOf(s);
		if (type == long.class || type == Long.class)
			return Long.valueOf(s);
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(s);
		return s;
	}

	/** 逗号分隔的字面量参数，去掉引号 */
	private static List<String> parseArgs(String s) {
		List<String> args = new ArrayList<String>();
		if (s == null || s.trim().length() == 0)
			return args;
		// Splitting is on every comma, so a quoted literal cannot contain one; one pair of
		// matching quotes around each argument is removed, so 'a' and "b" become a and b.
		for (String a : s.split(",")) {
			a = a.trim();
			if (a.length() >= 2 && (a.startsWith("\"") && a.endsWith("\"") || a.startsWith("'") && a.endsWith("'")))
				a = a.substring(1, a.length() - 1);
			args.add(a);
		}
		return args;
	}

	public static void dump(Object o, String path) throws FileNotFoundException {
		FileOutputStream os = new FileOutputStream(path);
		try {
			os.write(ObjectDumper.dump(o));
		} catch (IOException e) {
			throw new BicenterException("写文件" + path + "出错！", e);
		} finally {
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static Object loadObject(InputStream in) {
		return ObjectDumper.load(in);
	}

	public static Object loadObject(String path) {
		try {
			return ObjectDumper.load(new FileInputStream(path));
		} catch (FileNotFoundException e) {
			throw new BicenterException("文件" + path + "不存在！", e);
		}
	}
}
