package unnamed;

/**
 * A key/value source that {@link ParcelJsonModel#readFrom(ValueSource)} reads fields from.
 * customName is the {@link SerializeField#value()} of the field.
 */
public interface ValueSource {
	boolean has(String name);

	int getInt(String name, String customName);

	long getLong(String name, String customName);

	short getShort(String name, String customName);

	float getFloat(String name, String customName);

	double getDouble(String name, String customName);

	String getString(String name, String customName);
}
