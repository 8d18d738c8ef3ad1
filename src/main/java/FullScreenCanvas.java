import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that switches to full-screen mode as soon as it is built.
 */
public class FullScreenCanvas extends Canvas	// basic functional canvas 
{
	public FullScreenCanvas(){ // enter full screen mode upon inititialization
		super.setFullScreenMode(true);
	}
	
	// FUNCTIONAL METHODS
	public final int getCanvasHeight(){
		return super.getHeight();
	}
	/**
	 * Reports a fixed 240 to callers of getWidth; getCanvasWidth gives the real width.
	 */
	public int getWidth(){
		return 240;
	}
	
	public final int getCanvasWidth(){
		return super.getWidth();
	}
	
	public void paint(Graphics g){	
	}
	
	static final int identity(int value){
		return value;
	}
	
}
