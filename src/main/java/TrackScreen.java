/*
 * Runs the editing and riding screen. Each frame, updateState reads the key through the chosen
 * layout's shortcuts. It opens the menu, starts, stops or restarts the ride, zooms around the
 * cursor, steps the physics, makes the camera follow the rider, and moves the cursor. When not
 * riding it undoes or adds lines whose ends snap to nearby line ends. paintState draws the scene
 * through paint, then overlays the finish banner or the cursor. Coordinates pass between screen
 * and world through Physics, and Physics.lines holds four ints per line.
 */
import javax.microedition.lcdui.Graphics;

/** The track screen (state 1): draw lines with the cursor and ride them. */
public final class TrackScreen extends BaseCanvas {
    
    /** Number-key shortcuts of the four layouts: ride or stop, undo, zoom in, zoom out. */
    public static final int[][] layouts = new int[][] {
        {'1', '3', '7', '9'}, {'0', '*', '1', '3'}, {'#', '*', '9', '7'}, {'3', '1', '9', '7'}
    };
    
    /** Pencil step and snap distance in pixels. */
    public static final int pencilStep = 8;
    /**
     * Kept in screen pixels; nearestEnd converts it to world units with the zoom.
     */
    public static final int snapDistance = 5;
    
    /** Cursor on the screen. */
    public int cursorX;
    /**
     * moveCursor keeps both coordinates at least 4 px inside the screen.
     */
    public int cursorY;
    
    /** A line's start is fixed (standard keys) or the pencil is down (simple keys). */
    public boolean drawing;
    /**
     * The anchor in world coordinates: the line's start, or the pencil's last point.
     */
    public int lineX;
    public int lineY;
    
    static {
        // The in-game menu: back to the track, save, load, keys, new track, main menu
        LineRiderScreen.menuTable[0x0C] = new int[][] {
            {0x00, 0x01}, {0x77, 0x13}, {0x78, 0x14}, {0x66, 0x15}, {0x79, 0x18}, {0x0B, 0x64}
        };
    }
    
    /**
     * Puts the cursor in the middle. Mode 0x02 is cleared and starts a ride at once; any other
     * mode just places the rider.
     */
    public final void enterState() {
        setSoftKeys(-1, 0x0C);
        drawing = false;
        cursorX = screenWidth / 2;
        cursorY = contentHeight / 2;
        if (Physics.mode == 0x02) {
            Physics.mode = 0;
            Physics.startRiding();
        }
        else {
            Physics.initRider();
        }
    }
    
    public final void updateState() {
        if (Physics.finished) {
            // Level finished: show it, then back to the level menu
            Physics.riding = false;
            // step sets stateFrame to 0 when the goal is reached, so the banner shows for about 40
            // frames before state 0x16.
            if (stateFrame > 40) {
                Physics.levelLineCount = 0;
                nextState = 0x16;
            }
            return;
        }
        final int[] keys = layouts[Physics.controlScheme];
        // In view-only mode these keys leave to state 0x2F; otherwise they open the in-game menu
        // at its first item.
        if (keyAction == -7 || keyAction == -11) {
            if (Physics.viewOnly) {
                Physics.viewOnly = false;
                nextState = 0x2F;
                return;
            }
            LineRiderScreen.menuPage = 0x0C;
            LineRiderScreen.selectedItem = 0;
            nextState = 0x02;
            return;
        }
        // The ride key cycles through four cases: start when idle, restart after
        // Constraint.snapped, resume if paused, otherwise stop and set replaying.
        if (keyAction == keys[0]) {
            if (!Physics.riding) {
                drawing = false;
                Physics.startRiding();
            }
            else if (Constraint.snapped) {
                Physics.restartRide();
            }
            else if (Physics.paused) {
                Physics.setPaused(false);
            }
            else {
                Physics.riding = false;
                Physics.replaying = true;
            }
        }
        // Zoom doubles up to 0x40 or halves down to 0x04. The world point under the cursor is read
        // first and then pinned back under it, so the view scales around the cursor.
        if (keyAction == keys[2] && Physics.zoom < 0x40 || keyAction == keys[3] && Physics.zoom > 0x04) {
            final int x = Physics.screenToWorldX(cursorX, 0);
            final int y = Physics.screenToWorldY(cursorY, 0);
            Physics.zoom = keyAction == keys[2] ? Physics.zoom * 2 : Physics.zoom / 2;
            Physics.setCameraX(x, cursorX, 0);
            Physics.setCameraY(y, cursorY, 0);
        }
        if (Physics.riding) {
            Physics.step();
            if (Physics.finished) {
                stateFrame = 0;
            }
            if (settings[3] == 0) {
                // Centres on the midpoint of points 0 and 1: the sum halves to an average, then
                // tenths become world units, hence /20.
                Physics.setCameraX((Physics.points[0] + Physics.points[2]) / 20, screenWidth / 2, 0);
                Physics.setCameraY((Physics.points[1] + Physics.points[3]) / 20, contentHeight / 2, 0);
            }
        }
        // A held key is preferred, so the cursor keeps moving while the key stays down.
        moveCursor(heldKey != 0 ? heldKey : keyAction);
        if (Physics.riding || Physics.viewOnly) {
            return;
        }
        // Undo drops any line in progress and re-places the rider on the changed track.
        if (keyAction == keys[1]) {
            drawing = false;
            Physics.undo();
            Physics.initRider();
        }
        int x = Physics.screenToWorldX(cursorX, 0);
        int y = Physics.screenToWorldY(cursorY, 0);
        // A nearby end replaces the cursor point, so new lines join existing ones exactly.
        final int end = nearestEnd(x, y);
        if (end >= 0) {
            x = Physics.lines[end];
            y = Physics.lines[end + 1];
        }
        // With standard keys, a second press adds the line unless it has zero length, and each
        // press sets the anchor. With the pencil, the first press puts it down and the next lifts
        // it.
        if (keyAction == 0x08) {
            if (drawing && settings[1] == 0 && (x != lineX || y != lineY)) {
                Physics.addLine(lineX, lineY, x, y);
                Physics.initRider();
            }
            drawing = !drawing;
            lineX = x;
            lineY = y;
        }
        else if (drawing && settings[1] == 1 &&
                 Math.abs(Physics.worldToScreenX(lineX, 0) - cursorX) +
                 Math.abs(Physics.worldToScreenY(lineY, 0) - cursorY) >= pencilStep) {
            // The pencil draws as the cursor moves
            Physics.addLine(lineX, lineY, x, y);
            Physics.initRider();
            // The segment's end becomes the next start, so a pencil stroke is a connected chain
            // once the cursor is 8 px away by x plus y, such as 5 across and 3 down.
            lineX = x;
            lineY = y;
        }
    }
    
    /** Moves the cursor; at the screen's edges the view scrolls instead. */
    private void moveCursor(final int direction) {
        // Speed grows with key repeat: 1 for counts 0 to 3, 2 for 4 to 7, up to 4 from 12.
        final int speed = 1 + Math.min(3, GameCanvas.repeatCount / 4);
        final int dx = direction == 0x02 ? -speed : direction == 0x05 ? speed : 0;
        final int dy = direction == 0x01 ? -speed : direction == 0x06 ? speed : 0;
        cursorX += dx;
        cursorY += dy;
        // Scroll step in world units, at least 1: speed 2 at zoom 0x40 gives 32/64 = 0, so 1.
        final int step = Math.max(1, speed * 0x10 / Physics.zoom);
        // Past the margin the move is undone and the camera shifts instead.
        if (cursorX < 4 || cursorX > screenWidth - 4) {
            cursorX -= dx;
            Physics.cameraX += dx < 0 ? -step : step;
        }
        if (cursorY < 4 || cursorY > contentHeight - 4) {
            cursorY -= dy;
            Physics.cameraY += dy < 0 ? -step : step;
        }
    }
    
    /** Index of the nearest line end within the snap distance when snapping is on, else -1. */
    public static final int nearestEnd(final int x, final int y) {
        // Radius in world units, squared plus one so that an exact distance passes: zoom 0x10
        // gives 5, so 26. A zero limit when snapping is off lets nothing match.
        int best = snapDistance * 0x10 / Physics.zoom;
        best = settings[4] == 0 ? best * best + 1 : 0;
        int result = -1;
        // Visits every start and end of each line; with strict less-than, a tie keeps the earlier
        // end.
        for (int i = 0; i < Physics.lineCount * 4; i += 2) {
            final int dx = Physics.lines[i] - x;
            final int dy = Physics.lines[i + 1] - y;
            if (dx * dx + dy * dy < best) {
                best = dx * dx + dy * dy;
                result = i;
            }
        }
        return result;
    }
    
    public final void paintState(final Graphics graphics) {
        paint(graphics);
        if (Physics.finished) {
            final String text = getText(0x0E);
            graphics.setColor(0x000066FF);
            graphics.fillRect(0, contentHeight / 2 - largeFontHeight, screenWidth, 2 * largeFontHeight);
            graphics.setColor(0x00FFFFFF);
            drawString(graphics, text, screenWidth / 2, contentHeight / 2 - largeFontHeight / 2, 0x11, 1);
            return;
        }
        if (Physics.viewOnly || Physics.riding) {
            return;
        }
        // The cursor cross and the line being drawn appear only while editing.
        graphics.setColor(0x00FF0000);
        if (drawing) {
            graphics.drawLine(Physics.worldToScreenX(lineX, 0), Physics.worldToScreenY(lineY, 0),
                              cursorX, cursorY);
        }
        graphics.drawLine(cursorX - 4, cursorY, cursorX + 4, cursorY);
        graphics.drawLine(cursorX, cursorY - 4, cursorX, cursorY + 4);
    }
    
    /** Draws the track, the goal and the rider. */
    public final void paint(final Graphics graphics) {
        graphics.setColor(0x00FFFFFF);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (Physics.levelLineCount > 0 && Physics.hasGoal) {
            // Radius 15 at zoom 0x10, scaled with zoom, never below 2.
            final int r = Math.max(2, 15 * Physics.zoom / 0x10);
            graphics.setColor(0x0000CC00);
            graphics.drawArc(Physics.worldToScreenX(Physics.goalX, 0) - r,
                             Physics.worldToScreenY(Physics.goalY, 0) - r, 2 * r, 2 * r, 0, 360);
        }
        for (int i = 0; i < Physics.lineCount * 4; i += 4) {
            // The level's own lines in blue
            graphics.setColor(i < Physics.levelLineCount ? 0x000066FF : 0x00000000);
            graphics.drawLine(Physics.worldToScreenX(Physics.lines[i], 0),
                              Physics.worldToScreenY(Physics.lines[i + 1], 0),
                              Physics.worldToScreenX(Physics.lines[i + 2], 0),
                              Physics.worldToScreenY(Physics.lines[i + 3], 0));
        }
        final int[] joints = Physics.joints;
        // Joints come as triples of two point indices and a type. Types 1 and 2 are skipped, and
        // the first joint is red.
        for (int i = 0; i < joints.length; i += 3) {
            if (joints[i + 2] == 1 || joints[i + 2] == 2) {
                continue;
            }
            graphics.setColor(i == 0 ? 0x00FF0000 : 0x00000000);
            graphics.drawLine(pointX(joints[i]), pointY(joints[i]), pointX(joints[i + 1]), pointY(joints[i + 1]));
        }
        // The head above the shoulder
        final int r = Math.max(1, 3 * Physics.zoom / 0x10);
        graphics.drawArc(pointX(3) - r, pointY(3) - 2 * r, 2 * r, 2 * r, 0, 360);
        Physics.needsRedraw = false;
    }
    
    private static int pointX(final int point) {
        // Points are in tenths of camera units, so the camera is scaled by 10 and the result by
        // zoom/160: point 250, camera 10 and zoom 0x10 give 15.
        return (Physics.points[2 * point] - Physics.cameraX * 10) * Physics.zoom / 0xA0;
    }
    
    private static int pointY(final int point) {
        return (Physics.points[2 * point + 1] - Physics.cameraY * 10) * Physics.zoom / 0xA0;
    }
}
