/**
 * Plain data holder of int and short fields without methods.
 */
final class Sprite
{
	int x;
	int y;
	int z;
	short w;
	short h;
	short depth;
	int id;
	short kind;
	int px;
	int py;
	int vx;
	int vy;
	int tag;

	Sprite() {}
}
