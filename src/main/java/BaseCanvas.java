import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** Screen framework: runs the states of one screen, and holds the texts, images and settings. */
public abstract class BaseCanvas {
    
    /** Current state, requested state (-1: none) and the state that opened the screen. */
    public static int state;
    public static int nextState = -1;
    public static int previousState;
    
    /** Frames in the current state, and in the current screen. */
    public static int stateFrame;
    public static int frameCount;
    
    /** A requested state is taken only when the screen is ready for it. */
    public static boolean transitionReady = true;
    
    /** The requested state belongs to the other screen. */
    public static boolean switchRequested;
    
    /** The track screen, kept for the whole run; it also draws the track in the intro. */
    public static TrackScreen trackScreen;
    
    /** This frame's action, the held action and the raw key code. */
    public static int keyAction;
    public static int heldKey;
    public static int keyCode;
    
    /** Screen size; content ends above the soft key bar. */
    public static int screenWidth;
    public static int screenHeight;
    public static int contentHeight;
    public static int footerHeight;
    
    /** Soft key labels, left and right. */
    public static String[] softKeyLabels = new String[2];
    
    /** Settings kept in the record store. */
    public static byte[] settings = new byte[359];
    
    /** Fonts: 0 small, 1 large. */
    public static Font[] fonts;
    public static int smallFontHeight;
    public static int smallLineHeight;
    public static int largeFontHeight;
    public static int[] charSpacing = {0, 0};
    
    /** Texts of the current language and the loaded images. */
    private static String[] texts;
    /**
     * Slots for image ids 0 to 0x31; a larger id is out of range.
     */
    private static Image[] images = new Image[0x32];
    
    public abstract void enterState();
    
    public abstract void updateState();
    
    public abstract void paintState(Graphics graphics);
    
    /** Reads the settings, fonts and texts, and creates the track screen. */
    public static final void initialize() {
        try {
            // Record 1 holds all the settings. With no store or no record the defaults stay, and
            // any failure is ignored.
            final RecordStore store = RecordStore.openRecordStore("LineRider", true);
            if (store.getNumRecords() > 0) {
                final byte[] data = store.getRecord(1);
                // A shorter record leaves the later settings as they were; a longer one is cut to
                // the array's length.
                System.arraycopy(data, 0, settings, 0, Math.min(data.length, settings.length));
            }
            store.closeRecordStore();
        }
        catch (final Exception e) {
        }
        fonts = new Font[] {Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)};
        smallFontHeight = fonts[0].getHeight();
        // Lines are spaced one pixel more than the small font's height.
        smallLineHeight = smallFontHeight + 1;
        largeFontHeight = fonts[1].getHeight();
        footerHeight = smallFontHeight;
        // Must run after the settings are read, because the language comes from settings[0].
        reloadResources();
        trackScreen = new TrackScreen();
    }
    
    /** Keeps the settings in the record store. */
    public static final void saveState() {
        try {
            final RecordStore store = RecordStore.openRecordStore("LineRider", true);
            try {
                // In a new store the first added record gets id 1, the id that initialize reads.
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, settings, 0, settings.length);
                }
                else {
                    store.addRecord(settings, 0, settings.length);
                }
            }
            finally {
                // The store is closed even when the write fails; the failure itself is dropped.
                store.closeRecordStore();
            }
        }
        catch (final Exception e) {
        }
    }
    
    /** Reads the texts of the chosen language: lines of "id=text" with hex ids. */
    public static final void reloadResources() {
        // A new table each time, so an id the new language lacks reads as "" instead of the old
        // language's text.
        texts = new String[0x100];
        try {
            // A language byte of 0 or below falls back to resource 1.
            final String table = new String(loadResource(Math.max(1, settings[0])), "UTF-8");
            int lineEnd;
            for (int lineStart = 0; lineStart < table.length(); lineStart = lineEnd + 1) {
                // A last line without a newline runs to the end of the table.
                lineEnd = table.indexOf('\n', lineStart);
                if (lineEnd < 0) {
                    lineEnd = table.length();
                }
                // Only the first '=' splits, so a text may contain '='. A line with no key, or
                // with no '=' before its end, is skipped.
                final int split = table.indexOf('=', lineStart);
                if (split > lineStart && split < lineEnd) {
                    texts[Integer.parseInt(table.substring(lineStart, split).trim(), 16)] =
                     replaceTag(table.substring(split + 1, lineEnd).trim(), "\\n", "\n");
                }
            }
        }
        catch (final Exception e) {
        }
    }
    
    /** Hands the settings to the track screen. */
    public static final void applySettings() {
        trackScreen.drawing = false;
    }
    
    /** Returns the bytes of a resource. */
    public static final byte[] loadResource(final int id) throws IOException {
        // Resources are named by their decimal id, so id 9 is "/res/9".
        final InputStream in = BaseCanvas.class.getResourceAsStream("/res/" + id);
        if (in == null) {
            throw new IOException("no resource " + id);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
    
    /** Starts the screen in the state that opened it. */
    public final void setup() {
        // The screen always restarts in previousState with no request pending.
        state = previousState;
        nextState = -1;
        switchRequested = false;
        stateFrame = 0;
        enterState();
    }
    
    /** Runs one frame and takes a requested state when the screen is ready. */
    public final void tick() {
        stateFrame++;
        // Set again each frame; updateState may clear it to hold a requested state until the
        // screen is ready.
        transitionReady = true;
        updateState();
        // While a switch is pending, further requests wait, since only setup clears
        // switchRequested.
        if (nextState >= 0 && transitionReady && !switchRequested) {
            final int next = nextState;
            nextState = -1;
            // State 7, or a move into or out of state 1, belongs to the other screen: 2 to 1
            // switches, 2 to 3 does not.
            switchRequested = next == 7 || (next == 1) != (state == 1);
            state = next;
            // For a switch, state holds the target, but enterState is not run and stateFrame is
            // not reset here.
            if (!switchRequested) {
                stateFrame = 0;
                enterState();
            }
        }
    }
    
    public final void render(final Graphics graphics) {
        paintState(graphics);
    }
    
    public void release() {
    }
    
    /** Sets the soft key labels by text id; -1 hides one. */
    public static final void setSoftKeys(final int left, final int right) {
        // Any negative id hides the label.
        softKeyLabels[0] = left < 0 ? null : getText(left);
        softKeyLabels[1] = right < 0 ? null : getText(right);
    }
    
    public static final void drawSoftKey(final Graphics graphics, final String label,
                                         final int x, final int y, final int anchor, final int font) {
        drawString(graphics, label, x, y, anchor, font);
    }
    
    public static final String getText(final int id) {
        // Ids run 0 to 0xFF; a missing text gives "" and never null.
        return texts[id] == null ? "" : texts[id];
    }
    
    public static final String replaceTag(final String text, final String tag, final int value) {
        return replaceTag(text, tag, String.valueOf(value));
    }
    
    public static final String replaceTag(String text, final String tag, final String value) {
        // The search resumes after the inserted value, so a value holding the tag is not replaced
        // again: "a%" with % replaced by "%%" gives "a%%".
        for (int at = text.indexOf(tag); at >= 0; at = text.indexOf(tag, at + value.length())) {
            text = text.substring(0, at) + value + text.substring(at + tag.length());
        }
        return text;
    }
    
    public static final String[] append(final String[] list, final String item) {
        // A null list counts as empty; the result is always a new array one longer.
        final int length = list == null ? 0 : list.length;
        final String[] result = new String[length + 1];
        if (list != null) {
            System.arraycopy(list, 0, result, 0, length);
        }
        result[length] = item;
        return result;
    }
    
    /** Returns a short string kept in a 47 byte slot of the settings: its length, then UTF-8. */
    public static final String getValue(final int offset) {
        try {
            // A negative length byte or a slot past the array's end makes this return "".
            return new String(settings, offset + 1, settings[offset], "UTF-8");
        }
        catch (final Exception e) {
            return "";
        }
    }
    
    /**
     * A slot is one length byte and up to 46 bytes of UTF-8.
     */
    public static final void setValue(String text, final int offset) {
        try {
            byte[] data = text.getBytes("UTF-8");
            // Whole characters are dropped from the end until the UTF-8 fits in 46 bytes, so a
            // multi-byte character is never split.
            while (data.length > 46) {
                text = text.substring(0, text.length() - 1);
                data = text.getBytes("UTF-8");
            }
            // Bytes left from a longer earlier value stay in the slot but fall outside the new
            // length.
            settings[offset] = (byte) data.length;
            System.arraycopy(data, 0, settings, offset + 1, data.length);
        }
        catch (final Exception e) {
        }
    }
    
    public static final int stringWidth(final String text, final int font) {
        // Spacing is added once per character: spacing 1 and "abc" add 3 pixels.
        return fonts[font].stringWidth(text) + charSpacing[font] * text.length();
    }
    
    public static final int charWidth(final char c, final int font) {
        return fonts[font].charWidth(c) + charSpacing[font];
    }
    
    public static final void drawString(final Graphics graphics, final String text,
                                        final int x, final int y, final int anchor, final int font) {
        graphics.setFont(fonts[font]);
        graphics.drawString(text, x, y, anchor);
    }
    
    /** Returns an image, loaded on first use. */
    public static final Image image(final int id) {
        if (images[id] == null) {
            try {
                final byte[] data = loadResource(id);
                images[id] = Image.createImage(data, 0, data.length);
            }
            catch (final Exception e) {
                // A resource that fails to load is kept as a 1 by 1 image, so it is not read again
                // and callers never get null.
                images[id] = Image.createImage(1, 1);
            }
        }
        return images[id];
    }
    
    public static final void drawImage(final Graphics graphics, final int id,
                                       final int x, final int y, final int anchor) {
        graphics.drawImage(image(id), x, y, anchor);
    }
    
    public static final int imageWidth(final int id) {
        return image(id).getWidth();
    }
    
    public static final int imageHeight(final int id) {
        return image(id).getHeight();
    }
    
    /** Draws a scroll bar left of x: the visible part of the total, from position. */
    public static final void drawScrollBar(final Graphics graphics, final int x, final int y,
                                           final int height, final int position,
                                           final int visible, final int total) {
        graphics.setColor(0x00CCCCCC);
        graphics.fillRect(x - 5, y, 4, height);
        graphics.setColor(0x000066FF);
        // A total of 0 counts as 1 to avoid dividing by zero. A negative position draws at the
        // top, and the thumb is at least 2 pixels. Height 100, position 10, visible 20, total 50
        // puts a 40 pixel thumb 20 pixels down.
        final int size = Math.max(1, total);
        graphics.fillRect(x - 5, y + height * Math.max(0, position) / size, 4,
                          Math.max(2, height * Math.min(visible, size) / size));
    }
}
