package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A serialized field, final and static ones too
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SerializeField {
	/**
	 * Custom name handed to {@link ValueSource}
	 */
	String value() default "";

	/**
	 * Orders the fields of one class
	 */
	int flags() default 0;
}
