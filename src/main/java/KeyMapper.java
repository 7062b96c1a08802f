/**
 * Translates raw device key codes into keypad digits 1 to 9 and the codes 10 and 11, passing any
 * other code through, and reduces a key state to an on or off flag.
 */
public final class KeyMapper {

	public static final int LIMIT_A = 208;
	public static final int LIMIT_B = 208;
	public static final int FLAG_OFF = 0;
	public static final int FLAG_ON = 1;

	// Maps soft keys, arrow keys and number keys to the game's key codes
	public static int normalizeKey(int raw) {
		switch (raw) {
			case -7:
				return 11;
			case -6:
				return 10;
			case -5:
				// The centre key counts as keypad 5 only while GameCanvas.currentState is -7; in
				// any other state it gives 10, like key -6.
				if (GameCanvas.currentState == -7) {
					return 5;
				}
				return 10;
			case -4:
			case 54:
				return 6;
			case -3:
			case 52:
				return 4;
			case -2:
			case 56:
				return 8;
			case -1:
			case 50:
				return 2;
			case 49:
				return 1;
			case 51:
				return 3;
			case 53:
				return 5;
			case 55:
				return 7;
			case 57:
				return 9;
		}
		return raw;
	}

	public static int toFlag(int keyState) {
		if (keyState == 1) {
			return FLAG_ON;
		}
		return FLAG_OFF;
	}
}
