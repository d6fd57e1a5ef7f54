/*
 * Holds a width and height with no range checks; equals and hashCode are not overridden, so two
 * Size objects compare by identity.
 */
package tw.com.fensavia.streaminglib;

/**
 * A frame size in pixels. toString gives the resolution label shown by Camera, e.g. "352x288".
 */
public class Size {
	private final int width;
	private final int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public String toString() {
		// For example new Size(640, 480) gives "640x480", the label LiveViewTest waits for.
		return width + "x" + height;
	}
}
