/**
 * Plain data holder without methods; notable defaults are priority 1, gain 100, channel -1,
 * enabled and done true, and three-slot int arrays.
 */
final class Player2 {
	byte state;
	byte mode;
	int[] weights = new int[3];
	int[] offsets = new int[3];
	int[] history = {0, 0, 0};
	byte priority = 1;
	int[] envelope = {0, 0, 0};

	short pan;
	short rate;
	byte group;
	int position;
	int length;
	byte volume;
	short gain = 100;
	boolean loop;
	boolean muted;
	boolean enabled = true;
	short speed;
	boolean paused;
	short delay;
	byte channel = -1;
	boolean done = true;
	boolean active = false;
	int cursor;
	int frame;
	int total;
	byte route;

	Player2() {}
}
