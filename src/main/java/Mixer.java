/**
 * Plain data holder without methods; only history is allocated, with five slots.
 */
final class Mixer
{
	int phase;
	int offset;
	int bias = 0;
	int limit;
	int shift;

	int countA;
	int countB;
	int index;
	int[] rowsA;
	int[] rowsB;

	int mode;	
	int count;
	int step;
	int[] history = new int[5];
	int scale;
	int level = 0;
	int[] lookup;

	Mixer() {}
}
