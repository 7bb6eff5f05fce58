/**
 * Abstract base for the game that adds nothing to the MIDlet base class.
 */
public abstract class BaseGame extends BaseMidlet {
}
