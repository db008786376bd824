package com.liferay.petra.reflect;

import java.lang.reflect.Field;

/**
 * Stand-in for the portal's reflection helper, for the members the kernel calls here: the one in
 * release.portal.api opens Field.modifiers when loaded, which Java 17 refuses. It must stand before
 * release.portal.api on the class path.
 */
public class ReflectionUtil {

	public static Field getDeclaredField(Class<?> clazz, String name) throws Exception {
		Field field = clazz.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	public static <T> T throwException(Throwable throwable) {
		return ReflectionUtil.<T, RuntimeException>doThrowException(throwable);
	}

	@SuppressWarnings("unchecked")
	private static <T, E extends Throwable> T doThrowException(Throwable throwable) throws E {
		throw (E)throwable;
	}
}
