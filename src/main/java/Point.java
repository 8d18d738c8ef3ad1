/**
 * Plain holder for three integer coordinates x, y and z.
 */
final class Point
{
	int x;
	int y;
	int z;

	Point() {}
}
