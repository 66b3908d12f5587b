package unnamed;

public final class TextUtil {
	private TextUtil() {
	}

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}
}
