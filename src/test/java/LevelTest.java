/*
 * Checks that the 24 level resources from 0x12 on each load with a goal and lines, and that level
 * 0 counts as finished only once its gap line is added.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelTest {
	@Test
	public void everyLevelLoadsWithAGoal() throws Exception {
		for (int level = 0; level < 24; level++) {
			Physics.loadTrack(BaseCanvas.loadResource(0x12 + level));
			assertTrue(Physics.hasGoal);
			assertTrue(Physics.lineCount > 0);
		}
	}

	@Test
	public void aLevelIsFinishedOnlyOnceItsMissingLineIsDrawn() throws Exception {
		Phone.startAtMainMenu();
		BaseCanvas.settings[5] = 1;
		Phone.choose(1);
		assertTrue(Phone.waitFor(0x16));
		assertEquals(0, LineRiderScreen.listIndex);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(1));
		assertEquals(0, Physics.level);
		// levelLineCount counts shorts, four per line, so this means every loaded line belongs to
		// the level.
		assertEquals(Physics.lines.length, Physics.levelLineCount);
		Phone.press('1');
		Thread.sleep(7000);
		assertFalse(Physics.finished);
		// Physics.step writes 1 to settings[335 + level] on reaching the goal, so level 0 uses
		// byte 335.
		assertEquals(0, BaseCanvas.settings[335]);
		Phone.press('1');
		// The missing line across the gap
		Physics.addLine(145, 40, 195, 40);
		Phone.press('1');
		assertTrue(Phone.waitUntil(() -> Physics.finished));
		assertEquals(1, BaseCanvas.settings[335]);
		assertTrue(Phone.waitFor(0x16));
		assertEquals(1, LineRiderScreen.listIndex);
	}
}
