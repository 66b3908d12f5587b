/*
 * Runs the model base class under Robolectric against small annotated models: Sample covers every
 * field kind, Plain and Child test how fields are chosen by annotation and inheritance, and
 * MapSource plays a caller's key/value source. The tests cover writing (toJson, putIntoIntent,
 * toString), reading (fromJson, readFrom) and copying (copy, copyTo2). Round trips are mostly
 * checked by comparing JSON text. Each test builds its own models through sample(), so results
 * don't depend on test order.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParcelJsonModelTest {
	/**
	 * Enums are written as ordinals, so BLUE becomes 2, and an out-of-range ordinal such as 9
	 * reads back as RED, the first constant.
	 */
	enum Color { RED, GREEN, BLUE }

	@SerializeClass
	public static class Point extends ParcelJsonModel {
		int x;
		int y;
	}

	/**
	 * The serial name Sample is the extra key putIntoIntent falls back to when it is given an
	 * empty key.
	 */
	@SerializeClass(name = "Sample")
	public static class Sample extends ParcelJsonModel {
		int count;
		long big;
		boolean flag;
		Color color;
		String label;
		int[] numbers;
		boolean[] switches;
		Point origin;
		Point[] path;
		/**
		 * Kept out of JSON by SerializeIgnore and set only by onAfterRead, so tests use it to see
		 * that a read or copy ran the hook.
		 */
		@SerializeIgnore boolean restored;

		@Override
		public void onBeforeWrite() {
			// The trim changes the model itself before it is written, so " padded " is written as
			// padded.
			if (label != null)
				label = label.trim();
		}

		@Override
		public void onAfterRead() {
			restored = true;
		}
	}

	/**
	 * Lacks SerializeClass, so only annotated fields are chosen: chosen, required and the static
	 * staticChosen, while left is skipped and finalRequired is not among the chosen names either.
	 */
	public static class Plain extends ParcelJsonModel {
		@SerializeField int chosen;
		@SerializeRequired int required;
		int left;
		@SerializeField static int staticChosen;
		@SerializeRequired final int finalRequired = 1;
	}

	/**
	 * With SerializeClass and allFields on by default, own is added after the parent's fields,
	 * while the final constant and the ignored field are left out.
	 */
	@SerializeClass
	public static class Child extends Plain {
		int own;
		final int constant = 2;
		@SerializeIgnore int ignored;
	}

	/**
	 * String arrays are refused, so toJson on this class throws SerializationException.
	 */
	@SerializeClass
	public static class WithStrings extends ParcelJsonModel {
		String[] names = {"a"};
	}

	/**
	 * Boxed Integer arrays are refused too, and copy throws SerializationException.
	 */
	@SerializeClass
	public static class WithBoxed extends ParcelJsonModel {
		Integer[] values = {1};
	}

	/** The caller's key/value source: values kept as text */
	static class MapSource implements ValueSource {
		final Map<String, String> map = new HashMap<>();

		MapSource put(String name, String value) {
			map.put(name, value);
			return this;
		}

		public boolean has(String name) { return map.containsKey(name); }
		/**
		 * Values are parsed from text, so an unparsable entry throws here; customName is not used
		 * by this source.
		 */
		public int getInt(String name, String customName) { return Integer.parseInt(map.get(name)); }
		public long getLong(String name, String customName) { return Long.parseLong(map.get(name)); }
		public short getShort(String name, String customName) { return Short.parseShort(map.get(name)); }
		public float getFloat(String name, String customName) { return Float.parseFloat(map.get(name)); }
		public double getDouble(String name, String customName) { return Double.parseDouble(map.get(name)); }
		public String getString(String name, String customName) { return map.get(name); }
	}

	/**
	 * Fills each kind once: 1L << 40 is 1099511627776, beyond int range, so big tests long
	 * handling; label stays null and path ends with a null element to test writing nulls.
	 */
	private static Sample sample() {
		Sample s = new Sample();
		s.count = 5;
		s.big = 1L << 40;
		s.flag = true;
		s.color = Color.BLUE;
		s.label = null;
		s.numbers = new int[] {1, 2, 3};
		s.switches = new boolean[] {true, false};
		s.origin = new Point();
		s.origin.x = 7;
		s.path = new Point[] {new Point(), null};
		s.path[0].y = 9;
		return s;
	}

	@Test
	public void startsFromManifest() {
		assertSame(RuntimeEnvironment.getApplication(), App.instance);
	}

	@Test
	public void toJsonWritesEveryKind() throws Exception {
		JSONObject json = sample().toJson();
		assertEquals(5, json.getInt("count"));
		assertEquals(1L << 40, json.getLong("big"));
		// Booleans are written as 1 or 0 rather than true or false.
		assertEquals(1, json.get("flag"));
		assertEquals(2, json.get("color"));
		assertSame(JSONObject.NULL, json.get("label"));
		assertEquals("[1,2,3]", json.getJSONArray("numbers").toString());
		assertEquals("[1,0]", json.getJSONArray("switches").toString());
		assertEquals(7, json.getJSONObject("origin").getInt("x"));
		assertEquals(9, json.getJSONArray("path").getJSONObject(0).getInt("y"));
		assertTrue(json.getJSONArray("path").isNull(1));
		assertFalse(json.has("restored"));
	}

	@Test
	public void fromJsonReadsBackAndConvertsText() {
		Sample original = sample();
		String text = original.toJson().toString();
		Sample read = new Sample().fromJson(text);
		// Equal JSON text after writing, reading and writing again shows that no field was lost.
		assertEquals(text, read.toJson().toString());
		assertTrue(read.restored);

		// Text values are converted: "42" becomes 42, "7" becomes 7L and "0" becomes false.
		Sample converted = new Sample().fromJson("{\"count\":\"42\",\"big\":\"7\",\"flag\":\"0\"}");
		assertEquals(42, converted.count);
		assertEquals(7L, converted.big);
		assertFalse(converted.flag);
	}

	@Test
	public void putIntoIntentStoresParcelBytes() {
		Sample s = sample();
		Intent intent = s.putIntoIntent(new Intent(), "tag");
		byte[] bytes = intent.getByteArrayExtra("tag");
		Parcel p = Parcel.obtain();
		// The extra holds marshalled Parcel bytes, which begin with the model's class name as a
		// string.
		p.unmarshall(bytes, 0, bytes.length);
		p.setDataPosition(0);
		assertEquals(Sample.class.getName(), p.readString());
		p.recycle();

		assertTrue(s.putIntoIntent(new Intent(), "").hasExtra("Sample"));
	}

	@Test
	public void copyTo2CopiesThroughParcel() {
		Sample original = sample();
		Sample dst = new Sample();
		original.copyTo2(dst);
		assertEquals(original.toJson().toString(), dst.toJson().toString());
		assertEquals(Color.BLUE, dst.color);
		assertTrue(dst.restored);
		// The destination must be the same class, so copying a Sample into a Point throws.
		assertThrows(RuntimeException.class, () -> original.copyTo2(new Point()));
	}

	@Test
	public void copyIsDeep() {
		Sample original = sample();
		Sample copy = original.copy();
		assertNotSame(original.origin, copy.origin);
		assertNotSame(original.numbers, copy.numbers);
		assertNotSame(original.path[0], copy.path[0]);
		assertEquals(original.toJson().toString(), copy.toJson().toString());
		assertTrue(copy.restored);
	}

	@Test
	public void readFromReadsSimpleFieldsAndArrays() {
		// An array comes as one string with its values between bars, so "|4|5|6|" gives {4, 5, 6},
		// and color "1" gives GREEN by ordinal.
		Sample s = new Sample().readFrom(new MapSource().put("count", "3").put("big", "8").put("flag", "1")
				.put("color", "1").put("label", "hi").put("numbers", "|4|5|6|"));
		assertEquals(3, s.count);
		assertEquals(8L, s.big);
		assertTrue(s.flag);
		assertEquals(Color.GREEN, s.color);
		assertEquals("hi", s.label);
		assertArrayEquals(new int[] {4, 5, 6}, s.numbers);
		assertTrue(s.restored);
	}

	@Test
	public void toStringDescribesFieldsAndNestedModels() {
		String text = sample().toString();
		assertTrue(text, text.startsWith("Sample@"));
		assertTrue(text, text.contains("count:5, "));
		// Arrays show only their element type, while nested models show class name, an @ and their
		// own fields in braces.
		assertTrue(text, text.contains("numbers:[int], "));
		assertTrue(text, text.contains("origin:ParcelJsonModelTest$Point@"));
		assertTrue(text, text.contains("{x:7, y:0}"));
	}

	@Test
	public void getMetaChoosesFieldsParentsFirst() {
		List<String> names = new ArrayList<>();
		for (ParcelJsonModel.FieldMeta fm : ParcelJsonModel.getMeta(Child.class).simpleFields)
			names.add(fm.name);
		// Parent fields come first, in the order chosen, followed by the child's own.
		assertEquals(List.of("chosen", "required", "staticChosen", "own"), names);
	}

	@Test
	public void fromJsonKeepsAbsentClearsNullAndUpdatesNestedInPlace() {
		Sample s = sample();
		s.label = "kept";
		Point origin = s.origin;
		// The absent label is kept, null resets count to 0 and numbers to null, and the nested
		// object updates the existing Point in place, so x stays 7 and y becomes 3.
		s.fromJson("{\"count\":null,\"numbers\":null,\"origin\":{\"y\":3}}");
		assertEquals("kept", s.label);
		assertEquals(0, s.count);
		assertNull(s.numbers);
		assertSame(origin, s.origin);
		assertEquals(7, s.origin.x);
		assertEquals(3, s.origin.y);

		// Text that isn't JSON leaves the model unchanged without an exception.
		s.fromJson("not json");
		assertEquals("kept", s.label);
	}

	@Test
	public void fromJsonRejectsBadValuesAndDefaultsBadOrdinals() {
		SerializationException err = assertThrows(SerializationException.class,
				() -> new Sample().fromJson("{\"count\":\"many\"}"));
		// The message ends with the field name and the source it failed to read.
		assertTrue(err.getMessage(), err.getMessage().endsWith(".count from JSON Object"));
		assertEquals(Color.RED, new Sample().<Sample>fromJson("{\"color\":9}").color);
	}

	@Test
	public void unsupportedArraysAreRefused() {
		assertThrows(SerializationException.class, () -> new WithStrings().toJson());
		assertThrows(SerializationException.class, () -> new WithBoxed().copy());
	}

	@Test
	public void onBeforeWriteRunsBeforeWriting() {
		Sample s = sample();
		s.label = " padded ";
		assertEquals("padded", s.toJson().optString("label"));
	}
}
