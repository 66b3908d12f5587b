package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A model class whose fields are serialized
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SerializeClass {
	/**
	 * Serial name, the simple class name when empty
	 */
	String name() default "";

	/**
	 * All fields are serialized but {@link SerializeIgnore} ones
	 */
	boolean allFields() default true;
}
