/*
 * Builds a new instance of a target class and copies values into it from an object of any class by
 * matching names, either field to field or getter to setter. Each copy step that fails is skipped
 * silently, so the result holds only what matched. If the instance cannot be created, the error is
 * logged and null is returned. convertAndCloneAll applies the same conversion to each list
 * element.
 */
package com.bradaren.framework.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/*
 * 数据转换工具，在不同的类之间转换。
 * 该类的目标就是获得一个字段名有较高相似度的情况下实现转换
 * */

public class ObjectConvertor {

	// 转型，复制
	public static <T> T convertAndClone(Class<T> toClass, Object fromObject,
			boolean useGetterSetterClone) {
		if (fromObject == null) {
			return null;
		}
		try {
			if (useGetterSetterClone) {
				return methodClone(toClass, fromObject);
			} else {
				return fieldClone(toClass, fromObject);
			}
		} catch (Exception e) {
			L.log.warn(String.format("convert [%s] to [%s], error", fromObject, toClass), e);
		}
		return null;
	}

	/**
	 * Keeps the list's size and order; an element that is null or fails to convert becomes a null
	 * entry.
	 */
	public static <T> List<T> convertAndCloneAll(Class<T> toClass,
			List<? extends Object> fromObjects, boolean useGetterSetterClone) {
		if (fromObjects == null) {
			return null;
		}
		List<T> ret = new ArrayList<T>(fromObjects.size());
		for (Object o : fromObjects) {
			ret.add(convertAndClone(toClass, o, useGetterSetterClone));
		}
		return ret;
	}

	private static <T> T fieldClone(Class<T> toClass, Object fromObject)
			throws Exception {
		// toClass needs an accessible no-argument constructor.
		T ret = toClass.newInstance();
		// Only fields declared on toClass itself are filled; on the source side getField finds
		// public fields, including inherited ones.
		Field fields[] = toClass.getDeclaredFields();
		if (fields == null || fields.length == 0) {
			return ret;
		}
		Class<? extends Object> fromClass = fromObject.getClass();
		for (Field f : fields) {
			try {
				f.setAccessible(true);
				// 为了访问到父类的变量的值，字段必须为public
				Field field = fromClass.getField(f.getName());
				field.setAccessible(true);
				Object value = field.get(fromObject);
				f.set(ret, value);
			} catch (Exception e) {
			}
		}
		return ret;
	}

	private static <T> T methodClone(Class<T> toClass, Object fromObject)
			throws Exception {
		T ret = toClass.newInstance();
		Method methods[] = toClass.getMethods();
		if (methods == null || methods.length == 0) {
			return ret;
		}
		Class<? extends Object> fromClass = fromObject.getClass();
		for (Method m : methods) {
			try {
				String name = m.getName();
				if (name.startsWith("set")) {
					// Replaces the leading s with g, so setName looks up getName; boolean getters
					// named isX are not matched.
					String fname = "g" + name.substring(1);
					Method method = fromClass.getMethod(fname);
					Object value = method.invoke(fromObject);
					m.invoke(ret, value);
				}
			} catch (Exception e) {
			}
		}
		return ret;
	}
	
	/**
	 * Example: "name" gives "getName" and "x" gives "getX"; null or "" is returned unchanged.
	 */
	public static String getGetter(String name) {
		if (name == null || "".equals(name)) {
			return name;
		}
		String first = name.substring(0, 1).toUpperCase();
		String last = name.length() > 1 ? name.substring(1) : "";
		return "get" + first + last;		
	}
	

}
