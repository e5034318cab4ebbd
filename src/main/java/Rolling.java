import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Rolling extends MIDlet {
    public static MIDlet midlet;
    private GameCanvas canvas;
	public static Display display;

    public Rolling() {
        // The static reference lets getOrderCode read JAD/manifest attributes from code that
        // holds no MIDlet instance; it is only valid after construction.
        midlet = this;
		display = Display.getDisplay(this);
        canvas = new GameCanvas();
    }

    public static final String getOrderCode() {
        return midlet.getAppProperty("HO-Demo");
    }

    public void startApp() {
		display.setCurrent(canvas);
        canvas.startThread();
	}

    public void pauseApp() {
        canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
		// Switches to the closing screen (state 20) before hiding the canvas.
		GameCanvas.showExitScreen();
        canvas.hideNotify();
    }
}
