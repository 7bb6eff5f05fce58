/*
 * Unit tests of the static Physics model, with no screen involved. Each test starts from an empty
 * track at the origin and adds lines. It then steps the simulation frame by frame, or checks track
 * storage, undo and the mapping between world and screen. Physics keeps its state in static
 * fields, so emptyTrack resets it before every test and is also called mid-test to start over.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

public class PhysicsTest {
	@Before
	public void emptyTrack() {
		Physics.startX = 0;
		Physics.startY = 0;
		Physics.levelLineCount = 0;
		Physics.lines = new short[0];
		Physics.lineCount = 0;
		Physics.historyCount = 0;
	}

	/**
	 * startRiding comes first so the ride begins at the start point; the frame count alone sets
	 * how far the rider gets.
	 */
	private static void ride(int frames) {
		Physics.startRiding();
		for (int i = 0; i < frames; i++) {
			Physics.step();
		}
	}

	@Test
	public void riderLandsOnALineAndSlidesAlongIt() {
		Physics.addLine(-10, 10, 300, 70);
		ride(60);
		assertFalse(Constraint.snapped);
		// The sled lies on the line, further down the slope
		final int x = Physics.points[0] / 10;
		assertTrue(x > 40);
		assertEquals(10 + (x + 10) * 60 / 310, Physics.points[1] / 10, 2);
	}

	@Test
	public void withoutLinesTheRiderFalls() {
		ride(20);
		// With no lines the rider only falls: y passes 100 after 20 frames while x stays exactly
		// 0.
		assertTrue(Physics.points[1] > 100);
		assertEquals(0, Physics.points[0]);
	}

	@Test
	public void aHardHitOnAWallSnapsTheBond() {
		// The slope ends at a vertical wall at x = 80, which stops the rider hard enough to set
		// snapped.
		Physics.addLine(-10, 2, 80, 40);
		Physics.addLine(80, 40, 80, -40);
		ride(40);
		assertTrue(Constraint.snapped);
		// A gentle run-out keeps the rider on the sled
		emptyTrack();
		Physics.addLine(-10, 2, 80, 40);
		Physics.addLine(80, 40, 300, 40);
		ride(60);
		assertFalse(Constraint.snapped);
	}

	@Test
	public void crashedRideStartsAgainFromTheStart() {
		ride(30);
		// While the rider has not snapped, restartRide lets the fall go on. Once snapped is set,
		// it returns to the start point, clears snapped and keeps riding.
		Physics.restartRide();
		assertTrue(Physics.points[1] > 100);
		Constraint.snapped = true;
		Physics.restartRide();
		assertEquals(0, Physics.points[1]);
		assertFalse(Constraint.snapped);
		assertTrue(Physics.riding);
	}

	@Test
	public void trackFormatRoundTrip() throws Exception {
		Physics.startX = 12;
		Physics.startY = -7;
		Physics.addLine(1, 2, 3, 4);
		// Values as far out as -800 and 700 must survive writeTrack and loadTrack unchanged as
		// shorts.
		Physics.addLine(-500, 600, 700, -800);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Physics.writeTrack(new DataOutputStream(bytes));
		emptyTrack();
		Physics.loadTrack(bytes.toByteArray());
		assertEquals(12, Physics.startX);
		assertEquals(-7, Physics.startY);
		assertEquals(2, Physics.lineCount);
		assertArrayEquals(new short[] {1, 2, 3, 4, -500, 600, 700, -800}, Physics.lines);
		// Loaded lines are not taken back by undo
		Physics.undo();
		assertEquals(2, Physics.lineCount);
	}

	@Test
	public void undoAndNewTrackKeepTheLevelsOwnLines() {
		Physics.addLine(0, 10, 50, 10);
		// Treating the first line as the level's own and clearing history makes it permanent.
		// Three undos remove only the two later lines, and restart drops the re-added line but
		// keeps the level's.
		Physics.levelLines = Physics.lines;
		Physics.levelLineCount = Physics.lines.length;
		Physics.historyCount = 0;
		Physics.addLine(50, 10, 90, 10);
		Physics.addLine(90, 10, 120, 10);
		Physics.undo();
		Physics.undo();
		Physics.undo();
		assertEquals(1, Physics.lineCount);
		Physics.addLine(50, 10, 90, 10);
		Physics.restart();
		assertEquals(1, Physics.lineCount);
		assertEquals(1, BaseCanvas.nextState);
	}

	@Test
	public void cameraMapsWorldToScreen() {
		// With zoom 0x20, screen distances are twice world distances. Screen x 70 is 20 past the
		// camera's 50, so world x = 100 + 10 = 110. Likewise screen y 50 gives -20 + 10 = -10.
		Physics.zoom = 0x20;
		Physics.setCameraX(100, 50, 0);
		Physics.setCameraY(-20, 30, 0);
		assertEquals(50, Physics.worldToScreenX(100, 0));
		assertEquals(30, Physics.worldToScreenY(-20, 0));
		assertEquals(110, Physics.screenToWorldX(70, 0));
		assertEquals(-10, Physics.screenToWorldY(50, 0));
		// zoom is static, so it goes back to 0x10 for later tests.
		Physics.zoom = 0x10;
	}
}
