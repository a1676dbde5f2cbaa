/**
 * A rectangle: position and size for menu item zones and the in-game list viewport, centre and
 * half-extents (px x 1000) for collision masks.
 */
public final class Rect {
	public int x;
	public int y;
	public int width;
	public int height;

	/**
	 * The fields are public and mutable; initEntry fills in negative sizes in place.
	 */
	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
