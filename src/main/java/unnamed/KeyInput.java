/*
 * Turns key press and release events into bit masks and answers game queries about them.
 * pressKey and releaseKey record events, and the ...Pressed methods report an event once.
 * update clears the press and release masks, so it is expected between frames. All state is
 * static and shared, even through the instance methods.
 */
package unnamed;

public final class KeyInput {
	private static int pressedMask;
	/**
	 * One flag covers all keys: after any press query returns true, every other press query
	 * returns false until the next press or reset.
	 */
	private static boolean pressConsumed = false;

	public final void pressKey( int act ) {
		pressedMask |= toKeyMask(act);
		// Held keys are set from the whole press mask, not just this key.
		heldMask |= pressedMask;
		pressConsumed = false;
	}

	public final void releaseKey( int act ) {
		releasedMask |= toKeyMask( act );
		// releasedMask keeps every release since the last reset, and all of them are cleared from
		// heldMask here.
		heldMask &= ~releasedMask;
	}

	private static boolean consumePress( int keyMask ) {
		if ( pressConsumed )
			return false;
		if ( ( pressedMask & keyMask ) > 0 ) {
			pressConsumed = true;
			return true;
		}
		return false;
	}


	private static boolean releaseConsumed = false;
	private static int releasedMask;

	private static boolean consumeRelease( int keyMask ) {
		if ( releaseConsumed )
			return false;
		if ( ( releasedMask & keyMask ) > 0 ) {
			releaseConsumed = true;
			return true;
		}
		return false;
	}

	private static int heldMask;

	private static boolean isHeld( int keyMask ) {
		if ( ( heldMask & keyMask ) > 0 ) {
			return true;
		}
		return false;
	}

	public static void update() {
		pressedMask = 0;
		releasedMask = 0;
		pressConsumed = false;
		releaseConsumed = false;
	}

	/**
	 * Key codes 48 to 57, the characters 0 to 9, map to bits 9 and 0 to 8, so key 1 is bit 0 and
	 * key 0 is bit 9. Actions 1 to 5 take bits 12, 13, 10, 11 and 14, and actions 6 and 7 take
	 * bits 15 and 16. Comparing absolute values makes a negative code map like its positive one.
	 */
	private static int toKeyMask( int action ) {
		if ( SaboresCanvas.abs( action ) == 6 )
			return 1 << 15;
		if ( SaboresCanvas.abs( action ) == 7 )
			return 1 << 16;
		switch ( SaboresCanvas.abs( action ) ) {
			case 48:
				return 1 << 9;
			case 49:
				return 1 << 0;
			case 50:
				return 1 << 1;
			case 51:
				return 1 << 2;
			case 52:
				return 1 << 3;
			case 53:
				return 1 << 4;
			case 54:
				return 1 << 5;
			case 55:
				return 1 << 6;
			case 56:
				return 1 << 7;
			case 57:
				return 1 << 8;
			case 1:
				return 1 << 12;
			case 2:
				return 1 << 13;
			case 3:
				return 1 << 10;
			case 4:
				return 1 << 11;
			case 5:
				return 1 << 14;
		}
		return 0;
	}

	/**
	 * Each direction accepts its action bit or a digit bit: up is action 1 or key 2, down action 2
	 * or key 8, left action 3 or key 4, right action 4 or key 6, fire action 5 or key 5.
	 */
	public static boolean upPressed() {
		return consumePress( 1 << 12 | 1 << 1 );
	}

	public static boolean downPressed() {
		return consumePress( 1 << 13 | 1 << 7 );
	}

	public static boolean leftPressed() {
		return consumePress( 1 << 10 | 1 << 3 );
	}

	public static boolean rightPressed() {
		return consumePress( 1 << 11 | 1 << 5 );
	}

	public static boolean anyKeyPressed() {
		return consumePress( 1 << 14 | 1 << 4 );
	}

	public final boolean upHeld() {
		return isHeld( 1 << 12 | 1 << 1 );
	}

	public final boolean downHeld() {
		return isHeld( 1 << 13 | 1 << 7 );
	}

	public final boolean fireHeld() {
		return isHeld( 1 << 14 );
	}

	public final boolean firePressed() {
		return consumeRelease( 1 << 14 );
	}

	public final boolean leftSoftHeld() {
		return isHeld( 1 << 15 );
	}

	public final boolean leftSoftPressed() {
		return consumeRelease( 1 << 15 );
	}

	public final boolean rightSoftHeld() {
		return isHeld( 1 << 16 );
	}

	public final boolean rightSoftPressed() {
		return consumeRelease( 1 << 16 );
	}

	/**
	 * Answers only when exactly one digit bit is set since the reset: a lone 7 key (code 55, bit
	 * 6) returns 7, while two digits together, or any other bit with one, give -1.
	 */
	public static int numberPressed() {
		if ( pressConsumed )
			return -1;
		switch ( pressedMask ) {
			case 1 << 0:
				pressConsumed = true;
				return 1;
			case 1 << 1:
				pressConsumed = true;
				return 2;
			case 1 << 2:
				pressConsumed = true;
				return 3;
			case 1 << 3:
				pressConsumed = true;
				return 4;
			case 1 << 4:
				pressConsumed = true;
				return 5;
			case 1 << 5:
				pressConsumed = true;
				return 6;
			case 1 << 6:
				pressConsumed = true;
				return 7;
			case 1 << 7:
				pressConsumed = true;
				return 8;
			case 1 << 8:
				pressConsumed = true;
				return 9;
			case 1 << 9:
				pressConsumed = true;
				return 0;
		}
		return -1;
	}
}
