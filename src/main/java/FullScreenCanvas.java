/*
 * Abstract canvas built on the imported full-screen canvas class, adding no members of its own.
 */
import com.hellomoto.fullscreen.FullCn;

public abstract class FullScreenCanvas extends FullCn {
}
