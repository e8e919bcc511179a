import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

final public class GameMidlet extends MIDlet {
	static public MainCanvas mainScreen;		// главный канвас
	static public Display display;				// дисплей приложения

	final public void startApp() {
		// display and mainScreen are static and set in the constructor; if MainCanvas construction
		// threw, mainScreen stays null here.
		display.setCurrent(mainScreen);
	}
	final public void pauseApp() {
		if (mainScreen!=null)
			mainScreen.hideNotify();
		notifyPaused();
	}
	final public void destroyApp(boolean r) {
		if (mainScreen!=null)
			MainCanvas.shutdown();
		// Statics are cleared so a later instance starts fresh rather than reusing the released
		// canvas.
		mainScreen=null;
		if (display!=null)
			display.setCurrent(null);
		display=null;
		notifyDestroyed();
	}
	final public void exitApp() {
		destroyApp(false);
	}

	//-----------------------------------------------------------------------Конструктор
	public GameMidlet() {
		display=Display.getDisplay(this);
		try {
			mainScreen=new MainCanvas(this);
			// The game thread starts only if the canvas was built.
			MainCanvas.thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
}
