/*
 * Maps raw key codes onto one set of codes and keeps a bit mask of the keys held down.
 */
package tools;

public final class KeyFlags {
	private static int flags = 0;

	public static void setFlag(int keyCode) {
		flags |= flagForKey(keyCode);
	}

	public static void clearFlag(int keyCode) {
		flags &= ~flagForKey(keyCode);
	}

	private static int flagForKey(int keyCode) {
		// Codes -1 to -5 map to bits 1, 2, 4, 8 and 16; any other code yields 0, so setting or
		// clearing it leaves the mask unchanged.
		switch (keyCode) {
			case -5:
				return 16;
			case -4:
				return 8;
			case -3:
				return 4;
			case -2:
				return 2;
			case -1:
				return 1;
			default:
				return 0;
		}
	}

	/**
	 * Keypad codes 50, 56, 52, 54 and 53 fold onto -1 to -5; unlisted codes become 0.
	 */
	public static int normalizeKey(int keyCode) {
		switch (keyCode) {
			case -6:
				return -6;
			case -5:
			case 53:
				return -5;
			case -4:
			case 54:
				return -4;
			case -3:
			case 52:
				return -3;
			case -2:
			case 56:
				return -2;
			case -1:
			case 50:
				return -1;
			case -7:
				return -7;
			case 42:
				return 42;
			case 35:
				return 35;
			default:
				return 0;
		}
	}
}
