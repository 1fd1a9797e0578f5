/*
 * Static reflection helpers load classes through pReflect's own class loader, find public
 * constructors and declared methods, create instances, invoke instance or static methods, read
 * fields, test class membership, read text resources and locate the JAR holding a class. When only
 * argument objects are given, parameter types come from each argument's runtime class, so a member
 * declared with a primitive or supertype parameter is matched only through the overloads that take
 * explicit types. Method and field lookups climb the superclass chain one level at a time. The
 * xsl-prefixed methods run those lookups and turn every checked failure into an empty string. No
 * state is kept between calls.
 */
package tv.selridor.ptools.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

import tv.selridor.ptools.io.pSingleThreadBufferedReader;
import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pExceptionUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;

public class pReflect {
	
	/**
	 * Prefix handed to the trace calls and the closer used in readTextResource and getJARFile.
	 */
	public static final String TRACE_PREFIX = "Reflect";
	
	/**
	 * Only loadClass creates an instance, and only to reach the class loader.
	 */
	private pReflect() {
		super();
	}
	
	public static boolean hasConstructor(String p_class) {
		
		return hasConstructor(p_class, null);
	}
	
	/**
	 * Any exception from the lookup yields false: a missing class, a missing constructor, or a
	 * NullPointerException from a null element in p_params.
	 */
	public static boolean hasConstructor(String p_class, Object[] p_params) {
		
		try {
		
			if (getConstructor(p_class, p_params) == null) {
			
				return false;
			}
			
			return true;
		}
		catch (Exception e) {
		
			return false;
		}
	}
	
	public static boolean hasConstructor(Class<?> p_class) {
		
		return hasConstructor(p_class, null);
	}
	
	public static boolean hasConstructor(Class<?> p_class, Object[] p_params) {
		
		try {
		
			if (getConstructor(p_class, p_params) == null) {
			
				return false;
			}
			
			return true;
		}
		catch (Exception e) {
		
			return false;
		}
	}
	
	/**
	 * Uses the loader that loaded pReflect, not the thread context loader, so classes visible only
	 * to other loaders are not found.
	 */
	public static Class<?> loadClass (String p_className) throws ClassNotFoundException {

		return new pReflect().getClass().getClassLoader().loadClass(p_className);
	}
	
	public static Constructor<?> getConstructor(String p_className) throws ClassNotFoundException, NoSuchMethodException {
		
		return getConstructor(p_className, null);
	}
	
	/**
	 * A null or empty p_params looks up the no-argument constructor. For example, an Integer
	 * argument looks for a constructor taking Integer, not int or Number.
	 */
	public static Constructor<?> getConstructor(String p_className, Object[] p_params) throws ClassNotFoundException, NoSuchMethodException {
		
		Class<?> i_class = loadClass(p_className);
		Class<?>[] i_params = null;
		if (p_params != null && p_params.length > 0) {
			
			i_params = new Class[p_params.length];
			for (int i = 0; i < p_params.length; i++) {
				
				i_params[i] = p_params[i].getClass();
			}
		}
		
		return getConstructor(i_class, i_params);
	}
	
	public static Constructor<?> getConstructor(Class<?> p_class) throws ClassNotFoundException, NoSuchMethodException {
		
		// The cast picks the Object[] overload; a bare null would be ambiguous with the Class[]
		// overload.
		return getConstructor(p_class, (Object[])null);
	}
	
	public static Constructor<?> getConstructor(Class<?> p_class, Object[] p_params) throws ClassNotFoundException, NoSuchMethodException {
		
		Class<?>[] i_params = null;
		if (p_params != null && p_params.length > 0) {
			
			i_params = new Class[p_params.length];
			for (int i = 0; i < p_params.length; i++) {
				
				i_params[i] = p_params[i].getClass();
			}
		}
		
		return getConstructor(p_class, i_params);
	}
	
	/**
	 * Class.getConstructor sees only public constructors. The rethrown message reads, for example,
	 * "new(java.lang.String) applied to java.lang.StringBuilder".
	 */
	public static Constructor<?> getConstructor(Class<?> p_class, Class<?>[] p_params) throws ClassNotFoundException, NoSuchMethodException {

		try {
			
			return p_class.getConstructor(p_params);
		}
		catch (NoSuchMethodException ex) {
			
			throw new NoSuchMethodException(methodToString(p_class, "new", p_params));
		}
	}
	
	public static Object newInstance(String p_class)
		throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InstantiationException, ExceptionInInitializerError, InvocationTargetException {

		return newInstance(p_class, null);
	}
	
	public static Object newInstance(String p_class, Object[] p_params)
		throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InstantiationException, ExceptionInInitializerError, InvocationTargetException {

		Constructor<?> i_constructor = getConstructor(p_class, p_params);
		// The same array drives both the lookup and the call, so the runtime classes of the
		// arguments must equal the declared parameter types.
		return i_constructor.newInstance(p_params);
	}
	
	public static Object newInstance(Class<?> p_class)
		throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InstantiationException, ExceptionInInitializerError, InvocationTargetException {

		return newInstance(p_class, (Object[])null);
	}
	
	public static Object newInstance(Class<?> p_class, Object[] p_params) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InstantiationException, ExceptionInInitializerError, InvocationTargetException {

		Constructor<?> i_constructor = getConstructor(p_class, p_params);
		return i_constructor.newInstance(p_params);
	}
	
	/**
	 * Explicit parameter types let callers reach constructors declared with primitives or
	 * supertypes.
	 */
	public static Object newInstance(Class<?> p_class, Class<?>[] p_classes, Object[] p_params) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InstantiationException, ExceptionInInitializerError, InvocationTargetException {

		Constructor<?> i_constructor = getConstructor(p_class, p_classes);
		return i_constructor.newInstance(p_params);
	}
	
	public static Object invoke(Object p_obj, String p_method)
		throws Throwable {
		
		return invoke(p_obj, p_method, null);
	}

	public static Object invoke(Object p_obj, String p_method, Object[] p_params)
		throws Throwable {
	
		return invoke(p_obj, p_method, null, p_params);
	}
	
	/**
	 * When p_classes is given, entry i names the type of argument i, so it needs at least as many
	 * entries as p_params. Each name goes through loadClass, which does not map primitive names
	 * such as "int". When p_params is null or empty, p_classes is ignored and the no-argument
	 * method is looked up.
	 */
	public static Object invoke(Object p_obj, String p_method, String[] p_classes, Object[] p_params)
		throws Throwable {
		
		Class<?> i_class = p_obj.getClass();
		Class<?>[] i_params = null;
		if (p_params != null && p_params.length > 0) {
			
			i_params = new Class[p_params.length];
			
			for (int i = 0; i < p_params.length; i++) {
				
				i_params[i] = p_classes != null ? loadClass(p_classes[i]) : p_params[i].getClass();
			}
		}
		
		Method i_method = getMethod(i_class, p_method, i_params);
		try {
			
			return i_method.invoke(p_obj, p_params);
		}
		catch (InvocationTargetException ex) {
			
			// Unwrapping lets callers catch the exception the target method threw, not the
			// reflection wrapper.
			throw ex.getTargetException();
		}
	}
	
	public static Object invokeByClass(Class<?> p_class, String p_method) throws Throwable {

		return invokeByClass(p_class, p_method, null);
	}
	
	public static Object invokeByClass(Class<?> p_class, String p_method, Object[] p_params) throws Throwable {
		
		return invokeByClass(p_class, p_method, null, p_params);
	}
	
	public static Object invokeByClass(Class<?> p_class, String p_method, String[] p_classes, Object[] p_params) throws Throwable {
		
		Class<?>[] i_params = null;
		if (p_params != null && p_params.length > 0) {
			
			i_params = new Class[p_params.length];
			for (int i = 0; i < p_params.length; i++) {
			
				i_params[i] = p_classes != null ? loadClass(p_classes[i]) : p_params[i].getClass();
			}
		}
		
		Method i_method = getMethod(p_class, p_method, i_params);
		try {
			
			// A null receiver works only for static methods; Method.invoke throws
			// NullPointerException when it is given an instance method.
			return i_method.invoke(null, p_params);
		}
		catch (InvocationTargetException ex) {
			
			throw ex.getTargetException();
		}
	}
	
	public static Object invokeByName(String p_className, String p_method) throws Throwable {

		return invokeByName(p_className, p_method, null);
	}
	
	public static Object invokeByName(String p_className, String p_method, Object[] p_params) throws Throwable {
		
		// The instance path runs first: it builds an object through the public no-argument
		// constructor and calls the method on it. Any NoSuchMethodException, from the constructor
		// or the method lookup, falls back to a static call on the loaded class.
		try {
			
			return invoke(newInstance(p_className), p_method, p_params);
		}
		catch (NoSuchMethodException ex) {
			
			return invokeByClass(loadClass(p_className), p_method, p_params);
		}
	}
	
	public static Object invokeMethod(pReflectTargetObject p_rto, String p_method, String[] p_classNames, Object[] p_params) throws Throwable {

		// A target wrapping a class gets a static call; otherwise the wrapped object receives the
		// call.
		if (p_rto.isClass()) {
		
			return invokeByClass(p_rto.getTargetClass(), p_method, p_classNames, p_params);
		}
		
		return invoke(p_rto.getTargetObject(), p_method, p_classNames, p_params);
	}
	
	/**
	 * getDeclaredMethod sees methods of any access level but only in the given class, so the
	 * recursion finds an inherited method at the nearest declaring superclass. Interfaces are not
	 * searched. setAccessible is not called, so invoking a non-public method found here can still
	 * fail.
	 */
	public static Method getMethod(Class<?> p_class, String p_method, Class<?>[] p_classes) throws NoSuchMethodException {

		try {
			
			return p_class.getDeclaredMethod(p_method, p_classes);
		}
		catch (NoSuchMethodException e) {

			if (p_class.getSuperclass() != null) {

				return getMethod(p_class.getSuperclass(), p_method, p_classes);
			}
		}
		
		// Reached only when the class has no superclass. Because the recursion rethrows the
		// innermost message, a failed search starting from any class reports "applied to
		// java.lang.Object".
		throw new NoSuchMethodException(methodToString(p_class, p_method, p_classes));
	}
	
	/**
	 * For example, String.class, "indexOf" and {int.class, null} produce "indexOf(int,null)
	 * applied to java.lang.String". A null type array gives "indexOf() applied to
	 * java.lang.String".
	 */
	public static String methodToString(Class<?> p_class, String p_method, Class<?>[] p_params) {

		pBaseStringBuilder i_result = new pBaseStringBuilder(p_method);
		i_result.append('(');
		if (p_params != null) {
			
			for (int i = 0; i < p_params.length; i++) {

				if (i > 0) {

					i_result.append(',');
				}
				if(p_params[i] != null) {

					i_result.append(p_params[i].getName());
				}
				else {
					
					i_result.append("null");
				}
			}
		}
		i_result.append(") applied to ");
		i_result.append(p_class.getName());

		return i_result.toString();
	}

	/**
	 * Class.getField finds public fields only, including inherited ones, and reads the value from
	 * p_obj.
	 */
	public static Object getField(Object p_obj, String p_name) throws NoSuchFieldException, IllegalAccessException {

		Field i_field;
		Class<?> i_class = p_obj.getClass();
		try {
			
			i_field = i_class.getField(p_name);
			if (i_field == null) {
			
				return null;
			}
			return i_field.get(p_obj);
		}
		catch (NoSuchFieldException ex) {

			throw new NoSuchFieldException(p_name + " in " + i_class.getName() + " class");
		}
	}
	
	/**
	 * Returns the Field, not its value. Any access level matches, and the most derived class is
	 * searched first, so a subclass field hides a superclass field of the same name. Interface
	 * constants are not searched.
	 */
	public static Field getField(Class<?> p_class, String p_name) throws NoSuchFieldException, IllegalAccessException {
		
		Field[] i_fields = p_class.getDeclaredFields();
		if (i_fields != null) {
			
			for (int i = 0; i < i_fields.length; i++) {
	
				if (i_fields[i].getName().equals(p_name)) {
	
					return i_fields[i];
				}
			}
		}

		Class<?> i_super = p_class.getSuperclass();
		if (i_super != null) {
			
			return getField(i_super, p_name);
		}
		
		throw new NoSuchFieldException(p_name + " in " + p_class.getName() + " class");
	}
	
	/**
	 * getField's own message names the class where its search ended. Rewrapping names the class
	 * the caller asked about.
	 */
	public static Class<?> getFieldClass(Class<?> p_class, String p_name) throws NoSuchFieldException, IllegalAccessException {

		try {
			
			Field i_field = getField(p_class, p_name);
			if (i_field == null) {

				return null;
			}
			return i_field.getType();
		}
		catch (NoSuchFieldException ex) {

			throw new NoSuchFieldException(p_name + " in " + p_class.getName() + " class");
		}
	}
	
	public static String getFieldClassName(Class<?> p_class, String p_name) throws NoSuchFieldException, IllegalAccessException {

		Class<?> i_class = getFieldClass(p_class, p_name);
		if (i_class != null) {

			return i_class.getName();
		}
		
		return null;
	}
	
	/**
	 * Failures and missing types both come back as an empty string, never null or an exception.
	 */
	public static String xslGetFieldClassName(String p_class, String p_name) {

		try {
			
			Class<?> i_class = loadClass(p_class);
			String i_name = getFieldClassName(i_class, p_name);
			if (i_name == null) {
				
				return "";
			}
			return i_name;
		}
		catch (NoSuchFieldException | ClassNotFoundException | IllegalAccessException e) {
			
			return "";
		}
	}
	
	/**
	 * Public fields only; reading with a null receiver works for static fields and throws
	 * NullPointerException for instance fields.
	 */
	public static Object getFieldByClass(Class<?> p_class, String p_name) throws Throwable {

		try {

			Field i_field = p_class.getField(p_name);
			if (i_field == null) {

				return null;
			}
			return i_field.get(null);
		}
		catch (NoSuchFieldException ex) {

			throw new NoSuchFieldException(p_name + " in " + p_class.getName() + " class");
		}
	}

	/**
	 * loadClass cannot resolve primitive names, so the eight primitive keywords map straight to
	 * their class objects. Every other name goes through loadClass. A null array means the method
	 * takes no parameters.
	 */
	public static Class<?> getMethodReturnClass(Class<?> p_class, String p_name, String[] p_paramClassNames)
		throws NoSuchFieldException, IllegalAccessException, ClassNotFoundException, NoSuchMethodException {

		Class<?>[] i_paramClass = null;
		if (p_paramClassNames != null) {
			
			i_paramClass = new Class[p_paramClassNames.length];
			for (int i = 0; i < p_paramClassNames.length; i++) {

				if (p_paramClassNames[i].equals("byte")) {

					i_paramClass[i] =  byte.class;
				}
				else if (p_paramClassNames[i].equals("char")) {
				
				i_paramClass[i] =  char.class;
				}
				else if (p_paramClassNames[i].equals("boolean")) {
				
				i_paramClass[i] =  boolean.class;
				}
				else if (p_paramClassNames[i].equals("double")) {
				
				i_paramClass[i] =  double.class;
				}
				else if (p_paramClassNames[i].equals("int")) {
				
				i_paramClass[i] =  int.class;
				}
				else if (p_paramClassNames[i].equals("long")) {
				
				i_paramClass[i] =  long.class;
				}
				else if (p_paramClassNames[i].equals("short")) {
					i_paramClass[i] =  short.class;
				}
				else if (p_paramClassNames[i].equals("float")) {
					i_paramClass[i] =  float.class;
				}
				else {
					i_paramClass[i] = loadClass(p_paramClassNames[i]);
				}
			}
		}
		
		Method i_method = getMethod(p_class, p_name, i_paramClass);
		if (i_method != null) {
			
			return i_method.getReturnType();
		}
		
		return null;
	}
	
	public static String getMethodReturnClassName(Class<?> p_class, String p_name, String[] p_paramClassNames)
			throws NoSuchFieldException, IllegalAccessException, ClassNotFoundException, NoSuchMethodException {
		
		Class<?> i_class = getMethodReturnClass(p_class, p_name, p_paramClassNames);
		if (i_class != null) {
			
			return i_class.getName();
		}
		
		return null;
	}

	/**
	 * Parameter names arrive comma-separated: "int,java.lang.String" becomes {"int",
	 * "java.lang.String"}. An empty string gives zero tokens, which getMethod treats as no
	 * parameters. Tokens are not trimmed, so names must be listed without spaces.
	 */
	public static String xslGetMethodReturnClassName(String p_class, String p_name, String p_paramClassNames) {

		try {
			
			Class<?> i_class = loadClass(p_class);
			StringTokenizer i_st = new StringTokenizer(p_paramClassNames, ",");
			String[] i_paramClassNames = new String[i_st.countTokens()];
			int i = 0;
			while (i_st.hasMoreTokens()) {

				i_paramClassNames[i] = i_st.nextToken();
				i++;
			}
			String i_name = getMethodReturnClassName(i_class, p_name, i_paramClassNames);
			if (i_name != null) {
				
				return i_name;
			}
			return "";
		}
		catch (NoSuchFieldException | ClassNotFoundException | IllegalAccessException | NoSuchMethodException e) {
			
			return "";
		}
	}
	
	/**
	 * For an interface, only interfaces declared directly by p_class or one of its superclasses
	 * count; interfaces those interfaces extend are not followed. For a class, p_class itself
	 * counts, so isChildClass(String.class, String.class) is true.
	 */
	public static boolean isChildClass(Class<?> p_class, Class<?> p_super) {

		if (p_super.isInterface()) {

			Class<?>[] i_interfaces = p_class.getInterfaces();
			for (int i = 0; i < i_interfaces.length; i++) {

				if (i_interfaces[i].equals(p_super)) {

					return true;
				}
			}
			p_class = p_class.getSuperclass();
			if (p_class == null) {

				return false;
			}
			
			return isChildClass(p_class, p_super);
		}
		else {

			do {

				if (p_class.equals(p_super)) {

					return true;
				}
				
				p_class = p_class.getSuperclass();
			} while (p_class != null);
		}

		return false;
	}

	/**
	 * Null or empty arrays give false, and a null element fails isInstance, so the result is true
	 * only when every element is a non-null instance.
	 */
	public static boolean isListOf(Object[] p_list, Class<?> p_class) {

		if (p_list == null) {
			
			return false;
		}
		if (p_list.length < 1) {

			return false;
		}
		for (int i = 0; i < p_list.length; i++) {

			if (!p_class.isInstance(p_list[i])) {

				return false;
			}
		}

		return true;
	}

	public static boolean isListOf(List<?> p_list, Class<?> p_class) {

		if (p_list == null) {

			return false;
		}
		if (p_list.size() < 1) {

			return false;
		}
		for (Object i_object : p_list) {

			if (!p_class.isInstance(i_object)) {

				return false;
			}
		}

		return true;
	}

	/**
	 * Each element must match at least one of the classes. An empty p_classes rejects any
	 * non-empty list.
	 */
	public static boolean isListOf(Object[] p_list, Class<?>[] p_classes) {

		if (p_list == null) {
			
			return false;
		}
		if (p_list.length < 1) {

			return false;
		}
		for (int i = 0; i < p_list.length; i++) {

			boolean i_matches = false;
			for (int j = 0; j < p_classes.length; j++) {

				if (p_classes[j].isInstance(p_list[i])) {

					i_matches = true;
					break;
				}
			}
			if (!i_matches) {

				return false;
			}
		}

		return true;
	}

	/**
	 * Null elements are never counted. For example, {"a", null, 3} counted against String gives 1.
	 */
	public static int countInstancesOf(Object[] p_list, Class<?> p_class) {
		
		if (p_list == null) {
			
			return 0;
		}
		if (p_list.length < 1) {

			return 0;
		}

		int n = 0;
		for (Object i_object : p_list) {

			if (i_object != null && p_class.isInstance(i_object)) {
				n++;
			}
		}

		return n;
	}
	
	public static String readTextResource(Class<?> p_class, String p_path) {

		InputStream i_is = null;
		try {
			
			// The lookup checks that the resource exists before a stream is opened.
			// Class.getResource resolves a relative path against the class's package and a leading
			// "/" against the root.
			URL i_url = p_class.getResource(p_path);
			if (i_url != null) {
				
				i_is = p_class.getResourceAsStream(p_path);
				if (i_is != null) {
					
					pBaseStringBuilder i_text = new pBaseStringBuilder();
					pSingleThreadBufferedReader i_reader = null;
					try {
						
						// No charset is given, so the platform default decodes the bytes.
						i_reader = new pSingleThreadBufferedReader(new InputStreamReader(i_is));
						String i_line;
						while ((i_line = i_reader.readLine()) != null) {
							
							// readLine drops line endings, and each line gets '\n' back, so "\r\n"
							// becomes "\n" and a final newline is added even when the file lacks
							// one.
							i_text.append(i_line);
							i_text.append('\n');
						}
						return i_text.toString();
					}
					finally {
						
						pCloseableUtil.close(i_reader, TRACE_PREFIX, "resource reader: ", p_path);
					}
				}
			}
			if (pStaticTraceImpl.isDebugEnabled()) {

				pStaticTraceImpl.debug(TRACE_PREFIX, "Failed to find resource file: ", p_path);
			}
		}
		catch (IOException ex) {

			if (pStaticTraceImpl.isErrorEnabled()) {

				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to load resource file: ", p_path, ex);
			}
		}
		finally {
			
			pCloseableUtil.close(i_is, TRACE_PREFIX, "resource reader: ", p_path);
		}
		
		// A missing resource or an IOException both end here with null; the finally blocks have
		// already closed the reader and the stream.
		return null;
	}
	
	/**
	 * Each public no-argument method whose name starts with "get" adds a line such as
	 * "\n<prefix>getName: value". getClass is included. A null result prints "null", and a failing
	 * getter leaves the text after the colon empty. Line order follows getMethods, which has no
	 * fixed order.
	 */
	public static String toString(Object p_object, String p_prefix) {

		if (p_object == null) {
			
			return "";
		}
		pBaseStringBuilder i_result = new pBaseStringBuilder();
		Class<?> i_class = p_object.getClass();
		for (Method i_method : i_class.getMethods()) {

			if (i_method.getName().startsWith("get")
					&& (i_method.getParameterTypes() == null || i_method.getParameterTypes().length <= 0)) {
				
				i_result.append('\n');
				if (p_prefix != null) {
				
					i_result.append(p_prefix);
				}
				i_result.append(i_method.getName());
				i_result.append(':');
				i_result.append(' ');
				try {

					i_result.append(Objects.toString(i_method.invoke(p_object, (Object[])null)));
				}
				catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {

					// a failing getter leaves its value empty
				}
			}
		}

		return i_result.toString();
	}
	
	/**
	 * Checks interfaces declared directly by p_class, then recurses into the superclass until it
	 * runs out of classes. Superinterfaces of a declared interface are not checked.
	 */
	public static boolean doesImplements(Class<?> p_class, Class<?> p_interface) {

		if (p_class == null) {
			
			return false;
		}

		if (p_interface == null) {
			
			return false;
		}
		
		Class<?>[] i_interfaces = p_class.getInterfaces();
		if (i_interfaces != null) {
			
			for (Class<?> i_interface : i_interfaces) {
				
				if (p_interface.equals(i_interface)) {
					
					return true;
				}
			}
		}
		
		return doesImplements(p_class.getSuperclass(), p_interface);
	}

	public static File getJARFile(Class<?> p_class) {
		
		String i_location = null;
		// The class file resource for a class packed in a JAR has a URL like
		// "jar:file:/lib/a.jar!/pkg/A.class". Its path "file:/lib/a.jar!/pkg/A.class" is turned
		// into a File, and the text before '!' gives the JAR location.
		URL i_url = p_class.getClassLoader().getResource(p_class.getName().replace('.', '/').concat(".class"));
		if (i_url != null && i_url.getProtocol().equals("jar")) {
			
			File i_file = null;
			try {

				i_file = pURLUtil.getFile(new URL(i_url.getPath()));
				i_location = i_file.getAbsolutePath();
				int i_pos = i_location.indexOf('!', 0);
				i_location = i_location.substring(0, i_pos);
				
				return new File(i_location);
			}
			catch (MalformedURLException ex) {

				if (pStaticTraceImpl.isErrorEnabled()) {

					pStaticTraceImpl.error(TRACE_PREFIX, "Malformed URL: ", pExceptionUtil.safe(i_url.getPath()), ex);
				}
			}
			catch (pUnsupportedEncodingException ex) {
				
				if (pStaticTraceImpl.isErrorEnabled()) {
					
					pStaticTraceImpl.error(TRACE_PREFIX, "Unsupported encoding for URL: ", pExceptionUtil.safe(i_url.getPath()), ex);
				}
			}
		}
		
		// Classes not loaded from a JAR, and URLs that fail to convert, give null.
		return null;
	}
}
