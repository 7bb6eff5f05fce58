/*
 * MIDlet base whose start and destroy lifecycle callbacks do nothing, left for subclasses to
 * override.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class BaseMidlet extends MIDlet {
	public void startApp() throws MIDletStateChangeException {
	}

	public void destroyApp(boolean force) throws MIDletStateChangeException {
	}
}
