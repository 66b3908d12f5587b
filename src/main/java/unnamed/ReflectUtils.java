/*
 * Wraps a lookup of a field declared on the given class itself, not on its superclasses, in a
 * FieldRef, so callers test exists instead of catching lookup errors.
 */
package unnamed;

import java.lang.reflect.Field;

public final class ReflectUtils {
	private ReflectUtils() {
	}

	/**
	 * A declared field made accessible, or one that does not exist
	 */
	public static final class FieldRef {
		public final boolean exists;
		private final Field field;

		FieldRef(Field field) {
			this.field = field;
			this.exists = field != null;
		}

		public Object get(Object obj) throws IllegalAccessException {
			return field.get(obj);
		}

		public void set(Object obj, Object value) throws IllegalAccessException {
			field.set(obj, value);
		}
	}

	public static FieldRef getField(Class<?> clazz, String name) {
		Field field = null;
		try {
			field = clazz.getDeclaredField(name);
			field.setAccessible(true);
		} catch (Exception err) {
			field = null;
		}
		return new FieldRef(field);
	}
}
