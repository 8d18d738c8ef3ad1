/**
 * Plain holder whose cells array starts with four empty Sprite slots.
 */
final class Slot {
	int width;
	int height;
	byte kind;
	Sprite[] cells = new Sprite[4];
	boolean dirty = false;

	Slot() {}
}
