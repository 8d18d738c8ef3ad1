/**
 * Plain data holder with two int array references and scalar fields.
 */
final class Table
{
	int size;
	int pos;
	int start;
	int flags;
	int[] tableA;
	int[] tableB;

	int stride;
	int mask;
	int end;

	Table() {}
}
