/**
 * Points of a model, turned by angle (in degrees) when AppHost.renderModel draws them.
 */
final class Model
{
	/**
	 * In degrees; renderModel turns it into radians, so values below 0 or past 360 work too.
	 */
	int angle;
	Point[] points;

	Model() {}
}
