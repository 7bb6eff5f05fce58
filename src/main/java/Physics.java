import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The track model, the camera and the rider's physics. */
public final class Physics {
	/** Rider points, x at even and y at odd index, in tenths of a track unit. */
	public static int[] points = new int[12];
	/**
	 * Positions from the last frame; a point's speed is its position minus this.
	 */
	private static int[] previous = new int[12];

	/** Rider shape in track units from the start: sled tail, sled nose, seat, shoulder, hand, foot. */
	private static final int[] shape = { 0, 0, 16, 0, 4, -5, 6, -15, 15, -10, 13, -3 };

	/** Joints: first point, second point, constraint type; type 1 bonds the rider to the sled. */
	public static final int[] joints = { 0, 1, 0, 2, 3, 0, 2, 5, 0, 3, 5, 0, 3, 4, 3, 2, 0, 1, 2, 1, 1, 3, 1, 1,
			4, 1, 1, 3, 0, 2 };
	/**
	 * One constraint per joint triple, rebuilt by initRider.
	 */
	private static Constraint[] constraints;

	/** Gravity in tenths of a unit a frame. */
	public static final int gravity = 3;

	/** Track lines: x1, y1, x2, y2 in track units; the level's own lines come first. */
	public static short[] lines = new short[0];
	/**
	 * lineCount counts lines, but levelLineCount counts shorts, four per line.
	 */
	public static int lineCount;
	public static int historyCount;
	public static short[] levelLines;
	public static int levelLineCount;
	public static int level;
	public static int startX;
	public static int startY;
	public static boolean hasGoal;
	public static int goalX;
	public static int goalY;

	/** Camera: the world position at the screen's top left corner; zoom 0x10 is 1:1. */
	public static int cameraX;
	public static int cameraY;
	public static int zoom = 0x10;

	public static int mode;
	public static int controlScheme;
	public static boolean riding;
	public static boolean replaying;
	public static boolean paused;
	public static boolean finished;
	public static boolean viewOnly;
	public static boolean needsRedraw;

	/**
	 * Integer square root by Newton's method, rounded down; 0 for zero or negative input.
	 * isqrt(10) goes 10, 5, 3 and returns 3.
	 */
	public static final int isqrt(int n) {
		if (n <= 0) {
			return 0;
		}
		int x = n;
		int y = (x + 1) / 2;
		while (y < x) {
			x = y;
			y = (x + n / x) / 2;
		}
		return x;
	}

	public static final void loadTrack(byte[] data) throws IOException {
		readTrack(new DataInputStream(new ByteArrayInputStream(data)));
	}

	/** Reads a track: start, goal flag and goal, line count, lines. */
	public static final void readTrack(DataInputStream in) throws IOException {
		// Values are big-endian shorts; the goal flag is a single byte.
		startX = in.readShort();
		startY = in.readShort();
		hasGoal = in.readByte() != 0;
		goalX = in.readShort();
		goalY = in.readShort();
		lineCount = in.readShort();
		lines = new short[lineCount * 4];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = in.readShort();
		}
		// History starts at 0, so undo cannot take back any loaded line. A loaded track counts as
		// having no level lines.
		historyCount = 0;
		levelLineCount = 0;
		viewOnly = false;
		zoom = 0x10;
		// The start is placed an eighth of the width in and a quarter of the content height down,
		// at 1:1. On a 240 pixel wide screen that is x 30.
		setCameraX(startX, BaseCanvas.screenWidth / 8, 0);
		setCameraY(startY, BaseCanvas.contentHeight / 4, 0);
		initRider();
		needsRedraw = true;
	}

	public static final void writeTrack(DataOutputStream out) {
		try {
			out.writeShort(startX);
			out.writeShort(startY);
			// The goal is written as set only for a level track, so a saved drawn track has none.
			out.writeByte(hasGoal && levelLineCount > 0 ? 1 : 0);
			out.writeShort(goalX);
			out.writeShort(goalY);
			out.writeShort(lineCount);
			for (int i = 0; i < lineCount * 4; i++) {
				out.writeShort(lines[i]);
			}
			out.flush();
		} catch (IOException e) {
		}
	}

	public static final void addLine(int x1, int y1, int x2, int y2) {
		// The array grows by exactly one line on each call.
		final short[] grown = new short[lineCount * 4 + 4];
		System.arraycopy(lines, 0, grown, 0, lineCount * 4);
		// Coordinates are cut to 16 bits.
		grown[lineCount * 4] = (short) x1;
		grown[lineCount * 4 + 1] = (short) y1;
		grown[lineCount * 4 + 2] = (short) x2;
		grown[lineCount * 4 + 3] = (short) y2;
		lines = grown;
		lineCount++;
		historyCount++;
		needsRedraw = true;
	}

	/** Takes back the last drawn line; a level's own lines stay. */
	public static final void undo() {
		// Stops at the level's own lines, or once every line drawn since the load or restart is
		// gone.
		if (historyCount <= 0 || lineCount * 4 <= levelLineCount) {
			return;
		}
		lineCount--;
		historyCount--;
		final short[] shrunk = new short[lineCount * 4];
		System.arraycopy(lines, 0, shrunk, 0, shrunk.length);
		lines = shrunk;
		needsRedraw = true;
	}

	/** A new empty track that keeps a level's own lines, back to the track screen. */
	public static final void restart() {
		// levelLineCount is in shorts, so dividing by 4 gives the number of lines.
		lineCount = levelLineCount / 4;
		lines = new short[levelLineCount];
		if (levelLineCount > 0) {
			System.arraycopy(levelLines, 0, lines, 0, levelLineCount);
		}
		historyCount = 0;
		setCameraX(startX, BaseCanvas.screenWidth / 8, 0);
		setCameraY(startY, BaseCanvas.contentHeight / 4, 0);
		initRider();
		needsRedraw = true;
		// State 1 is the track screen's; from the other screen, tick treats it as a switch.
		BaseCanvas.nextState = 0x01;
	}

	/** Puts the rider at the track's start, standing still. */
	public static final void initRider() {
		for (int i = 0; i < points.length; i += 2) {
			// Positions are in tenths: with startX 100 the sled nose is at (100 + 16) * 10 = 1160.
			points[i] = (startX + shape[i]) * 10;
			points[i + 1] = (startY + shape[i + 1]) * 10;
			// Previous equals current, so the rider starts with no speed.
			previous[i] = points[i];
			previous[i + 1] = points[i + 1];
		}
		constraints = new Constraint[joints.length / 3];
		for (int i = 0; i < constraints.length; i++) {
			// Point numbers double to array offsets: point 3 has x at 6 and y at 7.
			constraints[i] = new Constraint(2 * joints[3 * i], 2 * joints[3 * i + 1], joints[3 * i + 2]);
		}
		riding = false;
		replaying = false;
		paused = false;
		finished = false;
	}

	public static final void startRiding() {
		initRider();
		riding = true;
	}

	/** Starts the ride again from the start once the rider has fallen off. */
	public static final void restartRide() {
		if (Constraint.snapped) {
			startRiding();
		}
	}

	public static final void setPaused(boolean pause) {
		paused = pause;
	}

	/** One frame of the ride: gravity, joints, and the points against the lines. */
	public static final void step() {
		if (!riding || paused) {
			return;
		}
		for (int i = 0; i < points.length; i += 2) {
			final int x = points[i];
			final int y = points[i + 1];
			// Each point moves by its last step, and y also moves by gravity.
			points[i] += x - previous[i];
			points[i + 1] += y - previous[i + 1] + gravity;
			previous[i] = x;
			previous[i + 1] = y;
		}
		// Eight passes let the joints and the lines settle together.
		for (int pass = 0; pass < 8; pass++) {
			for (int i = 0; i < constraints.length; i++) {
				constraints[i].satisfy();
			}
			// Only the sled touches the lines until the rider falls off it
			final int touching = Constraint.snapped ? points.length : 4;
			// Each touching point is run twice per pass. With 4, i goes 0, 2, 4, 6 and collides
			// the points at 0, 2, 0, 2.
			for (int i = 0; i < 2 * touching; i += 2) {
				collide(i % touching);
			}
		}
		// Only for a level with a goal, only once, and only while the rider is on the sled; only
		// the sled's two points count.
		if (levelLineCount > 0 && hasGoal && !finished && !Constraint.snapped) {
			for (int i = 0; i < 4; i += 2) {
				final int dx = points[i] / 10 - goalX;
				final int dy = points[i + 1] / 10 - goalY;
				// The goal is reached within 15 track units: an offset of 10 and 10 gives 200,
				// under 225.
				if (dx * dx + dy * dy < 15 * 15) {
					finished = true;
					// One flag byte per level, starting at 335. Level 23 uses 358, the last of the
					// 359 settings.
					BaseCanvas.settings[335 + level] = 1;
					BaseCanvas.saveState();
				}
			}
		}
	}

	/** Keeps a point on the side of each line it came from. */
	private static void collide(int p) {
		for (int i = 0; i < lineCount * 4; i += 4) {
			// Longs keep the products of tenths from overflowing.
			final long ax = lines[i] * 10;
			final long ay = lines[i + 1] * 10;
			final long dx = lines[i + 2] * 10 - ax;
			final long dy = lines[i + 3] * 10 - ay;
			// Length is in tenths; a line of zero length never collides.
			final int length = (int) Math.sqrt(dx * dx + dy * dy);
			if (length == 0) {
				continue;
			}
			// along is the distance along the line from its first end. The sign of side tells the
			// point's side, and its size is distance times length.
			final long along = ((points[p] - ax) * dx + (points[p + 1] - ay) * dy) / length;
			final long side = (points[p] - ax) * dy - (points[p + 1] - ay) * dx;
			long before = (previous[p] - ax) * dy - (previous[p + 1] - ay) * dx;
			final long alongBefore = ((previous[p] - ax) * dx + (previous[p + 1] - ay) * dy) / length;
			// A point counts up to 20 tenths past either end.
			if (alongBefore < -20 || alongBefore > length + 20) {
				// Coming past an end, a shallow dip below the upper side counts
				before = Math.abs(side) < 30L * length ? dx : side;
			}
			// Only a point that crossed the line this frame is moved.
			if (along < -20 || along > length + 20 || (before >= 0) == (side >= 0)) {
				continue;
			}
			// Back to the line, just on the side it came from
			final long push = (before >= 0 ? 2 : -2) * length - side;
			final long square = (long) length * length;
			// Moving by push / length² along (dy, -dx) changes side by push; adding square before
			// halving rounds the step.
			points[p] += (int) ((2 * dy * push + square) / (2 * square));
			points[p + 1] -= (int) ((2 * dx * push + square) / (2 * square));
		}
	}

	public static final int worldToScreenX(int x, int offset) {
		// zoom 0x20 doubles: 10 units right of the camera lands 20 pixels past offset.
		return (x - cameraX) * zoom / 0x10 + offset;
	}

	public static final int worldToScreenY(int y, int offset) {
		return (y - cameraY) * zoom / 0x10 + offset;
	}

	public static final int screenToWorldX(int x, int offset) {
		// The inverse of worldToScreenX; integer division can make a round trip differ by a unit
		// at other zooms.
		return cameraX + (x - offset) * 0x10 / zoom;
	}

	public static final int screenToWorldY(int y, int offset) {
		return cameraY + (y - offset) * 0x10 / zoom;
	}

	/** Puts a world position at a screen position. */
	public static final void setCameraX(int x, int screen, int offset) {
		// Solves worldToScreenX(x, offset) == screen for cameraX.
		cameraX = x - (screen - offset) * 0x10 / zoom;
	}

	public static final void setCameraY(int y, int screen, int offset) {
		cameraY = y - (screen - offset) * 0x10 / zoom;
	}
}
