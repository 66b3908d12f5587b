/*
 * Maps subclasses of ParcelJsonModel to and from JSON objects, Android Parcels and key/value
 * sources, and deep-copies them, all by reflection. getMeta builds and caches one ClassMeta per
 * class, which sorts the chosen fields into simple, array, model and model-array groups. Every
 * reader and writer walks these four groups in that fixed order, which is what lets readFromParcel
 * consume exactly what writeToParcel produced. FieldMeta wraps reflective access to one field, and
 * TypeInfo holds a type's flags and conversions. Writers call onBeforeWrite first, and readers and
 * copy call onAfterRead last, so subclasses get a hook around each pass.
 */
package unnamed;

import android.content.Intent;
import android.os.Parcel;
import android.text.TextUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nested serializable must be concrete, and can not be anonymous class
 * Fields are serialized if the class is declared as {@link SerializeClass} with all fields,
 * or if the field is declared as {@link SerializeField} or {@link SerializeRequired}
 * Final/static fields will be serialized only if declared as {@link SerializeField}
 * {@link JSONObject#NULL} serialized as null
 */
public class ParcelJsonModel {
	/**
	 * Lazily filled by getMeta and guarded by its class-level lock; one ClassMeta per concrete
	 * class.
	 */
	private static HashMap<Class<?>, ClassMeta> itemsByClass;
	/**
	 * Holds the same ClassMeta objects as itemsByClass, keyed by class name and filled at the same
	 * moment.
	 */
	private static HashMap<String, ClassMeta> itemsByClassName;
	/**
	 * Reflective handle to JSONObject's internal map, looked up once and then reused by
	 * isLinkedNameValuePairs.
	 */
	private static ReflectUtils.FieldRef jsonObjectNameValuePairsField;

	/**
	 * Fills this instance's fields from json group by group, converting each value to the field
	 * type, and returns this. Keys absent from json leave their fields untouched, so the result is
	 * a merge over current values.
	 */
	@SuppressWarnings("unchecked")
	private <T extends ParcelJsonModel> T readFromJson(JSONObject json) {
		// With null json every field keeps its value, but onAfterRead below still runs.
		if (json != null) {
			// Tracks the field being read so the wrapped exception can name it.
			String currField = null;
			try {
				ClassMeta meta = getMeta(getClass());
				for (FieldMeta fm : meta.simpleFields) {
					if (!json.has(fm.name))
						continue;
					currField = fm.name;
					Object value = json.opt(fm.name);
					// JSON null becomes Java null; setValue then stores the type default for
					// primitive fields, e.g. 0 for an int.
					if (value == JSONObject.NULL)
						value = null;

					value = convertJsonValue(value, fm.typeInfo);
					fm.setValue(this, value);
				}
				for (FieldMeta fm : meta.arrayFields) {
					if (!json.has(fm.name))
						continue;
					currField = fm.name;
					JSONArray value = json.optJSONArray(fm.name);
					// optJSONArray yields null both for JSON null and for a non-array value, so
					// either case clears the field.
					if (value != JSONObject.NULL && value != null) {
						// A fresh array sized to the JSON array always replaces the old one;
						// elements go through the same conversion as simple fields.
						Object array = Array.newInstance(fm.componentType, value.length());
						for (int i = 0; i < value.length(); i++) {
							Object item = value.get(i);
							item = convertJsonValue(item, fm.componentTypeInfo);
							Array.set(array, i, item);
						}
						fm.setValue(this, array);
					} else {
						fm.setValue(this, null);
					}
				}
				for (FieldMeta fm : meta.modelFields) {
					currField = fm.name;
					if (!json.has(fm.name))
						continue;
					// An existing nested model is reused and read into, so keys missing from the
					// nested object keep their old values there.
					JSONObject value = json.isNull(fm.name) ? null : json.getJSONObject(fm.name);
					if (value != JSONObject.NULL && value != null) {
						ParcelJsonModel nestedModel = (ParcelJsonModel) fm.getValue(this);
						if (nestedModel == null) {
							nestedModel = (ParcelJsonModel) fm.typeInfo.newInstance();
							fm.setValue(this, nestedModel);
						}
						nestedModel.readFromJson(value);
					} else {
						fm.setValue(this, null);
					}
				}
				for (FieldMeta fm : meta.modelArrayFields) {
					currField = fm.name;
					if (!json.has(fm.name))
						continue;
					JSONArray value = json.optJSONArray(fm.name);
					if (value != JSONObject.NULL && value != null) {
						Object array = Array.newInstance(fm.componentType, value.length());
						for (int i = 0; i < value.length(); i++) {
							// Null entries stay null elements; each non-null entry gets a new
							// instance from the component type's no-arg constructor.
							JSONObject item = value.isNull(i) ? null : value.getJSONObject(i);
							ParcelJsonModel object = null;
							if (item != JSONObject.NULL && item != null) {
								object = (ParcelJsonModel) fm.componentTypeInfo.newInstance();
								object.readFromJson(item);
							}
							Array.set(array, i, object);
						}
						fm.setValue(this, array);
					} else {
						fm.setValue(this, null);
					}
				}
			} catch (Exception err) {
				// Any failure, including a conversion error, is rethrown with the class and the
				// last field name attempted.
				throw new SerializationException("Error reading object " + getClass().getName() + "." + currField + " from JSON Object", err);
			}
		}
		onAfterRead();
		return (T)this;
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private Parcel writeToParcel(Parcel p) {
		// Writes the class name, then each simple and array value via writeValue, then each model
		// as a 0/1 presence marker followed by its own nested record, then each model array as -1
		// for null or its length followed by a marker and nested record per element.
		onBeforeWrite();
		try {
			ClassMeta meta = getMeta(getClass());
			p.writeString(meta.className);
			for (FieldMeta fm : meta.simpleFields) {
				p.writeValue(fm.getValue(this));
			}
			for (FieldMeta fm : meta.arrayFields) {
				p.writeValue(fm.getValue(this));
			}
			for (FieldMeta fm : meta.modelFields) {
				ParcelJsonModel value = (ParcelJsonModel) fm.getValue(this);
				p.writeInt(value == null ? 0 : 1);
				if (value != null)
					value.writeToParcel(p);
			}
			for (FieldMeta fm : meta.modelArrayFields) {
				Object value = fm.getValue(this);
				if (value == null) {
					p.writeInt(-1);
				} else {
					int length = Array.getLength(value);
					p.writeInt(length);
					for (int i = 0; i < length; i++) {
						ParcelJsonModel item = (ParcelJsonModel) Array.get(value, i);
						p.writeInt(item == null ? 0 : 1);
						if (item != null)
							item.writeToParcel(p);
					}
				}
			}
		} catch (Exception err) {
			throw new SerializationException("Error writing object " + getClass().getName() + " to parcel", err);
		}
		return p;
	}

	/**
	 * Converts a value read from JSON to the field type
	 */
	private static Object convertJsonValue(Object value, TypeInfo typeInfo) {
		// Returns the value unchanged when its class is exactly the field type, e.g. an Integer
		// for an Integer field. An int field gets an Integer from JSON, which differs from
		// int.class, so it is parsed again: 5 becomes 5L and then (int)5.
		if (value == null) {
			return null;
		}
		if (value.getClass() == typeInfo.type) {
			return value;
		}
		// Integral and boolean targets go through a long parse, so JSON 1 becomes true, and an
		// enum field takes the constant with that ordinal through TypeInfo.convert.
		if (typeInfo.isIntegral() || typeInfo.isBoolean) {
			long longValue = Long.valueOf(value.toString());
			if (typeInfo.isBoolean)
				value = (longValue != 0);
			else if (typeInfo.isEnum) {
				value = typeInfo.convert(longValue);
			} else {
				if (typeInfo.isInt)
					value = (int)longValue;
				else if (typeInfo.isShort)
					value = (short)longValue;
				else if (typeInfo.isByte)
					value = (byte)longValue;
				else
					value = longValue;
			}
		} else if (typeInfo.isFloatingPoint()) {
			// Floating targets parse as double and narrow to float when needed, e.g. 2.5 becomes
			// 2.5f.
			double doubleValue = Double.valueOf(value.toString());
			if (typeInfo.isFloat)
				value = (float)doubleValue;
			else
				value = doubleValue;
		} else {
			// Any other target type whose class does not already match, such as a String field
			// holding a JSON number, is rejected.
			throw new SerializationException("Unknown json conversion from " + value.getClass().getSimpleName() + " to " + typeInfo.type.getSimpleName());
		}
		return value;
	}

	/**
	 * Reads the record writeToParcel produced, in the same group and field order, after checking
	 * that the stored class name equals this class's name. Nested models are built with their
	 * no-arg constructors and read recursively.
	 */
	@SuppressWarnings("unchecked")
	private <T extends ParcelJsonModel> T readFromParcel(Parcel p) {
		try {
			ClassMeta meta = getMeta(getClass());
			String className = p.readString();
			if (!meta.className.equals(className))
				throw new SerializationException("Restoring " + meta.className + " but data is " + className);
			for (FieldMeta fm : meta.simpleFields) {
				Object value = p.readValue(ParcelJsonModel.classLoader);
				// An Integer read for an enum field is taken as an ordinal; when no constant has
				// that ordinal the field is set to null.
				if (value instanceof Integer && fm.typeInfo.isEnum) {
					int enumOrdinal = (Integer)value;
					Object enumValue = null;
					for (Object constant : fm.typeInfo.enumConstants) {
						if (((Enum)constant).ordinal() == enumOrdinal) {
							enumValue = constant;
							break;
						}
					}
					value = enumValue;
				}
				fm.setValue(this, value);
			}
			for (FieldMeta fm : meta.arrayFields) {
				fm.setValue(this, p.readValue(ParcelJsonModel.classLoader));
			}
			for (FieldMeta fm : meta.modelFields) {
				ParcelJsonModel value = null;
				// A zero marker means the nested model was null; otherwise a new instance consumes
				// the nested record.
				if (p.readInt() != 0) {
					value = getMeta(fm.type).newModel();
					value.readFromParcel(p);
				}
				fm.setValue(this, value);
			}
			for (FieldMeta fm : meta.modelArrayFields) {
				int length = p.readInt();
				// A negative length is the null-array marker written by writeToParcel.
				if (length < 0) {
					fm.setValue(this, null);
					continue;
				}
				Object array = Array.newInstance(fm.componentType, length);
				for (int i = 0; i < length; i++) {
					ParcelJsonModel object = null;
					if (p.readInt() != 0) {
						object = fm.getNestedMeta().newModel();
						object.readFromParcel(p);
					}
					Array.set(array, i, object);
				}
				fm.setValue(this, array);
			}
		} catch (Exception err) {
			throw new SerializationException("Error reading object " + getClass().getName() + " from parcel", err);
		}
		onAfterRead();
		return (T)this;
	}
	
	@Override
	public String toString() {
		// Uses the short form, which prints array types without their elements.
		return describe(false);
	}

	/**
	 * This method is for debugging purposes<br>
	 * (possibly slow)!<br>
	 * NULL safe<br>
	 * @param withValues if true, than each array element will be printed
	 */
	private String describe(boolean withValues) {
		// Builds "serialName@hash {a:1, arr:[int], m:...}"; with withValues false a non-null array
		// prints as "arr:[int]" and a null one as "arr:[int (null)]".
		StringBuilder sb = new StringBuilder();
		ClassMeta meta = getMeta(getClass());
		sb.append(meta.serialName);
		sb.append("@").append(Integer.toHexString(hashCode()));
		// Without any fields only the name and hash are printed, with no braces.
		boolean hasFields = meta.simpleFields.length > 0 || meta.arrayFields.length > 0 || meta.modelFields.length > 0
			|| meta.modelArrayFields.length > 0;
		if (hasFields) {
			sb.append(" {");
			try {
				for (FieldMeta fm : meta.simpleFields) {
					sb.append(String.format("%s:%s, ", fm.name, fm.getValue(this)));
				}
				for (FieldMeta fm : meta.arrayFields) {
					Object array = fm.getValue(this);
					sb.append(String.format("%s:[%s", fm.name, ParcelJsonModel.simpleName(fm.componentType)));
					if (array != null && withValues) {
						// With withValues set, an array of 1 and 2 prints as "arr:[int@hash cnt=2
						// 1, 2]".
						sb.append('@').append(Integer.toHexString(array.hashCode()));
						int length = Array.getLength(array);
						sb.append(" cnt=").append(length).append(" ");
						for (int i = 0; i < length; i++) {
							if (i > 0)
								sb.append(", ");
							Object item = Array.get(array, i);
							sb.append(item == null ? "(null)" : item.toString());
						}
						sb.append("], ");
					} else {
						if (array == null)
							sb.append(" (null)");
						sb.append("], ");
					}
				}
				for (FieldMeta fm : meta.modelFields) {
					ParcelJsonModel m = (ParcelJsonModel)fm.getValue(this);
					// Nested models are described recursively with the same withValues setting.
					sb.append(String.format("%s:%s, ", fm.name, m == null ? "(null)" : m.describe(withValues)));
				}
				for (FieldMeta fm : meta.modelArrayFields) {
					Object array = fm.getValue(this);
					sb.append(String.format("%s:[%s", fm.name, ParcelJsonModel.simpleName(fm.componentType)));
					if (array != null && withValues) {
						sb.append('@').append(Integer.toHexString(array.hashCode()));
						int length = Array.getLength(array);
						sb.append(" cnt=").append(length).append(" ");
						for (int i = 0; i < length; i++) {
							if (i > 0)
								sb.append(", ");
							ParcelJsonModel m = (ParcelJsonModel)Array.get(array, i);
							sb.append(m == null ? "(null)" : m.describe(withValues));
						}
						sb.append("], ");
					} else {
						if (array == null)
							sb.append(" (null)");
						sb.append("], ");
					}
				}
			} catch (Exception err) {
				// Reflection errors are only printed, so the description is returned even when it
				// is partial.
				err.printStackTrace();
			}
			// Drops the trailing ", " left by the last field entry.
			sb.delete(sb.length() - 2, sb.length());
			sb.append("}");
		}
		return sb.toString();
	}

	/**
	 * Never, never use it for some logical suppositions
	 */
	static String simpleName(Class<?> clazz) {
		// Returns the part after the last dot, so java.lang.String gives String and
		// a.b.Outer$Inner gives Outer$Inner; primitive names such as int are returned as is.
		String name = clazz.getName();
		if (clazz.isPrimitive())
			return name;
		int lastDot = name.lastIndexOf('.');
		if (lastDot >= 0)
			name = name.substring(lastDot + 1);
		return name;
	}

	/**
	 * Replaces an empty nameValuePairs map of the JSONObject with a LinkedHashMap,
	 * so that keys keep their insertion order<br>
	 * Returns true if the map keeps the order
	 */
	private static boolean isLinkedNameValuePairs(JSONObject obj) {
		// When Flags.orderedJsonObjects is set the JSONObject is assumed ordered and left alone.
		if (Flags.orderedJsonObjects) {
			return true;
		}
		try {

			// The field handle is resolved once; if the JSONObject implementation has no such
			// field, false is returned from here on.
			if (jsonObjectNameValuePairsField == null) {
				jsonObjectNameValuePairsField = ReflectUtils.getField(JSONObject.class, "nameValuePairs");
			}
			if (!jsonObjectNameValuePairsField.exists) {
				return false;
			}
			Object nameValuePairs = jsonObjectNameValuePairsField.get(obj);
			if (nameValuePairs == null) {
				return false;
			}
			if (!(nameValuePairs instanceof Map)) {
				return false;
			}
			Map map = (Map)nameValuePairs;
			// Already an insertion-ordered map, so nothing needs replacing.
			if (map instanceof LinkedHashMap) {
				return true;
			}
			// A map that already holds entries is not replaced, since swapping it would lose them.
			if (!map.isEmpty()) {
				return false;
			}
			map = new LinkedHashMap();
			jsonObjectNameValuePairsField.set(obj, map);
			return true;
		} catch (Exception err) {
			// A failure to read or set the field is only logged and reported as false.
			AppLog.warn("Can't patch JSON object", err);
		}
		return false;
	}

	//////////////////////////////////////////////////////////////////////////////////////

	/**
	 * static shared access to &lt;init&gt; and all fields split by simple, array and model
	 */
	public static final class ClassMeta {
		/**
		 * Orders by the depth of the declaring class, superclasses first, then by SerializeField
		 * flags; Arrays.sort on objects is stable, so ties keep the order collected from
		 * getDeclaredFields.
		 */
		private static Comparator<FieldMeta> fieldComparator = new Comparator<FieldMeta>() {
			@Override
			public int compare(FieldMeta o1, FieldMeta o2) {
				int x = o1.declarationOrder - o2.declarationOrder;
				if (x == 0)
					x = o1.flags - o2.flags;
				return x;
			}
		};

		/**
		 * The no-arg constructor, made accessible so private ones work too; newModel calls it.
		 */
		public final Constructor<?> constructor;
		/**
		 * Full class name, written first to each parcel record and checked on reading.
		 */
		public final String className;
		/**
		 * The SerializeClass name when given, otherwise the simple class name; used as the default
		 * intent tag and in describe.
		 */
		public final String serialName;

		public final FieldMeta[] simpleFields;
		public final FieldMeta[] arrayFields;
		public final FieldMeta[] modelFields;
		public final FieldMeta[] modelArrayFields;

		/**
		 * Resolves the no-arg constructor, then walks the hierarchy from the topmost superclass
		 * below ParcelJsonModel down to clazz, assigning each class level one declarationOrder
		 * value and routing each chosen field into one of the four groups.
		 */
		public ClassMeta(Class<?> clazz) {
			Constructor<?> constructor;
			try {
				// Looks up a declared constructor first and falls back to getConstructor; a
				// missing no-arg constructor fails here, on the first getMeta for the class.
				constructor = clazz.getDeclaredConstructor();
			} catch (Exception err) {
				try {
					constructor = clazz.getConstructor();
				} catch (Exception err2) {
					throw new SerializationException("Can't find " + clazz.getName() + "<init>()", err2);
				}
			}
			this.constructor = constructor;
			this.constructor.setAccessible(true);

			className = clazz.getName();

			ArrayList<FieldMeta> simple = new ArrayList<FieldMeta>();
			ArrayList<FieldMeta> arrays = new ArrayList<FieldMeta>();
			ArrayList<FieldMeta> models = new ArrayList<FieldMeta>();
			ArrayList<FieldMeta> modelarrays = new ArrayList<FieldMeta>();
			ArrayList<Field> rejectedFields = new ArrayList<Field>();
			SerializeClass cm = clazz.getAnnotation(SerializeClass.class);
			String sName = null;
			if (cm != null) {
				sName = cm.name();
			}
			// An empty or absent annotation name falls back to the simple class name.
			if (TextUtils.isEmpty(sName)) {
				serialName = ParcelJsonModel.simpleName(clazz);
			} else {
				serialName = sName;
			}
			// collect all deserializeFields declared in parent classes
			Stack<Class<?>> clazzes = new Stack<Class<?>>();
			// The stack makes superclass fields come first, e.g. Base then Child gives Base fields
			// order 0 and Child fields order 1.
			while (clazz != null && clazz != ParcelJsonModel.class && clazz != Object.class) {
				clazzes.push(clazz);
				clazz = clazz.getSuperclass();
			}
			int declarationOrder = 0;
			while (!clazzes.empty()) {
				Class<?> currentClass = clazzes.pop();
				cm = currentClass.getAnnotation(SerializeClass.class);
				// SerializeClass is checked separately for each class in the chain, so a
				// superclass without it contributes only its annotated fields.
				boolean classIsSerialize = cm != null && cm.allFields();
				for (Field f : currentClass.getDeclaredFields()) {
					if (classIsSerialize && f.isAnnotationPresent(SerializeIgnore.class))
						continue;
					boolean isSerialize = f.isAnnotationPresent(SerializeField.class);
					/*
					 * final or static fields are rejected,
					 * unless the field is annotated as SerializeField
					 */
					if (classIsSerialize || isSerialize || f.isAnnotationPresent(SerializeRequired.class)) {
						// Final or static fields chosen through allFields or SerializeRequired are
						// skipped; only SerializeField admits them.
						if ((Modifier.isFinal(f.getModifiers()) || Modifier.isStatic(f.getModifiers())) && !isSerialize) {
							continue;
						}
						FieldMeta fc = new FieldMeta(f, declarationOrder);
						// A model field and an array of models each get their own group; any other
						// array goes to arrays, and everything else is simple.
						if (fc.isModel)
							models.add(fc);
						else if (fc.type.isArray() && fc.componentIsModel)
							modelarrays.add(fc);
						else if (fc.type.isArray())
							arrays.add(fc);
						else
							simple.add(fc);
					}
				}
				declarationOrder++;
			}
			simpleFields = new FieldMeta[simple.size()];
			ClassMeta.sortFields(simple, simpleFields);
			arrayFields = new FieldMeta[arrays.size()];
			ClassMeta.sortFields(arrays, arrayFields);
			modelFields = new FieldMeta[models.size()];
			ClassMeta.sortFields(models, modelFields);
			modelArrayFields = new FieldMeta[modelarrays.size()];
			ClassMeta.sortFields(modelarrays, modelArrayFields);
		}

		/**
		 * Copies the list into the pre-sized array and sorts it in place with fieldComparator.
		 */
		private static void sortFields(ArrayList<FieldMeta> src, FieldMeta[] a) {
			src.toArray(a);
			Arrays.sort(a, fieldComparator);
		}

		/**
		 * Creates an instance through the cached constructor and wraps any reflective failure in a
		 * RuntimeException.
		 */
		public final ParcelJsonModel newModel() {
			try {
				return (ParcelJsonModel)this.constructor.newInstance();
			} catch (Exception err) {
				throw new RuntimeException("call to <init>() failed", err);
			}
		}
	}

	/**
	 * Reflection info of a single serialized field
	 */
	public static final class FieldMeta {
		/**
		 * Captures the field's type information once, makes the field accessible, and takes
		 * customName and flags from SerializeField when present; componentType and the component
		 * fields stay null or false for non-array fields.
		 */
		public FieldMeta(Field field, int declarationOrder) {
			this.field = field;
			this.field.setAccessible(true);
			this.name = field.getName();
			this.type = field.getType();
			this.typeName = this.type.getName();
			this.typeInfo = new TypeInfo(this.type);
			this.isModel = typeInfo.isModel;
			this.componentType = this.type.getComponentType();
			this.isRequired = field.isAnnotationPresent(SerializeRequired.class);
			this.declarationOrder = declarationOrder;
			SerializeField sf = field.getAnnotation(SerializeField.class);
			// customName is passed to ValueSource getters together with the field name in
			// readFrom.
			if (sf != null && sf.value() != null) {
				this.customName = sf.value();
			} else {
				this.customName = null;
			}
			if (sf != null) {
				this.flags = sf.flags();
			} else {
				this.flags = 0;
			}
			if (this.componentType == null) {
				componentName = null;
				componentIsModel = false;
				componentTypeInfo = null;
			} else {
				componentTypeInfo = new TypeInfo(this.componentType);
				componentName = componentType.getName();
				componentIsModel = componentTypeInfo.isModel;
			}
		}

		public final Field field;
		public final Class<?> type;
		public final TypeInfo typeInfo;
		public final boolean isModel;
		public final String typeName;
		public final String customName;
		public final int declarationOrder;

		public final Class<?> componentType;
		public final TypeInfo componentTypeInfo;
		public final boolean componentIsModel;
		public final String componentName;

		public final String name;
		public final boolean isRequired;
		/**
		 * {@link SerializeField#flags()} value
		 */
		public final int flags;

		private ClassMeta cachedMeta;

		/**
		 * Resolves the element type's ClassMeta on first use and caches it; synchronized so
		 * concurrent readers set it only once.
		 */
		public final synchronized ClassMeta getNestedMeta() {
			if (this.cachedMeta == null)
				this.cachedMeta = ParcelJsonModel.getMeta(this.componentType);
			return this.cachedMeta;
		}

		public final Object getValue(Object t) throws IllegalAccessException {
			return this.field.get(t);
		}

		/**
		 * A null value for a primitive field stores that type's default from
		 * primitivesDefaultValues instead, since reflection cannot assign null there.
		 */
		public final void setValue(Object t, Object v) throws IllegalAccessException {
			try {
				if (v == null && typeInfo.isPrimitive) {
					field.set(t, ParcelJsonModel.primitivesDefaultValues.get(type));
				} else {
					field.set(t, v);
				}
			} catch (IllegalArgumentException iae) {
				// The mismatched types are logged before the exception is rethrown to the caller.
				AppLog.debug("Can't set %s to %s", v == null ? "null" : v.getClass().getSimpleName(), type.getSimpleName());
				throw iae;
			}
		}
	}

	/**
	 * Precomputed facts about one type: primitive or boxed numeric kind, boolean, enum with its
	 * constants, array, String, or model, plus the valueOf method and the no-arg constructor.
	 */
	public static final class TypeInfo {
		public TypeInfo(Class<?> s) {
			type = s;
			isPrimitive = s.isPrimitive();
			isByte = s == byte.class || s == Byte.class;
			isShort = s == short.class || s == Short.class;
			isInt = s == int.class || s == Integer.class;
			isLong = s == long.class || s == Long.class;
			isFloat = s == float.class || s == Float.class;
			isDouble = s == double.class || s == Double.class;
			isBoolean = s == boolean.class || s == Boolean.class;
			isEnum = s.isEnum();
			enumConstants = s.getEnumConstants();
			isArray = s.isArray();
			isString = s == String.class;
			// True for ParcelJsonModel itself and every subclass.
			isModel = ParcelJsonModel.class.isAssignableFrom(s);
			// Set only for byte, short, int and long and their boxed forms; every other type gets
			// null.
			valueOfMethod = ParcelJsonModel.valueOfMethods.get(s);
			Constructor<?> c = null;
			if (!this.isPrimitive) {
				try {
					// A missing no-arg constructor is tolerated here and reported only when
					// newInstance is called.
					c = type.getDeclaredConstructor();
					c.setAccessible(true);
				} catch (NoSuchMethodException nsme) {
				}
			}
			this.constructor = c;
		}

		public final Class<?> type;
		public final boolean isPrimitive;
		public final boolean isArray;
		public final boolean isByte;
		public final boolean isShort;
		public final boolean isInt;
		public final boolean isLong;
		public final boolean isFloat;
		public final boolean isDouble;
		public final boolean isBoolean;
		public final boolean isEnum;
		public final Object[] enumConstants;
		public final boolean isString;
		public final boolean isModel;
		public final Method valueOfMethod;
		private final Constructor<?> constructor;

		/**
		 * Enums count as integral because they are stored as ordinals.
		 */
		public final boolean isIntegral() {
			return this.isInt || this.isLong || this.isByte || this.isShort || this.isEnum;
		}

		public final boolean isFloatingPoint() {
			return isFloat || isDouble;
		}

		/**
		 * For enums, maps a Long or Integer ordinal to its constant, so ordinal 2 gives the third
		 * constant; an ordinal with no match falls back to the first constant. Other types call
		 * the static valueOf(String) from valueOfMethods on the input.
		 */
		public final Object convert(Object input) {
			if (isEnum) {
				int enumOrdinal = input instanceof Long ? (int)((Long)input).longValue() : ((Integer)input).intValue();
				for (Object constant : enumConstants) {
					if (((Enum<?>)constant).ordinal() == enumOrdinal) {
						return constant;
					}
				}
				return this.enumConstants[0];
			}
			try {
				return valueOfMethod.invoke(null, input);
			} catch (Exception err) {
				throw new RuntimeException(err);
			}
		}

		/**
		 * Throws when no no-arg constructor was found; if the constructor itself throws, the error
		 * is logged and null is returned.
		 */
		public final Object newInstance() {
			if (constructor == null)
				throw new RuntimeException("Class " + this.type.getName() + " has not default constructor");
			Object instance = null;
			try {
				instance = constructor.newInstance();
			} catch (Exception err) {
				AppLog.error("Can't create instance of %s", err, this.type.getName());
			}
			return instance;
		}
	}

	/**
	 * Set from App.instance in the static block and passed to Parcel.readValue for resolving
	 * stored classes.
	 */
	private static ClassLoader classLoader;
	/**
	 * valueOf(String) methods used by TypeInfo.convert to parse the items of '|'-separated arrays
	 * in readFrom.
	 */
	static HashMap<Class<?>, Method> valueOfMethods = new HashMap<Class<?>, Method>();
	/**
	 * Values that setValue stores in primitive fields instead of null.
	 */
	static HashMap<Class<?>, Object> primitivesDefaultValues;

	static {
		// Primitive and boxed integral types share the boxed class's valueOf(String) method.
		try {
			valueOfMethods.put(byte.class, Byte.class.getMethod("valueOf", String.class));
			valueOfMethods.put(short.class, Short.class.getMethod("valueOf", String.class));
			valueOfMethods.put(int.class, Integer.class.getMethod("valueOf", String.class));
			valueOfMethods.put(long.class, Long.class.getMethod("valueOf", String.class));

			valueOfMethods.put(Byte.class, Byte.class.getMethod("valueOf", String.class));
			valueOfMethods.put(Short.class, Short.class.getMethod("valueOf", String.class));
			valueOfMethods.put(Integer.class, Integer.class.getMethod("valueOf", String.class));
			valueOfMethods.put(Long.class, Long.class.getMethod("valueOf", String.class));
		} catch (NoSuchMethodException nsme) {
			nsme.printStackTrace();
		}
		for (Method m : valueOfMethods.values()) {
			m.setAccessible(true);
		}
		primitivesDefaultValues = new HashMap<Class<?>, Object>();
		primitivesDefaultValues.put(byte.class, (byte)0);
		primitivesDefaultValues.put(short.class, (short)0);
		primitivesDefaultValues.put(int.class, 0);
		primitivesDefaultValues.put(long.class, (long)0);
		primitivesDefaultValues.put(boolean.class, false);
		primitivesDefaultValues.put(double.class, (double)0);
		primitivesDefaultValues.put(float.class, (float)0);

		itemsByClass = new HashMap<Class<?>, ClassMeta>();
		itemsByClassName = new HashMap<String, ClassMeta>();

		// Requires App.instance to exist when this class is first loaded.
		classLoader = App.instance.getClassLoader();
	}

	/**
	 * Returns the cached ClassMeta or builds and stores it under the class lock, so each class is
	 * analyzed once.
	 */
	public static synchronized ClassMeta getMeta(Class<?> clazz) {
		ClassMeta m = itemsByClass.get(clazz);
		if (m == null) {
			m = new ClassMeta(clazz);
			itemsByClass.put(clazz, m);
			itemsByClassName.put(clazz.getName(), m);
		}
		return m;
	}

	/**
	 * Stores this model's parcel record as a byte array extra under tag, or under serialName when
	 * tag is null or empty; the Parcel is recycled even when writing throws.
	 */
	public final Intent putIntoIntent(Intent i, String tag) {
		if (TextUtils.isEmpty(tag))
			tag = ParcelJsonModel.getMeta(getClass()).serialName;
		Parcel p = Parcel.obtain();
		try {
			writeToParcel(p);
			p.setDataPosition(0);
			i.putExtra(tag, p.marshall());
		} finally {
			p.recycle();
		}
		return i;
	}

	/**
	 * Copies field values by writing this model to a Parcel and reading it into dst, which must be
	 * exactly the same class; dst gets its onAfterRead call from readFromParcel.
	 */
	public final void copyTo2(ParcelJsonModel dst) {
		if (dst.getClass() != this.getClass())
			throw new RuntimeException("Can't do copyTo() from " + getClass() + " to " + dst.getClass());
		Parcel p = Parcel.obtain();
		try {
			writeToParcel(p);
			p.setDataPosition(0);
			dst.readFromParcel(p);
		} finally {
			p.recycle();
		}
	}

	/**
	 * A null or unparsable string is logged and read as null JSON, which leaves all fields as they
	 * are and only runs onAfterRead.
	 */
	public final <T extends ParcelJsonModel> T fromJson(String s) {
		JSONObject jo = null;
		if (s != null) {
			try {
				jo = new JSONObject(s);
			} catch (Exception err) {
				AppLog.warn("json deserialize error", err);
			}
		}
		return readFromJson(jo);
	}

	/**
	 * Reads simple fields and arrays of simple values from a key/value source.
	 * Arrays are stored as strings of '|'-separated items
	 */
	@SuppressWarnings("unchecked")
	public final <T extends ParcelJsonModel> T readFrom(ValueSource source) {
		// Fields missing from source are skipped; a ClassCastException on one simple field is
		// logged and the loop continues with the next field.
		try {
			ClassMeta meta = getMeta(getClass());
			for (FieldMeta fm : meta.simpleFields) {
				TypeInfo info = fm.typeInfo;
				if (!source.has(fm.name))
					continue;
				try {
					Object value;
					if (info.isInt)
						value = source.getInt(fm.name, fm.customName);
					else if (info.isBoolean)
						value = source.getInt(fm.name, fm.customName) != 0;
					else if (info.isDouble)
						value = source.getDouble(fm.name, fm.customName);
					else if (info.isFloat)
						value = source.getFloat(fm.name, fm.customName);
					else if (info.isString)
						value = source.getString(fm.name, fm.customName);
					else if (info.isLong)
						value = source.getLong(fm.name, fm.customName);
					else if (info.isByte)
						value = (byte)source.getShort(fm.name, fm.customName);
					else if (info.isShort)
						value = source.getShort(fm.name, fm.customName);
					else if (!info.isEnum)
						throw new SerializationException("Unsupported type " + fm.typeName + " of field " + getClass().getName() + "." + fm.name);
					else
						value = source.getInt(fm.name, fm.customName);
					if (info.isEnum)
						value = info.convert(value);
					fm.setValue(this, value);
				} catch (ClassCastException cce) {
					AppLog.warn("deserialization of %s.%s failed", cce, getClass(), fm.name);
				}
			}
			for (FieldMeta fm : meta.arrayFields) {
				if (!source.has(fm.name))
					continue;
				// The first character is skipped and items end at each '|', e.g. "|1|2|" yields
				// the items "1" and "2".
				String s = source.getString(fm.name, fm.customName);
				int length = s.length();
				// count the items between '|' separators
				int count = 0;
				// Counts separators after the first character; for "|1|2|" it finds positions 2
				// and 4, so count is 2 and the array has two slots.
				for (int i = 1; i < length; i++) {
					i = s.indexOf('|', i);
					if (i < 0)
						break;
					count++;
				}
				Object value = Array.newInstance(fm.componentType, count);
				int index = 0;
				int end;
				for (int start = 1; start < length; start = end) {
					end = s.indexOf('|', start);
					if (end < 0)
						break;
					String item = s.substring(start, end);
					// Moves past the separator so the next item starts right after it.
					end++;
					// Each item is a String converted through TypeInfo.convert, so only types with
					// a valueOf entry or enums can be parsed.
					Array.set(value, index, fm.componentTypeInfo.convert(item));
					index++;
				}
				fm.setValue(this, value);
			}
		} catch (Exception err) {
			throw new SerializationException("DeSerialization of " + getClass().getName() + " failed", err);
		}
		onAfterRead();
		return (T)this;
	}

	/**
	 * Don't forget about multi-threading :), highly recommended do not modify
	 * object until deep copy completes
	 */
	@SuppressWarnings("unchecked")
	public final <T extends ParcelJsonModel> T copy() {
		// Builds a new instance through the no-arg constructor and deep-copies it group by group;
		// nested models are copied recursively, and each copy runs its own onAfterRead.
		ParcelJsonModel result = null;
		try {
			ClassMeta meta = ParcelJsonModel.getMeta(getClass());
			result = meta.newModel();
			for (FieldMeta fm : meta.simpleFields) {
				// Simple values are assigned directly, so the copy shares the same value objects.
				fm.setValue(result, fm.getValue(this));
			}
			for (FieldMeta fm : meta.arrayFields) {
				// Only arrays of primitives or Strings can be copied; any other element type
				// aborts the whole copy.
				if (!fm.componentTypeInfo.isPrimitive && !fm.componentTypeInfo.isString) {
					throw new SerializationException(String.format("Field '%s' of '%s' have non primitive array, copy failed", fm.name, meta.className));
				}
				Object value = fm.getValue(this);
				if (value == null) {
					fm.setValue(result, null);
				} else {
					int length = Array.getLength(value);
					Object arrayCopy = Array.newInstance(fm.componentType, length);
					for (int i = 0; i < length; i++) {
						Object item = Array.get(value, i);
						// Null elements are left as the new array's default null.
						if (item != null) {
							Array.set(arrayCopy, i, item);
						}
					}
					fm.setValue(result, arrayCopy);
				}
			}
			for (FieldMeta fm : meta.modelFields) {
				ParcelJsonModel value = (ParcelJsonModel)fm.getValue(this);
				if (value == null) {
					fm.setValue(result, null);
				} else {
					fm.setValue(result, value.copy());
				}
			}
			for (FieldMeta fm : meta.modelArrayFields) {
				Object value = fm.getValue(this);
				if (value == null) {
					fm.setValue(result, null);
				} else {
					int length = Array.getLength(value);
					Object arrayCopy = Array.newInstance(fm.componentType, length);
					for (int i = 0; i < length; i++) {
						Object item = Array.get(value, i);
						if (item == null)
							continue;
						// Each non-null element becomes an independent deep copy; null elements
						// stay null.
						item = ((ParcelJsonModel)item).copy();
						Array.set(arrayCopy, i, item);
					}
					fm.setValue(result, arrayCopy);
				}
			}
		} catch (Exception err) {
			throw new SerializationException("Error copy object " + getClass().getName(), err);
		}
		// Runs only on the outermost result here; nested copies already had theirs.
		result.onAfterRead();
		return (T)result;
	}

	// override this if your want modify model before it is written
	public void onBeforeWrite() {
	}

	// override this if your want modify restored model
	public void onAfterRead() {
	}

	/**
	 * Reflection to json
	 */
	public final JSONObject toJson() {
		// Builds a JSONObject whose keys follow the sorted field groups when ordering is
		// available; booleans become 1/0 and enums become ordinals, which convertJsonValue reads
		// back.
		String currField = null;
		onBeforeWrite();
		ClassMeta meta = ParcelJsonModel.getMeta(getClass());
		try {
			JSONObject obj = new JSONObject();
			// Called on the fresh, empty object so the internal map can still be swapped for an
			// ordered one.
			isLinkedNameValuePairs(obj);
			for (FieldMeta cf : meta.simpleFields) {
				currField = cf.name;
				Object value = cf.getValue(this);
				if (value == null) {
					obj.put(cf.name, JSONObject.NULL);
				} else if (cf.typeInfo.isBoolean) {
					obj.put(cf.name, ((Boolean)value) ? 1 : 0);
				} else if (cf.typeInfo.isEnum) {
					obj.put(cf.name, ((Enum<?>)value).ordinal());
				} else if (cf.typeInfo.isIntegral() || cf.typeInfo.isFloatingPoint() || cf.typeInfo.isString) {
					obj.put(cf.name, value);
				} else {
					throw new SerializationException("Unsupported type " + cf.typeName + " of field " + getClass().getName() + "." + cf.name);
				}
			}
			for (FieldMeta cf : meta.arrayFields) {
				currField = cf.name;
				Object value = cf.getValue(this);
				if (value == null) {
					obj.put(cf.name, JSONObject.NULL);
					continue;
				}
				TypeInfo info = cf.componentTypeInfo;
				// Arrays of numbers, booleans and enums are supported; String and other element
				// types are rejected here even though copy accepts String arrays.
				if (info.isIntegral() || info.isFloatingPoint() || info.isBoolean) {
					JSONArray array = new JSONArray();
					int length = Array.getLength(value);
					for (int i = 0; i < length; i++) {
						Object item = Array.get(value, i);
						if (item == null) {
							array.put(JSONObject.NULL);
						} else {
							if (info.isEnum) {
								item = ((Enum<?>)item).ordinal();
							} else if (info.isBoolean) {
								item = ((Boolean)item) ? 1 : 0;
							}
							array.put(item);
						}
					}
					obj.put(cf.name, array);
				} else {
					throw new SerializationException("Serializing of " + cf.componentName + "[] does not supported");
				}
			}
			for (FieldMeta cf : meta.modelFields) {
				currField = cf.name;
				Object value = cf.getValue(this);
				if (value == null) {
					obj.put(cf.name, JSONObject.NULL);
				} else {
					// Nested models are converted recursively, so each of them runs its own
					// onBeforeWrite.
					obj.put(cf.name, ((ParcelJsonModel)value).toJson());
				}
			}
			for (FieldMeta cf : meta.modelArrayFields) {
				currField = cf.name;
				Object value = cf.getValue(this);
				if (value == null) {
					obj.put(cf.name, JSONObject.NULL);
				} else {
					JSONArray array = new JSONArray();
					int length = Array.getLength(value);
					for (int i = 0; i < length; i++) {
						Object item = Array.get(value, i);
						if (item == null) {
							array.put(JSONObject.NULL);
						} else {
							array.put(((ParcelJsonModel)item).toJson());
						}
					}
					obj.put(cf.name, array);
				}
			}
			return obj;
		} catch (IllegalAccessException iae) {
			// Both reflection and JSON errors are wrapped with the last field name attempted.
			throw new SerializationException("Serializing problems for " + currField, iae);
		} catch (JSONException e) {
			throw new SerializationException("Serializing problems for " + currField, e);
		}
	}
}
