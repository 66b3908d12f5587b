package unnamed;

import android.text.TextUtils;

public final class TextUtil {
	private TextUtil() {
	}

	public static boolean isEmpty(CharSequence s) {
		return TextUtils.isEmpty(s);
	}
}
