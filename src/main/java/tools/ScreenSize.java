package tools;

public final class ScreenSize {
	/**
	 * FrameRenderer resets the clip to this size; the center values are half of it.
	 */
	public static int screenWidth = 176;
	public static int screenHeight = 208;
	public static int centerX = 88;
	public static int centerY = 104;
}
