/*
 * Runs the menus, message screens, text forms, track lists and transfer screens of a J2ME game
 * canvas as a state machine. enterState, updateState and paintState dispatch on the inherited
 * state number to per-screen enter, update and draw methods. Screens share static fields such as
 * title, bodyLines, scrollPos, listIndex, itemLabels and charPositions, so each enter method
 * resets the ones its draw and update methods read. Network and Bluetooth work runs on a worker
 * thread that a wait screen starts; run chooses the task by state, and each task captures
 * requestId so that a cancel, which increments it, makes late results be dropped. Saved tracks
 * live in one record store per slot, each holding a UTF name followed by the track data that
 * Physics writes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/** Line Rider screen class. */
public final class LineRiderScreen extends BaseCanvas implements Runnable {
    
    /** World x positions used by the intro ride. */
    public static int viewX;
    /**
     * Set once on the first intro frame to the world x two screen widths from the left edge;
     * updateIntro converts it back to screen x every frame to decide when to restart the demo
     * ride.
     */
    public static int viewFarX;
    
    /** Title height. */
    public static final int titleHeight = 23;
    
    /**
     * Menu markup table. Each entry is {text id, action}: an action >= 0 is a state,
     * 100 goes back, 105 exits, -n opens page n and below -50 toggles an option.
     */
    public static int[][][] menuTable = new int[][][] {
        // Main menu
        {{0x20, 0x69}, {0x21, 0x16}, {0x35, -4}, {0x22, -6}, {0x23, -1}, {0x01, -2}},
        {{0x00, -0x35}, {0x00, -0x3C}, {0x00, -0x3B}, {0x00, -0x3A},
         {0x2C, 0x0A}, {0x2D, 0x04}, {0x2E, 0x05}, {0x43, -0x0B}},
        {{0x01, 0x07}, {0x06, 0x64}},
        {{0x24, 0x01}, {0x25, 0x01}},
        {{0x36, -0x05}, {0x37, -0x07}},
        {{0x38, 0x2A}, {0x3A, 0x36}, {0x3B, 0x36}, {0x3C, 0x2B}},
        {{0x2F, 0x0D}, {0x30, 0x0E}, {0x31, 0x0F}, {0x32, 0x10}, {0x33, 0x11}, {0x34, 0x12}},
        {{0x38, 0x37}, {0x39, 0x39}},
        {{0x27, 0x03}, {0x26, 0x03}},
        {{0x28, 0x04}, {0x29, 0x04}},
        {{0x2A, 0x05}, {0x2B, 0x05}},
        {{0x44, 0x08}, {0x45, 0x08}, {0x46, 0x08}, {0x47, 0x08}, {0x48, 0x08}},
        null, null, null, null
    };
    
    /** Current menu page. */
    public static int menuPage;
    
    /** Current menu item. */
    public static int selectedItem;
    
    /** Page switch. */
    public static int pendingPage = -1;
    /**
     * Item selected when pendingPage is applied; it only matters while pendingPage is 0 or more.
     */
    public static int pendingItem;
    
    /** Item list. */
    public static String[] itemLabels;
    
    /** Initialized flag. */
    public static boolean initialized = false;
    
    /** Bluetooth permission flag. */
    public static boolean bluetoothAllowed = true;
    
    /** HTTP permission flag. */
    public static boolean httpAllowed = true;
    
    /** Character positions. */
    private static int[][] charPositions;
    
    /** Character marquee offset. */
    private static int marqueeOffset;
    
    /** Tips shown. */
    public static int tipsShown = 0;
    
    /** Whether the level hint has been shown. */
    public static boolean levelHintShown = false;
    
    /** Menu title. */
    public static String title;
    
    /** Screen text. */
    public static String[] bodyLines;
    
    /** Scroll position; also the cursor position while editing text. */
    public static int scrollPos;
    
    /** Helper actions for message screen. */
    public static int okAction;
    /**
     * State entered by the back key on the message screen; a negative value hides that soft key
     * and makes key -11 fall through to okAction.
     */
    public static int backAction;
    
    /** Network operation id. */
    public static int requestId;
    
    /** Pending track. */
    public static int pendingTrack = 0;
    
    /** Names of the phones found. */
    public static String[] phoneNames;
    
    /** Display state. */
    public static boolean listLoading;
    
    /** Selected list entry; also the active field while editing text. */
    public static int listIndex;
    
    /** Text input form description. */
    public static int[] screenSpec;
    /**
     * Frame of the last edit; after a letter key it is set 10 frames ahead, and while it is still
     * ahead of stateFrame the same key cycles the last letter and the cursor stays hidden.
     */
    public static int lastKeyTime;
    /**
     * Upper-case flag for multi-tap typing; it is set when typing at the start of a field and
     * flipped each time a key's letter cycle wraps around.
     */
    public static boolean capsOn;
    
    /** First page of the track list. */
    public static int firstPage = 1;
    
    /** Current page. */
    public static int currentPage;
    
    /** Total number of tracks. */
    public static int totalTracks;
    
    /** Rating sums and vote counts. */
    private static int[] ratingTotals;
    /**
     * Parallel to itemLabels in the track browser; a vote count of 0 hides the stars, and
     * ratingTotals is read only for entries with positive votes.
     */
    private static int[] ratingVotes;
    
    /** Author names. */
    private static String[] authorNames;
    
    /** Selected track. */
    public static int selectedTrack;
    
    /** Saved tracks. */
    public static boolean[] trackSaved;
    /**
     * Both slot arrays hold 12 entries filled by loadSlotNames; an empty slot gets a placeholder
     * name while its trackSaved entry stays false.
     */
    public static String[] savedTrackNames;
    
    /** Downloaded file size. */
    public static int bytesRead;
    
    
    /** Handles state creation. */
    public final void enterState() {
        // Runs first for every state, so a plain message state, which has no case in the switch,
        // is turned into state 3 by showMessage before the switch reads state.
        setupMessageState();
        // States sharing one handler, such as the text forms or Bluetooth waits, are told apart
        // again inside that handler by reading state.
        switch (state) {
            case 0:
                enterIntro();
                return;
            case 2:
                enterMenu();
                return;
            case 5:
                enterCredits();
                return;
            case 8:
                enterSettingChange();
                return;
            case 9:
                enterTrackLoading();
                return;
            case 10:
            case 26:
            case 27:
            case 42:
            case 43:
                enterTextInput();
                return;
            case 19:
            case 20:
                enterSlotMenu();
                return;
            case 21:
                enterControlsMenu();
                return;
            case 22:
                enterLevelMenu();
                return;
            case 40:
            case 51:
            case 52:
            case 53:
            case 54:
                enterNetworkWait();
                return;
            case 48:
                enterRatingMenu();
                return;
            case 50:
                enterTrackBrowser();
                return;
            case 55:
                enterBluetoothBrowser();
                return;
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
                enterBluetoothWait();
                break;
            default:
                break;
        }
    }
    
    /** Handles state updates. */
    public final void updateState() {
        // Set true every frame; animateItems clears it while any menu character is still on
        // screen, so the page switch in updateMenu and the page change in updateTrackBrowser wait
        // until the slide-out ends.
        transitionReady = true;
        switch (state) {
            case 0:
                updateIntro();
                return;
            case 2:
                updateMenu();
                return;
            case 3:
                updateMessage();
                return;
            case 5:
                updateCredits();
                return;
            case 8:
                updateSettingChange();
                return;
            case 9:
                updateTrackLoading();
                return;
            case 10:
            case 26:
            case 27:
            case 42:
            case 43:
                updateTextInput();
                return;
            case 19:
            case 20:
                updateSlotMenu();
                return;
            case 21:
                updateControlsMenu();
                return;
            case 22:
                updateLevelMenu();
                return;
            case 40:
            case 51:
            case 52:
            case 53:
            case 54:
                updateNetworkWait();
                return;
            case 48:
                updateRatingMenu();
                return;
            case 50:
                updateTrackBrowser();
                return;
            case 55:
                updateBluetoothBrowser();
                return;
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
                updateBluetoothWait();
                break;
            default:
                break;
        }
    }
    
    /** Draws the current state. */
    public final void paintState(final Graphics graphics) {
        // States 8, 9 and 51 to 54 reuse the message layout and draw the title and bodyLines their
        // enter methods set.
        switch (state) {
            case 0:
                drawIntro(graphics);
                return;
            case 2:
                drawMenu(graphics);
                return;
            case 3:
            case 8:
            case 9:
            case 28:
            case 30:
            case 32:
            case 34:
            case 38:
            case 51:
            case 52:
            case 53:
            case 54:
                drawMessage(graphics);
                return;
            case 5:
                drawCredits(graphics);
                return;
            case 10:
            case 26:
            case 27:
            case 42:
            case 43:
                drawTextInput(graphics);
                return;
            case 19:
            case 20:
                drawSlotMenu(graphics);
                return;
            case 21:
                drawControlsMenu(graphics);
                return;
            case 22:
                drawLevelMenu(graphics);
                return;
            case 48:
                drawRatingMenu(graphics);
                return;
            case 50:
                drawTrackBrowser(graphics);
                return;
            case 55:
                drawBluetoothBrowser(graphics);
                return;
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
                drawBluetoothWait(graphics);
                break;
            default:
                break;
        }
    }
    
    /** Enters the intro screen. */
    public final void enterIntro() {
        setSoftKeys(0x08, 1);
    }
    
    /** Draws the intro screen. */
    public static final void drawIntro(final Graphics graphics) {
        // The demo track is painted once updateIntro has loaded lines; before that the first frame
        // shows a white backdrop.
        if (Physics.lines.length > 0) {
            // Track loaded
            trackScreen.paint(graphics);
        }
        else {
            graphics.setColor(0x00FFFFFF);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        // Brand
        graphics.setColor(0x000066FF);
        // Anchor 0x11 matches the MIDP HCENTER and TOP flags, so the image is centred on the
        // screen width two pixels from the top.
        drawImage(graphics, 0x2D, screenWidth / 2, 2, 0x11);
        // Prompt
        drawString(graphics, getText(0x49), screenWidth / 2, contentHeight, 0x21, 1);
        // Progress highlight
        graphics.setClip(0, 0, stateFrame * screenWidth / 40, contentHeight);
        // The prompt is drawn a second time in red, clipped to stateFrame/40 of the width, so it
        // fills in over 40 frames; for example at frame 10 on a 240-pixel screen the left 60
        // pixels are red.
        graphics.setColor(0x00FF0000);
        drawString(graphics, getText(0x49), screenWidth / 2, contentHeight, 0x21, 1);
    }
    
    /** Handles intro updates. */
    public final void updateIntro() {
        transitionReady = true;
        // Frame 1 loads the bundled demo track from resource 0x07 and starts it riding at zoom
        // 0x20; an IOException is ignored.
        if (stateFrame == 1) {
            try {
                Physics.loadTrack(loadResource(0x07));
                Physics.initRider();
                Physics.startRiding();
                Physics.zoom = 0x20;
                Physics.needsRedraw = true;
                Physics.mode = 0x02;
                Physics.restartRide();
                // viewX and viewFarX hold the world x at one and two screen widths from the left
                // edge for this starting camera.
                viewX = Physics.screenToWorldX(screenWidth, 0);
                viewFarX = Physics.screenToWorldX(2 * screenWidth, 0);
            } catch (final IOException e) {
            }
        }
        // From frame 2 the physics advances one step per frame, and the ride restarts whenever
        // viewFarX's screen x plus the width of image 0x31 is at or right of the left edge.
        if (stateFrame > 1) {
            Physics.step();
            if (Physics.worldToScreenX(viewFarX, 0) + imageWidth(0x31) >= 0) {
                Physics.restartRide();
            }
        }
        // The intro ends on action 8, or once the value in Physics.points[8], divided by 10 and
        // converted to screen x, is more than 20 pixels past the right edge.
        if (keyAction == 0x08 ||
            stateFrame > 0 && Physics.worldToScreenX(Physics.points[8] / 10, 0) > screenWidth + 20) {
            // Slot names are read here, so the slot menus and saveTrackSlot find trackSaved and
            // savedTrackNames filled.
            loadSlotNames();
            // settings[2] holds the last used slot plus one, as saveTrackSlot and
            // updateTrackLoading write it; a positive value becomes the pending track, while zero
            // leaves an empty track with the camera centred on the screen.
            if (settings[2] > 0) {
                pendingTrack = settings[2];
            }
            else {
                Physics.lines = new short[0];
                Physics.lineCount = 0;
                Physics.historyCount = 0;
                Physics.setCameraX(0, screenWidth / 2, 0);
                Physics.setCameraY(0, screenHeight / 2, 0);
            }
            applySettings();
            // Reset menu
            menuPage = 0;
            // A pending track goes through state 9, where updateTrackLoading loads it before the
            // menu.
            if (pendingTrack != 0) {
                nextState = 0x09;
            }
            else {
                nextState = 0x02;
            }
        }
        else if (keyAction == -7 || keyAction == -11) {
            nextState = 0x07;
        }
    }
    
    /** Draws blank backdrop. */
    public static final void clearScreen(final Graphics graphics) {
        graphics.setColor(0x00FFFFFF);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }
    
    /** Draws menu title, shortened to fit the screen. */
    public static final void drawTitle(final Graphics graphics) {
        // The title is drawn at the right edge with anchor 0x18, matching MIDP RIGHT and TOP.
        graphics.setColor(0x00FF0000);
        String titleShort = title;
        // When the title is wider than the screen minus one pixel, characters are dropped from the
        // end until the cut text plus "..." fits, at worst leaving only the "...".
        if (stringWidth(titleShort, 1) > screenWidth - 1) {
            int end = titleShort.length() - 1;
            for (; end > 0 &&
                 stringWidth(title.substring(0, end) + "...", 1) > screenWidth - 1; end--) {
            }
            titleShort = title.substring(0, end) + "...";
        }
        drawString(graphics, titleShort, screenWidth - 1, 0, 0x18, 1);
    }
    
    /** Handles menu creation. */
    public final void enterMenu() {
        // Read the connectivity switches on first entry
        if (!initialized && menuPage == 0) {
            // initialized makes the HTTP and BLUETOOTH application properties be read once; only
            // the exact string OFF disables a feature, and a missing property leaves it on.
            initialized = true;
            selectedItem = 0;
            String property;
            property = LineRider.midlet.getAppProperty("HTTP");
            if (property != null && property.compareTo("OFF") == 0) {
                httpAllowed = false;
            }
            property = LineRider.midlet.getAppProperty("BLUETOOTH");
            if (property != null && property.compareTo("OFF") == 0) {
                bluetoothAllowed = false;
            }
            Physics.mode = 0;
            // Update menu
            if (!httpAllowed && !bluetoothAllowed) {
                // With both features off, main-menu entry 2, the one opening page 4, is removed by
                // copying entries 0 to 1 and 3 onward into an array one shorter, so six entries
                // become five.
                final int[][] items = menuTable[0];
                menuTable[0] = new int[items.length - 1][];
                System.arraycopy(items, 0, menuTable[0], 0, 2);
                System.arraycopy(items, 3, menuTable[0], 2, items.length - 3);
            }
            else if (!httpAllowed || !bluetoothAllowed) {
                // With one feature off, that main entry skips page 4 and opens page 5 directly
                // when Bluetooth is off, or page 7 when HTTP is off; page 4's two entries lead to
                // exactly those pages.
                menuTable[0][2][1] = !bluetoothAllowed ? -5 : -7;
            }
        }
        // Paging of the online track list restarts at firstPage whenever a menu is entered.
        currentPage = firstPage;
        loadMenuPage();
        // The second soft key argument is 0 on sub-pages once initialized and 1 on the main page
        // or before initialization; updateMenu repeats this after every page switch.
        setSoftKeys(0x02, menuPage != 0 && initialized ? 0 : 1);
    }
    
    /** Fills item text array. */
    public static final void loadMenuPage() {
        // Reset menu
        scrollPos = 0;
        // Clearing charPositions makes drawItems rebuild the slide-in positions for the new
        // labels.
        charPositions = null;
        // Read page items
        itemLabels = new String[menuTable[menuPage].length];
        for (int i = 0; i < itemLabels.length; i++) {
            // An action below -50 is an option toggle: page -50 - action lists the choices, its
            // entry 0 holds the settings index in its action field, and the label is the choice
            // for the current setting. For example -0x35 (-53) uses page 3, whose entry 0 points
            // at settings[1], so settings[1] = 0 shows text 0x24.
            if (menuTable[menuPage][i][1] < -50) {
                final int index = -50 - menuTable[menuPage][i][1];
                itemLabels[i] = getText(menuTable[index][settings[menuTable[index][0][1]]][0]);
            }
            else {
                itemLabels[i] = getText(menuTable[menuPage][i][0]);
            }
        }
        // The main page has no title, and drawItems then draws the brand image in its place.
        if (menuPage == 0) {
            title = null;
            return;
        }
        // Find the entry that opens the current page
        int row = 0, column = 0;
        // Scans the pages row by row, skipping null rows, for the entry whose action is -menuPage,
        // and uses its text as the title; for page 6 it stops at row 0, column 3 and the title
        // becomes text 0x22.
        while (row < menuTable.length &&
               (menuTable[row] == null || column < menuTable[row].length &&
                menuTable[row][column][1] != -menuPage)) {
            column++;
            if (menuTable[row] == null || column >= menuTable[row].length) {
                row++;
                column = 0;
            }
        }
        // When no entry opens the page, title keeps its previous value.
        if (row < menuTable.length && column < menuTable[row].length) {
            title = getText(menuTable[row][column][0]);
        }
    }
    
    /** Draws menu text. */
    public final void drawMenu(final Graphics graphics) {
        drawItems(graphics, itemLabels, selectedItem);
    }
    
    /** Handles menu updates. */
    public final void updateMenu() {
        // Animation runs every frame, even while a change is pending, so characters keep sliding
        // out until the switch can happen.
        animateItems(itemLabels, selectedItem);
        // Keys are ignored while a state change or page switch is pending.
        if (nextState < 0 && pendingPage < 0) {
            boolean back = false;
            switch (keyAction) {
                // Back
                case -11:
                case -7:
                    back = true;
                    break;
                // Previous item
                case 1:
                    // Adding length - 1 before the modulus wraps upward; with 6 items, item 0
                    // moves to item 5.
                    selectedItem =
                     (selectedItem + menuTable[menuPage].length - 1) %
                     menuTable[menuPage].length;
                    break;
                // Next item
                case 6:
                    selectedItem = (selectedItem + 1) % menuTable[menuPage].length;
                    break;
                // Select action
                case 8:
                    // Exit
                    if (menuTable[menuPage][selectedItem][1] == 105) {
                        // Action 105 goes to state 0x17 when settings[5] is zero and no tip has
                        // been counted yet, otherwise straight to state 1; state 0x17's confirm
                        // action 0x69 repeats it until tipsShown reaches 4.
                        if (settings[5] == 0 && tipsShown == 0) {
                            nextState = 0x17;
                        }
                        else {
                            nextState = 0x01;
                        }
                    }
                    // Back
                    else if (menuTable[menuPage][selectedItem][1] == 100) {
                        // Action 100 behaves exactly like the back keys.
                        back = true;
                    }
                    // Action
                    else if (menuTable[menuPage][selectedItem][1] >= 0) {
                        // Any other non-negative action is taken directly as the next state
                        // number.
                        nextState = menuTable[menuPage][selectedItem][1];
                    }
                    // Option toggle
                    else if (menuTable[menuPage][selectedItem][1] < -50) {
                        // The setting steps to the next choice modulo the choice count and is
                        // stored as a byte, so a two-choice page flips between 0 and 1; dropping
                        // that item's character positions makes its new label slide in again from
                        // the left.
                        final int index =
                         -50 - menuTable[menuPage][selectedItem][1];
                        settings[menuTable[index][0][1]] =
                         (byte)((settings[menuTable[index][0][1]] + 1) %
                         menuTable[index].length);
                        if (charPositions != null) {
                            charPositions[selectedItem] = null;
                        }
                        itemLabels[selectedItem] =
                         getText(menuTable[index][settings[menuTable[index][0][1]]][0]);
                        // Only a change to settings[1] is applied at once through applySettings.
                        if (menuTable[index][0][1] == 1) {
                            applySettings();
                        }
                    }
                    // Submenu
                    else {
                        // Any other negative action opens page -action; stateFrame is reset and
                        // the switch waits in pendingPage until the slide-out finishes.
                        stateFrame = 0;
                        pendingPage = -menuTable[menuPage][selectedItem][1];
                        pendingItem = 0;
                    }
                    break;
                default:
                    break;
            }
            if (back) {
                // Back on the main page opens the page named by the last main entry, page 2 in the
                // full table, at its first item.
                if (menuPage == 0) {
                    pendingPage =
                     -menuTable[0][menuTable[0].length - 1][1];
                    pendingItem = 0;
                }
                else if (!initialized) {
                    // Before initialization, back leaves the menu for state 7 instead of walking
                    // up the pages.
                    nextState = 0x07;
                }
                else {
                    // Find the entry that opens the current page
                    final int target = -menuPage;
                    // A page that no entry opens, the in-game menu, leads to the main menu
                    pendingPage = 0;
                    pendingItem = 0;
                    // Uses the same search as loadMenuPage; the match gives the parent page and
                    // the entry that opens this one, so going back reselects it. Leaving page 11
                    // lands on page 1 with item 7 selected.
                    int row = 0, column = 0;
                    while (row < menuTable.length &&
                           (menuTable[row] == null || column < menuTable[row].length &&
                            menuTable[row][column][1] != target)) {
                        column++;
                        if (menuTable[row] == null || column >= menuTable[row].length) {
                            row++;
                            column = 0;
                        }
                    }
                    if (row < menuTable.length && column < menuTable[row].length) {
                        pendingPage = row;
                        pendingItem = column;
                    }
                }
            }
        }
        // The deferred switch happens only on a frame where animateItems found the first character
        // of every item past the right edge.
        if (transitionReady && pendingPage >= 0) {
            // Switch page
            menuPage = pendingPage;
            selectedItem = pendingItem;
            pendingPage = -1;
            loadMenuPage();
            setSoftKeys(0x02, menuPage != 0 && initialized ? 0 : 1);
        }
    }
    
    /** Draws menu items. */
    public static final void drawItems(final Graphics graphics,
                                       final String[] items, final int activeItem) {
        // A null list draws nothing, not even the backdrop.
        if (items == null) {
            return;
        }
        clearScreen(graphics);
        // Draw title or brand
        if (title != null) {
            drawTitle(graphics);
        }
        else {
            drawImage(graphics, 0x2D, screenWidth / 2, 2, 0x11);
        }
        // Initialize character positions
        if (charPositions == null) {
            // Character x positions persist between frames; a new or resized row starts one 'W'
            // width left of the screen so it slides in from the left.
            charPositions = new int[items.length][];
        }
        // When the item count changes, rows that still exist are kept and the extra rows stay null
        // until the loop below fills them.
        if (charPositions.length != items.length) {
            final int[][] positions = charPositions;
            charPositions = new int[items.length][];
            System.arraycopy(positions, 0, charPositions, 0,
                             Math.min(positions.length, charPositions.length));
        }
        for (int i = 0; i < items.length; i++) {
            if (charPositions[i] == null ||
                charPositions[i].length != items[i].length()) {
                charPositions[i] = new int[items[i].length()];
                for (int j = 0; j < charPositions[i].length; j++) {
                    charPositions[i][j] = -charWidth('W', 1);
                }
            }
        }
        // Fit items to screen
        int visibleItems = items.length;
        // Each item takes one large-font line plus a pixel, plus the perspective drop at the right
        // edge; if that overflows under the header, only as many items as fit are shown, spaced to
        // fill the height, and a scroll bar is added.
        int itemSpacing = largeFontHeight + 1;
        int height = itemSpacing * visibleItems + perspectiveOffset(screenWidth);
        int offset = title != null ? largeFontHeight : imageHeight(0x2D);
        boolean paged = false;
        if (offset + height > contentHeight) {
            paged = true;
            visibleItems =
             (contentHeight - perspectiveOffset(screenWidth) - offset) / itemSpacing;
            itemSpacing =
             (contentHeight - perspectiveOffset(screenWidth) - offset) / visibleItems;
            height = itemSpacing * visibleItems + perspectiveOffset(screenWidth);
            // scrollPos moves only as far as needed to keep activeItem inside the visible window.
            if (activeItem < scrollPos) {
                scrollPos = activeItem;
            }
            if (activeItem >= scrollPos + visibleItems) {
                scrollPos = activeItem - visibleItems + 1;
            }
        }
        else {
            scrollPos = 0;
        }
        // The block is centred in the height left under the header; y is the bottom of each item
        // row, since characters use anchor 0x24, MIDP BOTTOM and LEFT.
        int y = offset + (largeFontHeight + (contentHeight - height - offset) / 2);
        for (int i = scrollPos; i < scrollPos + visibleItems; i++) {
            if (i == activeItem) {
                graphics.setColor(0x00FF0000);
            }
            else {
                graphics.setColor(0x000066FF);
            }
            final String item = items[i];
            // Characters are drawn right to left; each is drawn only while left of the right edge
            // and while the character after it is already right of x = 0, so characters still
            // waiting off the left edge stay hidden.
            for (int j = item.length() - 1; j >= 0; j--) {
                if (charPositions[i][j] < screenWidth &&
                    (j >= item.length() - 1 || charPositions[i][j + 1] > 0)) {
                    int dy = 0;
                    // Bounce the characters of the active item
                    if (i == activeItem && j + marqueeOffset >= item.length()) {
                        // Once marqueeOffset reaches into the item from the right, each character
                        // bobs in a 12-frame triangle wave between -3 and +3 pixels, one frame
                        // behind its right neighbour; the last character starts at phase 3, which
                        // gives dy = 0.
                        dy = -3 + Math.abs(6 - (marqueeOffset - item.length() + j + 3) % 12);
                    }
                    // Each character's y adds perspectiveOffset of its own x, so text sits lower
                    // the further right it is.
                    drawString(graphics, item.substring(j, j + 1),
                               charPositions[i][j],
                               y + perspectiveOffset(charPositions[i][j]) + dy, 0x24, 1);
                }
            }
            y += itemSpacing;
        }
        // The scroll bar runs at the right edge from below the header down to contentHeight.
        if (paged) {
            offset = title != null ? largeFontHeight : imageHeight(0x2D);
            drawScrollBar(graphics, screenWidth, offset, contentHeight - offset,
                          scrollPos, visibleItems, items.length);
        }
    }
    
    /** Updates item slide-in effect. */
    private static final void animateItems(final String[] items, final int activeItem) {
        // Works only on positions that drawItems laid out for this same list; before the first
        // paint, or after the item count changes, it does nothing.
        if (charPositions == null || charPositions.length != items.length) {
            return;
        }
        for (int i = charPositions.length - 1; i >= 0; i--) {
            if (charPositions[i] == null ||
                charPositions[i].length != items[i].length()) {
                continue;
            }
            final String item = items[i];
            final int[] itemPositions = charPositions[i];
            // By default an item moves right a tenth of the screen width per frame towards a
            // right-aligned resting spot at screenWidth - 8.
            int speed = screenWidth / 10;
            int target = screenWidth - 7 - 1;
            final int spacing = charSpacing[1];
            // Any item whose first character is still left of the right edge keeps transitionReady
            // false for this frame.
            if (charPositions[i][0] < screenWidth) {
                transitionReady = false;
            }
            // Inactive items rest left-aligned at 1 + label width; one whose last character is
            // already past that, such as a formerly active item, moves left at twice the speed
            // instead. While a change is pending every item heads to three screen widths, which
            // lets transitionReady become true.
            if (nextState < 0 && pendingPage < 0) {
                if (i != activeItem) {
                    target = 1 + stringWidth(item, 1);
                    if (itemPositions[itemPositions.length - 1] +
                        charWidth(item.charAt(itemPositions.length - 1), 1) > target) {
                        target = 1;
                        speed = -2 * speed;
                    }
                }
            }
            else {
                // Slide everything out
                target = 3 * screenWidth;
            }
            // The leftward pass runs from the first character, which moves by speed but not past
            // target; each later one trails at most 7 pixels per frame, held between its packed
            // spot after the previous character and 3 pixels beyond it.
            if (speed < 0) {
                if (i == activeItem) {
                    marqueeOffset = -1;
                }
                for (int j = 0; j < itemPositions.length; j++) {
                    if (j == 0) {
                        itemPositions[0] = Math.max(itemPositions[0] + speed, target);
                    }
                    else {
                        itemPositions[j] =
                         Math.min(target + 3, Math.max(target, itemPositions[j] - 7));
                    }
                    target = itemPositions[j] + charWidth(item.charAt(j), 1) + spacing;
                }
            }
            else {
                // The rightward pass runs from the last character, which moves by speed up to its
                // resting spot p; each earlier one moves at most 7 pixels right per frame and is
                // held between 3 pixels short of its packed spot and that spot.
                for (int j = itemPositions.length - 1; j >= 0; j--) {
                    final int p = target - charWidth(item.charAt(j), 1);
                    if (j == itemPositions.length - 1) {
                        itemPositions[j] = Math.min(itemPositions[j] + speed, p);
                        // The active item's marquee counter counts frames only after its last
                        // character has arrived and resets to -1 while it is still moving.
                        if (i == activeItem) {
                            if (p == itemPositions[j]) {
                                marqueeOffset++;
                            }
                            else {
                                marqueeOffset = -1;
                            }
                        }
                    }
                    else {
                        itemPositions[j] =
                         Math.max(Math.min(p, itemPositions[j] + 7), p - 3);
                    }
                    target = itemPositions[j] - spacing;
                }
            }
        }
    }
    
    /** Returns vertical offset of menu item characters. */
    private static final int perspectiveOffset(final int menuWidth) {
        // Returns 36 - 1440 / (w + 40) in integer division, rising towards 36 with width: w = 0
        // gives 0, w = 40 gives 18, w = 240 gives 31; Math.max keeps the divisor positive when w
        // is -40 or less.
        final int max = 36;
        return max - max * 40 / Math.max(1, menuWidth + 40);
    }
    
    /** Sets up the message screens. */
    public static final void setupMessageState() {
        // Each listed state maps to a fixed title, text and pair of key actions; showMessage then
        // sets state to 3, so none of the later checks in this method match.
        if (state == 0x0D) {
            showMessage(0x2F, 0x59, 0x03, 0x02, -1, -1);
        }
        if (state == 0x0E) {
            showMessage(0x30, 0x5A, 0x03, 0x02, -1, -1);
        }
        if (state == 0x0F) {
            showMessage(0x31, 0x5B, 0x03, 0x02, -1, -1);
        }
        if (state == 0x10) {
            // For state 0x10 the confirm action is state 2 when the selected menu action is 0x10
            // itself, and state 9 otherwise; updateLevelMenu reaches 0x10 with a pending track,
            // which state 9 then loads.
            showMessage(0x32, 0x5C, 0x03,
                        menuTable[menuPage][selectedItem][1] == 0x10 ? 0x02 : 0x09, -1, -1);
        }
        if (state == 0x11) {
            showMessage(0x33, 0x5D, 0x03, 0x02, -1, -1);
        }
        if (state == 0x12) {
            showMessage(0x34, 0x5E, 0x03, 0x02, -1, -1);
        }
        // State 4 fills the name and version tags from the application properties, with a fixed
        // version string when the version property is absent.
        if (state == 0x04) {
            String text = replaceTag(getText(0x5F),
                                     "<name>", LineRider.midlet.getAppProperty("MIDlet-Name"));
            String version = LineRider.midlet.getAppProperty("MIDlet-Version");
            if (version == null) {
                version = "1.1.17";
            }
            text = replaceTag(text, "<num>", version);
            showMessage(getText(0x2D), text, 0x03, 0x02, -1, -1);
        }
        // State 0x0C offers two choices whose actions, 0x66 and 0x67, updateMessage turns into
        // settings[1] values before entering state 0.
        if (state == 0x0C) {
            showMessage(0x66, 0x67, 0x09, 0x66, 0x0A, 0x67);
        }
        // State 0x17 shows consecutive text ids starting at 0x86 as tipsShown grows.
        if (state == 0x17) {
            showMessage(0x20, 0x86 + tipsShown, 0x03, 0x69, -1, -1);
        }
        if (state == 0x0B) {
            showMessage(0x62, 0x63, 0x03, 0x02, -1, -1);
        }
        if (state == 0x29) {
            showMessage(0x62, 0x65, 0x03, 0x13, -1, -1);
        }
        if (state == 0x2D) {
            showMessage(0x62, 0x50, 0x03, 0x2A, -1, -1);
        }
        if (state == 0x2E) {
            showMessage(0x62, 0x51, 0x03, 0x0A, -1, -1);
        }
        // States 0x2F and 0x31 take their title from value 0x64, the track name that downloadTrack
        // stores.
        if (state == 0x2F) {
            showMessage(getValue(0x64), getText(0x4D), 0x09, 0x30, 0x0A, 0x01);
        }
        if (state == 0x2C) {
            showMessage(0x38, 0x4F, 0x03, 0x02, -1, -1);
        }
        if (state == 0x31) {
            showMessage(getValue(0x64), getText(0x4E), 0x03, 0x01, -1, -1);
        }
        if (state == 0x18) {
            showMessage(0x79, 0x7A, 0x09, 0x68, 0x0A, 0x01);
        }
        if (state == 0x19) {
            showMessage(0x79, 0x7B, 0x03, 0x1A, 0x06, 0x13);
        }
        if (state == 0x3E) {
            showMessage(0x62, 0x71, 0x03, 0x02, -1, -1);
        }
        if (state == 0x38) {
            showMessage(0x62, 0x6D, 0x03, 0x02, -1, -1);
        }
        if (state == 0x3F) {
            showMessage(0x37, 0x72, 0x03, 0x02, -1, -1);
        }
    }
    
    /** Enters message screen. */
    public static final void showMessage(final int titleText,
                                         final int messageText,
                                         final int okText, final int okActionId,
                                         final int cancelText, final int cancelActionId) {
        // Resolves both text ids through getText and delegates to the String overload.
        showMessage(getText(titleText),
                    getText(messageText),
                    okText, okActionId,
                    cancelText, cancelActionId);
    }
    
    /** Enters message screen. */
    public static final void showMessage(final String titleText, final String messageText,
                                         final int okText, final int okActionId,
                                         final int cancelText, final int cancelActionId) {
        // The body is wrapped 11 pixels narrower than the screen, which leaves room for the
        // 7-pixel scroll bar column that drawMessage may add; scrollPos restarts at the top.
        title = titleText;
        bodyLines = wrapText(messageText, screenWidth - 4 - 7, 0);
        scrollPos = 0;
        okAction = okActionId;
        backAction = cancelActionId;
        // Hide the soft keys that have no action
        setSoftKeys(okActionId < 0 ? -1 : okText,
                    cancelActionId < 0 ? -1 : cancelText);
        // Sets state directly rather than nextState, so a call made from enterState already leaves
        // state 3, whose update and paint cases run the message.
        state = 0x03;
    }
    
    /** Draws message text. */
    public static final void drawMessage(final Graphics graphics) {
        clearScreen(graphics);
        drawTitle(graphics);
        // Lines are smallFontHeight + 2 apart; when the title and all lines overflow, only the
        // lines that fit are shown, spaced to fill, and scrollPos is clamped so the last page is
        // full. With 20 lines of 14 pixels under the 23-pixel title in 250 pixels, 16 lines fit
        // and scrollPos is capped at 4.
        int lineHeight = smallFontHeight + 2;
        boolean paged = false;
        int visibleLines = bodyLines.length;
        if (titleHeight + 1 + visibleLines * lineHeight > contentHeight) {
            paged = true;
            visibleLines = (contentHeight - titleHeight) / lineHeight;
            lineHeight = (contentHeight - titleHeight) / visibleLines;
            if (scrollPos + visibleLines > bodyLines.length) {
                scrollPos = bodyLines.length - visibleLines;
            }
        }
        else {
            scrollPos = 0;
        }
        // The text block is centred vertically under the title and, when paged, horizontally in
        // the width left of the bar.
        int y = titleHeight + (contentHeight - titleHeight - visibleLines * lineHeight) / 2;
        if (paged) {
            drawScrollBar(graphics, screenWidth, y, visibleLines * lineHeight,
                          scrollPos, visibleLines, bodyLines.length);
        }
        graphics.setColor(0x00000000);
        y++;
        for (int i = scrollPos; i < scrollPos + visibleLines; i++) {
            drawString(graphics, bodyLines[i],
                       (paged ? screenWidth - 7 : screenWidth) / 2, y, 0x11, 0);
            y += lineHeight;
        }
    }
    
    /** Updates message screen. */
    public final void updateMessage() {
        // Key -11 uses the back action when one exists and otherwise falls through to confirm; key
        // -7 always takes backAction, which does nothing when negative.
        if (nextState < 0) {
            int action = -1;
            switch (keyAction) {
                case -11:
                    if (backAction >= 0) {
                        action = backAction;
                        break;
                    }
                    // Without a back action the key confirms
                case 8:
                    action = okAction;
                    break;
                case -7:
                    action = backAction;
                    break;
                // Scroll up
                case 1:
                    if (scrollPos > 0) {
                        scrollPos--;
                    }
                    break;
                // Scroll down
                case 6:
                    // Scrolling down is unbounded here; drawMessage clamps scrollPos on the next
                    // paint, and resets it to 0 when everything fits.
                    scrollPos++;
                    break;
                default:
                    break;
            }
            // Actions 0x66 to 0x69 are handled here rather than used as state numbers; any other
            // non-negative action becomes nextState.
            if (action >= 0) {
                switch (action) {
                    case 0x66:
                        settings[1] = 0x00;
                        nextState = 0x00;
                        return;
                    case 0x67:
                        settings[1] = 0x01;
                        nextState = 0x00;
                        return;
                    // Restart track
                    case 0x68:
                        // Action 0x68 restarts the physics and leaves nextState unchanged.
                        Physics.restart();
                        return;
                    // Exit
                    case 0x69:
                        // Each confirm of a tip counts one more tip; the fourth goes to state 1,
                        // and earlier ones show state 0x17 again with the next text id.
                        tipsShown++;
                        if (tipsShown >= 4) {
                            nextState = 0x01;
                            return;
                        }
                        nextState = 0x17;
                        return;
                    default:
                        nextState = action;
                        break;
                }
            }
        }
    }
    
    /** Enters credits screen. */
    public final void enterCredits() {
        // The credits text is wrapped 11 pixels narrower than the screen, and scrollPos, a pixel
        // offset, starts at minus the height under the title, so with contentHeight 250 the first
        // line starts 227 pixels down, at the bottom of the area.
        title = getText(0x2E);
        bodyLines = wrapText(getText(0x60), screenWidth - 7 - 4, 0);
        // Start below the screen
        scrollPos = -contentHeight + titleHeight;
        setSoftKeys(0x03, -1);
    }
    
    /** Draws credits screen. */
    public final void drawCredits(final Graphics graphics) {
        clearScreen(graphics);
        drawTitle(graphics);
        final int lineHeight = smallFontHeight + 2;
        graphics.setColor(0x00000000);
        graphics.fillRect(0, titleHeight, screenWidth, 1);
        graphics.fillRect(0, contentHeight, screenWidth, 1);
        // The scroll bar treats the content as the text plus one empty viewport before and after
        // it, with its position shifted by one viewport so the starting negative scrollPos maps to
        // the top.
        drawScrollBar(graphics, screenWidth,
                      titleHeight + 1, contentHeight - titleHeight - 1,
                      contentHeight - titleHeight + scrollPos,
                      contentHeight - titleHeight - 1,
                      2 * (contentHeight - titleHeight) + lineHeight * bodyLines.length);
        // Clipping keeps lines from drawing over the title and the rule below the content area.
        graphics.setClip(0, titleHeight + 1, screenWidth, contentHeight - titleHeight - 1);
        int i = Math.max(0, scrollPos / lineHeight);
        for (int j = titleHeight - scrollPos + lineHeight * i;
             i < bodyLines.length && j < contentHeight;
             j += lineHeight, i++) {
            // Lines above a section title align right, the section itself aligns left
            int section = 0;
            for (int k = i - 1; k > 0 && bodyLines[k].length() > 1; k--) {
                if (bodyLines[k].charAt(bodyLines[k].length() - 1) == ':') {
                    section = -1;
                }
            }
            // Scanning from this line downward to the next empty line, a line ending in ':' sets
            // section to 1, overriding the upward result.
            for (int k = i; k < bodyLines.length && bodyLines[k].length() > 0; k++) {
                if (bodyLines[k].charAt(bodyLines[k].length() - 1) == ':') {
                    section = 1;
                }
            }
            // Section 0 lines are red and centred over the text width, section -1 lines black and
            // right-aligned, section 1 lines blue and left-aligned.
            int c = 0x00FF0000;
            int align = 0x11;
            int dx = (screenWidth - 7) / 2;
            if (section < 0) {
                c = 0x00000000;
                align = 0x18;
                dx = screenWidth - 7 - 2;
            }
            else if (section > 0) {
                c = 0x000000FF;
                align = 0x14;
                dx = 2;
            }
            graphics.setColor(c);
            drawString(graphics, bodyLines[i], dx, j, align, 0);
        }
    }
    
    /** Updates credits screen. */
    public final void updateCredits() {
        // Scrolls 2 pixels per frame and goes to state 2 on action 8 or key -11, or once the last
        // line has moved above the area; holding key 1 scrolls back 6 pixels, not past the start,
        // and holding key 6 doubles the speed.
        scrollPos += 2;
        if (keyAction == 8 || keyAction == -11 ||
            scrollPos > (smallFontHeight + 2) * bodyLines.length) {
            nextState = 0x02;
        }
        if (heldKey == 1) {
            scrollPos = Math.max(-contentHeight + titleHeight, scrollPos - 6);
        }
        if (heldKey == 6) {
            scrollPos += 2;
        }
    }
    
    /** Returns array of text lines. */
    public static final String[] wrapText(final String text, final int maxWidth, final int fontId) {
        // Splits the text at each newline, breaks any piece wider than maxWidth, and returns the
        // pieces with carriage returns turned into spaces and trimmed; an empty string gives a
        // null array.
        String[] result = null;
        int lineEnd;
        for (int lineStart = 0; lineStart < text.length(); lineStart = lineEnd + 1) {
            // Find linebreak
            lineEnd = text.indexOf('\n', lineStart);
            if (lineEnd < 0) {
                lineEnd = text.length() - 1;
            }
            // Check width
            if (stringWidth(text.substring(lineStart, lineEnd + 1), fontId) > maxWidth) {
                // wordEnd starts at lineStart and jumps from space to space until the text up to
                // it no longer fits, or becomes -1 when no space is left. For "ab cd ef" where
                // only "ab cd " fits, it ends at -1, the last space at index 5 is used, and the
                // line becomes "ab cd".
                int wordEnd;
                // Find the first space past the width
                for (wordEnd = lineStart; wordEnd >= 0 &&
                     stringWidth(text.substring(lineStart, wordEnd + 1), fontId) <= maxWidth;
                     wordEnd = text.indexOf(' ', wordEnd + 1)) {
                }
                // lastIndexOf searches the whole text, so a result at or before lineStart means
                // this line has no usable space, handled next.
                if (wordEnd < 0) {
                    lineEnd = text.lastIndexOf(' ');
                }
                else {
                    lineEnd = text.lastIndexOf(' ', wordEnd - 1);
                }
                // No space to break at: break at a hyphen or where the width runs out
                if (lineEnd <= lineStart) {
                    // Without a space the break falls on the first hyphen, which stays on the
                    // line, or on the last character before the next one would overflow.
                    for (lineEnd = lineStart + 1; text.charAt(lineEnd) != '-' &&
                         stringWidth(text.substring(lineStart, lineEnd + 2), fontId) <= maxWidth;
                         lineEnd++) {
                    }
                }
            }
            String line;
            // A piece ending at a newline drops it; otherwise the break character is kept, and a
            // trailing space is then removed by trim.
            if (text.charAt(lineEnd) == '\n') {
                line = text.substring(lineStart, lineEnd);
            }
            else {
                line = text.substring(lineStart, lineEnd + 1);
            }
            result = append(result, line.replace('\r', ' ').trim());
        }
        return result;
    }
    
    /** Enters network wait screen. */
    public final void enterNetworkWait() {
        title = getText(0x68);
        // States 0x33 and 0x36 have their own wait text; for 0x36 the id is offset by the selected
        // menu item, so item 1 gives 0x83.
        int textId = 0x69;
        switch (state) {
            case 0x33:
                textId = 0x82;
                break;
            case 0x36:
                textId = 0x83 + (selectedItem - 1);
                break;
            default:
                break;
        }
        bodyLines = wrapText(getText(textId), screenWidth - 4, 0);
        scrollPos = 0;
        // Only the second soft key is shown, and updateNetworkWait treats keys -7 and -11 as
        // cancel.
        setSoftKeys(-1, 0x06);
    }
    
    /** Handles network wait updates. */
    public final void updateNetworkWait() {
        // Without a cancel key the worker thread is started once, on frame 1, and run picks the
        // request by state.
        if (keyAction != -7 && keyAction != -11) {
            // Start the request on the first frame
            if (stateFrame == 1) {
                new Thread(this).start();
            }
            return;
        }
        // Cancel the request
        requestId++;
        // The incremented requestId no longer matches the id the running task captured, so that
        // task drops its result and sets no state.
        nextState = 2;
    }
    
    /** Enters the screen that applies the chosen setting. */
    public final void enterSettingChange() {
        title = getText(0x43);
        bodyLines = wrapText(getText(0x84), screenWidth - 4, 0);
        scrollPos = 0;
        // Both soft keys are hidden, since updateSettingChange finishes on its own on frame 1.
        setSoftKeys(-1, -1);
    }
    
    /** Applies the chosen setting. */
    public final void updateSettingChange() {
        if (stateFrame == 1) {
            // settings[0] stores the chosen item plus one, and resources are reloaded only when
            // the choice differs; slot names are reloaded too when they were already read, because
            // empty slots take their names from getText.
            final byte previous = settings[0];
            if (previous != selectedItem + 1) {
                settings[0] = (byte)(selectedItem + 1);
                reloadResources();
                if (savedTrackNames != null) {
                    loadSlotNames();
                }
            }
            menuPage = 0;
            selectedItem = 0;
            // A previous value of 0 sends the flow to state 0x0C instead of the menu; picking item
            // 2 on a first run stores 3, reloads and then shows 0x0C.
            if (previous != 0) {
                nextState = 0x02;
                return;
            }
            nextState = 0x0C;
        }
    }
    
    /** Enters track loading screen. */
    public final void enterTrackLoading() {
        title = getText(0x78);
        bodyLines = wrapText(getText(0x84), screenWidth - 4, 0);
        scrollPos = 0;
        setSoftKeys(-1, -1);
    }
    
    /** Loads the pending track. */
    public final void updateTrackLoading() {
        if (stateFrame == 1) {
            try {
                // A positive pendingTrack is a save slot plus one and is remembered in
                // settings[2]; a negative one is -(level + 1) from updateLevelMenu, so -3 loads
                // level 2 from resource 0x14.
                if (pendingTrack > 0) {
                    // Load track slot
                    loadTrackSlot(pendingTrack - 1);
                    settings[2] = (byte) pendingTrack;
                }
                else if (pendingTrack < 0) {
                    // Load bundled level
                    Physics.level = -pendingTrack - 1;
                    Physics.loadTrack(loadResource(0x12 + Physics.level));
                    // The loaded lines are also kept as levelLines and levelLineCount, which
                    // enterTextInput checks to prefill the track name.
                    Physics.levelLines = Physics.lines;
                    Physics.levelLineCount = Physics.lines.length;
                    Physics.needsRedraw = true;
                    // The world point at the view centre is taken before the zoom changes and then
                    // pinned back to the centre at zoom 0x10.
                    final int x = Physics.screenToWorldX(screenWidth / 2, 0);
                    final int y = Physics.screenToWorldY(contentHeight / 2, 0);
                    Physics.zoom = 0x10;
                    Physics.setCameraX(x, screenWidth / 2, 0);
                    Physics.setCameraY(y, contentHeight / 2, 0);
                }
            }
            catch (final IOException e) {
            }
            // State 1 follows once the menu has been initialized, state 2 otherwise; an
            // IOException is ignored and the state still changes.
            if (initialized) {
                nextState = 0x01;
                return;
            }
            nextState = 0x02;
        }
    }
    
    /** Enters Bluetooth wait screen. */
    public final void enterBluetoothWait() {
        title = getText(0x37);
        // The manager state is reset before the worker thread starts on frame 1.
        BluetoothManager.state = 0x00;
        scrollPos = 0;
        setSoftKeys(-1, 0x06);
    }
    
    /** Handles Bluetooth wait updates. */
    public final void updateBluetoothWait() {
        if (keyAction != -7 && keyAction != -11) {
            if (stateFrame == 1) {
                new Thread(this).start();
            }
            return;
        }
        // Cancel
        if (stateFrame > 1) {
            // The manager is cleaned up only after frame 1, once the worker may be running; the
            // new requestId makes the connect, send and receive tasks drop their outcome.
            requestId++;
            BluetoothManager.cleanup();
        }
        nextState = 2;
    }
    
    /** Draws Bluetooth wait screen. */
    public final void drawBluetoothWait(final Graphics graphics) {
        // States 0x39, 0x3B, 0x3C and 0x3D each have a text id; any other state falls back to id
        // 0.
        int textId = 0x00;
        switch (state) {
            case 0x39:
                textId = 0x73;
                break;
            case 0x3B:
                textId = 0x70;
                break;
            case 0x3C:
                textId = 0x6E;
                break;
            case 0x3D:
                textId = 0x6F;
                break;
            default:
                break;
        }
        String text = getText(textId);
        final int height = smallFontHeight;
        // A text that fits with "..." is shown in a blue bar with one to three dots cycling every
        // 20 frames; a longer text falls back to the wrapped message layout.
        if (stringWidth(text + "...", 0) < screenWidth) {
            // Message fits in a single bar
            clearScreen(graphics);
            drawTitle(graphics);
            graphics.setColor(0x000000FF);
            graphics.fillRect(0, (contentHeight - height) / 2 - 1, screenWidth, height + 2);
            graphics.setColor(0x00FFFFFF);
            // x is computed with the full "..." so the text does not shift as the dots change.
            final int x = (screenWidth - stringWidth(text + "...", 0)) / 2;
            if (stateFrame / 20 % 3 == 0) {
                text += '.';
            }
            if (stateFrame / 20 % 3 == 1) {
                text += "..";
            }
            if (stateFrame / 20 % 3 == 2) {
                text += "...";
            }
            drawString(graphics, text, x, (contentHeight - height) / 2, 0x14, 0);
            return;
        }
        // In the long-text case title and bodyLines are rebuilt on every paint.
        title = getText(0x37);
        bodyLines = wrapText(getText(textId), screenWidth - 4, 0);
        drawMessage(graphics);
    }
    
    /** Enters the list of phones found by Bluetooth. */
    public final void enterBluetoothBrowser() {
        // Starts an empty list in loading mode; drawItems builds positions as names arrive.
        charPositions = null;
        title = getText(0x6B);
        scrollPos = 0;
        listIndex = 0;
        phoneNames = new String[0];
        BluetoothManager.state = 0x00;
        listLoading = true;
        setSoftKeys(-1, 0x0D);
    }
    
    /** Updates the list of phones found by Bluetooth. */
    public final void updateBluetoothBrowser() {
        animateItems(phoneNames, listIndex);
        // The worker starts on frame 1, and run maps this state, 0x37, to
        // BluetoothManager.startDiscovery.
        if (stateFrame == 1) {
            new Thread(this).start();
        }
        // Manager state 2 leads to state 0x38 and state 1 back to the menu; state 6 while loading
        // ends the search, showing the list keys or, with no phones, a message and a single
        // confirm key.
        if (BluetoothManager.state == 0x02) {
            nextState = 0x38;
        }
        else if (BluetoothManager.state == 0x01) {
            nextState = 0x02;
        }
        else if (listLoading && BluetoothManager.state == 0x06) {
            // Search finished
            listLoading = false;
            // With phones found the list becomes navigable; otherwise drawBluetoothBrowser
            // switches to the message set here.
            if (phoneNames.length > 0) {
                setSoftKeys(0x02, 0);
            }
            else {
                title = getText(0x6B);
                bodyLines = wrapText(getText(0x6C), screenWidth - 4, 0);
                setSoftKeys(0x03, -1);
            }
        }
        if (nextState < 0) {
            if (listLoading) {
                // Cancel
                if (keyAction == -7 || keyAction == -11) {
                    // While loading, only cancel is handled: requestId is bumped and the manager
                    // cleaned up, and the list stays in loading mode.
                    requestId++;
                    BluetoothManager.cleanup();
                    return;
                }
            }
            else {
                switch (keyAction) {
                    // Back
                    case -11:
                    case -7:
                        // With an empty list the back keys do nothing and action 8 returns to the
                        // menu.
                        if (phoneNames.length > 0) {
                            nextState = 0x02;
                        }
                        break;
                    // Previous item
                    case 1:
                        if (phoneNames.length > 0) {
                            listIndex = (listIndex + phoneNames.length - 1) % phoneNames.length;
                            return;
                        }
                        break;
                    // Next item
                    case 6:
                        if (phoneNames.length > 0) {
                            listIndex = (listIndex + 1) % phoneNames.length;
                            return;
                        }
                        break;
                    // Select action
                    case 8:
                        if (phoneNames.length <= 0) {
                            nextState = 0x02;
                            return;
                        }
                        // Selecting a phone goes to state 0x3B, where run calls connectToDevice
                        // with listIndex.
                        nextState = 0x3B;
                        return;
                    default:
                        break;
                }
            }
        }
    }
    
    /** Adds a phone found to the list. */
    public static final void addPhoneName(String phoneName) {
        // A device without a name gets placeholder text 0x74.
        if (phoneName == null) {
            phoneName = getText(0x74);
        }
        phoneNames = append(phoneNames, phoneName);
        // Clearing charPositions makes drawItems lay out the longer list afresh.
        charPositions = null;
        scrollPos = 0;
    }
    
    /** Draws the list of phones found by Bluetooth. */
    public final void drawBluetoothBrowser(final Graphics graphics) {
        // After an empty search the message set by updateBluetoothBrowser is drawn instead of the
        // list.
        if (!listLoading && phoneNames.length <= 0) {
            drawMessage(graphics);
            return;
        }
        drawItems(graphics, phoneNames, listIndex);
        // While searching, the blue bar with cycling dots is drawn over the list.
        if (listLoading) {
            String text = getText(0x6A);
            graphics.setColor(0x000000FF);
            final int height = smallFontHeight;
            graphics.fillRect(0, (contentHeight - height) / 2 - 1, screenWidth, height + 2);
            graphics.setColor(0x00FFFFFF);
            final int x = (screenWidth - stringWidth(text + "...", 0)) / 2;
            if (stateFrame / 20 % 3 == 0) {
                text += '.';
            }
            if (stateFrame / 20 % 3 == 1) {
                text += "..";
            }
            if (stateFrame / 20 % 3 == 2) {
                text += "...";
            }
            drawString(graphics, text, x, (contentHeight - height) / 2, 0x14, 0);
        }
    }
    
    /** Connects to the selected device. */
    public static final void connectToDevice() {
        // Runs on the worker thread; the id captured before the blocking call is compared
        // afterwards, so a cancel during the call leaves nextState alone. Success goes to 0x3C,
        // where run calls sendTrack, and failure cleans up and goes to 0x38.
        final int currentId = requestId;
        try {
            BluetoothManager.openConnection(listIndex);
            if (currentId == requestId) {
                nextState = 0x3C;
            }
        }
        catch (final Exception e) {
            if (currentId == requestId) {
                BluetoothManager.cleanup();
                nextState = 0x38;
            }
        }
    }
    
    /** Waits for connection. */
    public static final void waitForConnection() {
        // Success goes to 0x3D, where run calls receiveTrack; failure cleans up and goes to 0x38,
        // unless the request was cancelled meanwhile.
        final int currentId = requestId;
        try {
            BluetoothManager.startServer();
            if (currentId == requestId) {
                nextState = 0x3D;
            }
        }
        catch (final Exception e) {
            if (currentId == requestId) {
                BluetoothManager.cleanup();
                nextState = 0x38;
            }
        }
    }
    
    /** Sends the current track. */
    public static final void sendTrack() {
        // The current track is written into memory with Physics.writeTrack and sent in one call;
        // success goes to 0x3F and any exception to 0x3E.
        final int currentId = requestId;
        try {
            final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            final DataOutputStream streamWriter = new DataOutputStream(dataStream);
            Physics.writeTrack(streamWriter);
            final byte[] data = dataStream.toByteArray();
            BluetoothManager.sendData(data);
            if (currentId == requestId) {
                BluetoothManager.cleanup();
                nextState = 0x3F;
            }
        }
        catch (final Exception e) {
            if (currentId == requestId) {
                BluetoothManager.cleanup();
                nextState = 0x3E;
            }
        }
    }
    
    /** Receives a track. */
    public static final void receiveTrack() {
        final int currentId = requestId;
        try {
            final byte[] data = BluetoothManager.receiveData();
            if (currentId == requestId) {
                // The received bytes replace the current track, the menu returns to its main page
                // and state 1 follows; a cancelled request ignores the data.
                Physics.loadTrack(data);
                menuPage = 0;
                selectedItem = 0;
                Physics.mode = 0x02;
                nextState = 0x01;
                BluetoothManager.cleanup();
            }
        }
        catch (final Exception e) {
            if (currentId == requestId) {
                BluetoothManager.cleanup();
                nextState = 0x3E;
            }
        }
    }
    
    /** Enters text input form. */
    public final void enterTextInput() {
        // State 0x2A falls back to the 0x0A form while value 0x93 is still blank; that form's
        // confirm then leads on to 0x2A.
        if (state == 0x2A && getValue(0x93).length() == 0) {
            state = 0x0A;
        }
        // State 0x1A prefills value 0x35 with the current level's text, the same text the level
        // menu lists, when a bundled level is loaded.
        if (state == 0x1A && Physics.levelLineCount > 0) {
            setValue(getText(0x93 + Physics.level), 0x35);
        }
        // keyCode is cleared so updateTextInput does not read the key that opened the form as
        // input.
        keyCode = 0;
        listIndex = 0;
        title = getText(0x4A);
        // Form: title, ok action, back action, then per field: label, value id, max length, numeric
        if (state == 0x0A) {
            // The 0x0A form {0x2C, 0x02, -1, 0x61, 0x93, 0x0F, 0x00} has one field labelled 0x61
            // editing value 0x93, up to 15 characters, not numeric, confirming to state 2 with no
            // back key; opened from elsewhere it confirms to 0x2A and goes back to 2.
            if (menuTable[menuPage][selectedItem][1] == 0x0A) {
                screenSpec = new int[] {0x2C, 0x02, -1, 0x61, 0x93, 0x0F, 0x00};
            }
            else {
                screenSpec = new int[] {0x2C, 0x2A, 0x02, 0x61, 0x93, 0x0F, 0x00};
            }
        }
        if (state == 0x2B) {
            // The 0x2B form has two fields, values 0xC2 and 0xF1, which loadTrackList adds to its
            // query.
            screenSpec = new int[] {0x3C, 0x36, 0x02, 0x4B, 0xC2, 0x0F, 0x00, 0x4C, 0xF1, 0x0F, 0x00};
            bodyLines = wrapText(getText(0x81), screenWidth - 2 - 7, 0);
        }
        if (state == 0x2A) {
            screenSpec = new int[] {0x38, 0x33, 0x02, 0x4A, 0x35, 0x0F, 0x00};
            bodyLines = wrapText(getText(0x80), screenWidth - 2 - 7, 0);
        }
        if (state == 0x1A) {
            screenSpec = new int[] {0x77, 0x6A, 0x13, 0x4A, 0x35, 0x0F, 0x00};
        }
        title = getText(screenSpec[0]);
        // scrollPos is the cursor and starts after the last character of the first field.
        scrollPos = getValue(screenSpec[4]).length();
        // Replace characters outside the allowed range
        if (state == 0x2B || state == 0x2A) {
            // For these states any non-space character outside '0' to 'z' is replaced by '_',
            // every occurrence of it at once.
            String value = getValue(screenSpec[4]);
            for (int i = 0; i < value.length(); i++) {
                if (value.charAt(i) != ' ' &&
                    (value.charAt(i) < '0' || value.charAt(i) > 'z')) {
                    value = value.replace(value.charAt(i), '_');
                }
            }
            setValue(value, screenSpec[4]);
        }
        // Setting lastKeyTime to the current frame shows the cursor at once and ends any multi-tap
        // cycle.
        lastKeyTime = stateFrame;
        // Confirm only when every field is filled
        int field;
        // field steps by 4 over the value ids at indexes 4, 8 and so on and stops at the first
        // value that is blank after trimming; state 0x2B skips this check.
        for (field = 4; field < screenSpec.length &&
             getValue(screenSpec[field]).trim().length() > 0; field += 4) {
        }
        if (state == 0x2B) {
            field = screenSpec.length;
        }
        // The confirm key is hidden while a field is blank unless the form has no back action, and
        // the back key shows only when screenSpec[2] is a state; updateTextInput acts on confirm
        // only while softKeyLabels[0] is set.
        setSoftKeys(field < screenSpec.length && screenSpec[2] >= 0 ? -1 : 0x03,
                    screenSpec[2] >= 0 ? 0 : -1);
    }
    
    /** Draws text input form. */
    public final void drawTextInput(final Graphics graphics) {
        clearScreen(graphics);
        drawTitle(graphics);
        // Each field takes a label and an edit box in three large lines plus 8 pixels, with
        // 5-pixel gaps; if all fields do not fit under the title, only the active one is drawn.
        int fields = (screenSpec.length - 3) / 4;
        final int fieldHeight = 3 * largeFontHeight + 8;
        int height = 5 + (fieldHeight + 5) * fields;
        boolean paged = false;
        if (height > contentHeight - titleHeight) {
            // Show one field at a time
            paged = true;
            fields = 1;
            height = 5 + (fieldHeight + 5) * 1;
        }
        int form = (contentHeight - height - titleHeight) / 2 + titleHeight;
        // The loop runs one step past the last field so that form gains the final 5-pixel gap
        // before the help text; nothing is drawn on that step.
        for (int field = paged ? listIndex : 0;
             field <= (paged ? listIndex + 1 : fields); field++) {
            form += 5;
            if (field < (paged ? listIndex + 1 : fields)) {
                final String label = getText(screenSpec[3 + field * 4]);
                graphics.setColor(0x000066FF);
                drawString(graphics, label, 2, form + 2, 0x14, 1);
                final String text = getValue(screenSpec[4 + field * 4]);
                // Text width leaves 4 pixels of margin and 5 for the frame, and 7 more for the
                // scroll bar in paged mode.
                int width = screenWidth - 4 - 5;
                if (paged) {
                    width -= 7;
                }
                // Wrap edit box text
                String[] lines = null;
                int lineStart = 0;
                // Wraps by characters, not words, with each line as long as it stays narrower than
                // width; the lineStart == 0 test gives an empty value one empty line, so the box
                // and cursor still have a row.
                while (lineStart == 0 || lineStart < text.length()) {
                    int lineEnd;
                    if (stringWidth(text.substring(lineStart), 1) < width) {
                        lineEnd = text.length();
                    }
                    else {
                        for (lineEnd = lineStart + 1;
                             stringWidth(text.substring(lineStart, lineEnd), 1) < width; lineEnd++) {
                        }
                        // The scan stops at the first prefix that reaches width, so stepping back
                        // one character keeps the line under it.
                        lineEnd--;
                    }
                    lines = append(lines, text.substring(lineStart, lineEnd));
                    lineStart = lineEnd;
                    // An empty first line would leave lineStart at 0, so it is moved on to end the
                    // loop.
                    if (lineEnd == 0) {
                        lineStart++;
                    }
                }
                // The box is sized to the wrapped lines and centred in the space left after the
                // label line.
                final int boxHeight = lines.length * (largeFontHeight + 1) - 1;
                final int boxTop = form + (fieldHeight - largeFontHeight - 3 - boxHeight) / 2 +
                 largeFontHeight + 3;
                // Draw frame
                graphics.setColor(0x00000000);
                graphics.drawRect(2, boxTop - 2, width + 3, boxHeight + 3);
                for (int activeLine = 0; activeLine < lines.length; activeLine++) {
                    if (field == listIndex) {
                        graphics.setColor(0x00FF0000);
                    }
                    else {
                        graphics.setColor(0x000066FF);
                    }
                    drawString(graphics, lines[activeLine], 4,
                               boxTop + activeLine * (largeFontHeight + 1), 0x14, 1);
                }
                // Draw blinking cursor
                if (field == listIndex &&
                    (stateFrame - lastKeyTime) / 10 % 2 == 0 &&
                    lastKeyTime <= stateFrame) {
                    int line = 0;
                    int start;
                    for (start = 0; start + lines[line].length() < scrollPos;
                         start += lines[line].length(), line++) {
                    }
                    graphics.setColor(0x00000000);
                    graphics.fillRect(4 + stringWidth(lines[line].substring(0, scrollPos - start), 1),
                                      boxTop + line * (largeFontHeight + 1), 1, largeFontHeight);
                }
                form += fieldHeight;
            }
        }
        // Draw help message
        if ((state == 0x2A || state == 0x2B) &&
            form + smallLineHeight * bodyLines.length <= contentHeight) {
            // The help text of states 0x2A and 0x2B is drawn only when all of it fits below the
            // last field.
            graphics.setColor(0x00000000);
            for (int i = 0; i < bodyLines.length; i++) {
                drawString(graphics, bodyLines[i],
                           (screenWidth - (paged ? 7 : 0)) / 2, form, 0x11, 0);
                form += smallLineHeight;
            }
        }
        // In paged mode the bar shows the active field with one visible out of a total of 2.
        if (paged) {
            drawScrollBar(graphics, screenWidth, titleHeight, contentHeight - titleHeight,
                          listIndex, fields, 2);
        }
    }
    
    /** Edits the text input form. */
    public final void updateTextInput() {
        // keyCode is consumed at once, so each press is handled a single time and frames without a
        // key change nothing.
        final int key = BaseCanvas.keyCode;
        BaseCanvas.keyCode = 0;
        if (key == 0) {
            return;
        }
        String text = getValue(screenSpec[4 + listIndex * 4]);
        // Digits and '#' type characters; '#' uses the last table entry, a single space.
        final boolean letterKey = key >= '0' && key <= '9' || key == '#';
        if (letterKey) {
            // Letters of each phone key
            final String[] table = new String[] {"0", "1", "abc2",
                                                 "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", " "};
            // Each table entry lists a key's letters followed by its digit, indexed by digit, with
            // '#' at index 10.
            boolean cycled = false;
            int keyIndex = key - '0';
            if (key < '0' || key > '9') {
                keyIndex = 0x0A;
            }
            int index;
            // Repeated key press cycles the last character
            if (lastKeyTime > stateFrame && scrollPos > 0 &&
                (index = table[keyIndex].indexOf(Character.toLowerCase(text.charAt(scrollPos - 1)))) >= 0) {
                // Pressing the same key again while the window is open replaces the character
                // before the cursor with the key's next character, if it belongs to that key; past
                // the end it wraps and flips case. '2' pressed five times gives a, b, c, 2 and
                // then A.
                cycled = true;
                index++;
                if (index + 1 > table[keyIndex].length()) {
                    index = 0;
                    capsOn = !capsOn;
                }
                char letter = table[keyIndex].charAt(index);
                if (capsOn) {
                    letter = Character.toUpperCase(letter);
                }
                text = text.substring(0, scrollPos - 1) + letter + text.substring(scrollPos);
            }
            // Insert character
            if (!cycled) {
                // A new character is capitalised only at the very start of the field; a numeric
                // field takes the digit itself and ignores '#'.
                capsOn = scrollPos == 0;
                char letter = table[keyIndex].charAt(0);
                if (capsOn) {
                    letter = Character.toUpperCase(letter);
                }
                if (screenSpec[6 + listIndex * 4] == 0x01) {
                    if (key < '0' || key > '9') {
                        return;
                    }
                    letter = (char)key;
                }
                text = text.substring(0, scrollPos) + letter + text.substring(scrollPos);
                scrollPos++;
            }
            // Text past the field's maximum length is cut off, and a cursor beyond it is clamped,
            // which also closes the multi-tap window.
            if (text.length() > screenSpec[5 + listIndex * 4]) {
                text = text.substring(0, screenSpec[5 + listIndex * 4]);
            }
            // Only keys with several characters in a text field open the 10-frame window; '0', '1'
            // and '#' do not.
            if (screenSpec[6 + listIndex * 4] != 0x01 && table[keyIndex].length() > 0x01) {
                lastKeyTime = stateFrame + 10;
            }
            else {
                lastKeyTime = stateFrame;
            }
            if (scrollPos > screenSpec[5 + listIndex * 4]) {
                lastKeyTime = stateFrame;
                scrollPos = screenSpec[5 + listIndex * 4];
            }
        }
        else {
            // Any other key ends multi-tap cycling: key -8 deletes before the cursor, actions 2
            // and 5 move the cursor, 1 and 6 both move to the next field, 8 confirms and the back
            // keys leave.
            lastKeyTime = stateFrame;
            if (key == -8 && scrollPos > 0) {
                // Backspace
                text = text.substring(0, scrollPos - 1) + text.substring(scrollPos);
                scrollPos--;
            }
            else if (keyAction == 0x02 && scrollPos > 0) {
                // Left
                scrollPos--;
            }
            else if (keyAction == 0x05 && scrollPos < text.length()) {
                // Right
                scrollPos++;
            }
            else if (keyAction == 0x01 || keyAction == 0x06) {
                // Change field
                listIndex = (listIndex + 1) % ((screenSpec.length - 3) / 4);
                // The modulus keeps a one-field form on field 0, and the cursor moves to the end
                // of the new field.
                text = getValue(screenSpec[4 + listIndex * 4]);
                scrollPos = text.length();
            }
            else if (keyAction == 0x08 && softKeyLabels[0] != null) {
                // Select action
                if (screenSpec[1] == 0x6A) {
                    // Confirm action 0x6A saves into the selected slot, then goes to state 1
                    // unless saveTrackSlot already chose its error state 0x29.
                    saveTrackSlot(selectedTrack);
                    if (nextState < 0) {
                        nextState = 0x01;
                    }
                }
                else {
                    nextState = screenSpec[1];
                }
            }
            else if ((keyAction == -7 || keyAction == -11) && key != -8) {
                // The key != -8 test keeps a backspace pressed at the start of the text from also
                // leaving the form.
                nextState = screenSpec[2];
            }
        }
        // The edited value is stored and the soft keys recomputed as in enterTextInput, so confirm
        // appears as soon as every field has text.
        setValue(text, screenSpec[4 + listIndex * 4]);
        int field;
        for (field = 4; field < screenSpec.length &&
             getValue(screenSpec[field]).trim().length() > 0; field += 4) {
        }
        if (state == 0x2B) {
            field = screenSpec.length;
        }
        setSoftKeys(field < screenSpec.length && screenSpec[2] >= 0 ? -1 : 0x03,
                    screenSpec[2] >= 0 ? 0 : -1);
    }
    
    /** Enters online track browser. */
    public final void enterTrackBrowser() {
        // The title shows the page number and page count, rounding up at 20 tracks per page, so 45
        // tracks give 3 pages.
        title = replaceTag(getText(0x54), "<num>", currentPage);
        title = replaceTag(title, "<total>", (totalTracks + 20 - 1) / 20);
        listIndex = 0;
        scrollPos = 0;
        // itemLabels is null when loadTrackList found no tracks; the screen then shows an error
        // message and action 8 returns to the menu.
        if (itemLabels == null) {
            // Show error message
            title = getText(0x62);
            bodyLines = wrapText(getText(0x53), screenWidth - 4, 0);
            setSoftKeys(0x03, -1);
            return;
        }
        setSoftKeys(0x02, 0);
    }
    
    /** Draws online track browser with a tooltip for the selected track. */
    public final void drawTrackBrowser(final Graphics graphics) {
        if (itemLabels == null) {
            drawMessage(graphics);
            return;
        }
        drawItems(graphics, itemLabels, listIndex);
        // No tooltip for the page switch entries
        int item = listIndex;
        // On pages after firstPage entry 0 is the previous-page entry, and after that shift index
        // 20 is the next-page entry; neither gets a tooltip.
        if (currentPage > firstPage) {
            if (item == 0) {
                return;
            }
            item--;
        }
        if (item >= 20) {
            return;
        }
        // Author and rating arrays are indexed by listIndex rather than the shifted item, since
        // loadTrackList fills them at the same positions as itemLabels.
        final String[] tooltip =
         wrapText(replaceTag(getText(0x58), "<name>", authorNames[listIndex]), screenWidth - 4, 0);
        int tooltipHeight = (smallLineHeight + 1) * tooltip.length + 3;
        int tooltipWidth = 0;
        for (int i = 0; i < tooltip.length; i++) {
            tooltipWidth = Math.max(tooltipWidth, stringWidth(tooltip[i], 0));
        }
        final String ratingText = replaceTag(getText(0x57), "<num>", ratingVotes[listIndex]);
        // With votes, the five stars and the vote text share one line when they fit within the
        // screen width minus 6; otherwise the text gets its own line below the stars.
        boolean ratingInside = true;
        if (ratingVotes[listIndex] > 0) {
            ratingInside = 6 + 5 * imageWidth(0x2F) + stringWidth(ratingText, 0) < screenWidth;
            if (ratingInside) {
                tooltipHeight += 1 + Math.max(imageHeight(0x2F), smallLineHeight);
                tooltipWidth = Math.max(tooltipWidth,
                                        4 + 5 * imageWidth(0x2F) + stringWidth(ratingText, 0));
            }
            else {
                tooltipHeight += 2 + imageHeight(0x2F) + smallLineHeight;
                tooltipWidth = Math.max(tooltipWidth,
                                        Math.max(5 * imageWidth(0x2F), stringWidth(ratingText, 0)));
            }
        }
        final int width = Math.min(screenWidth, tooltipWidth + 8);
        // Repeats drawItems' layout for the title case to find the active row's y, moving
        // scrollPos the same way.
        int itemSpacing = largeFontHeight + 1;
        int height = itemSpacing * itemLabels.length + perspectiveOffset(screenWidth);
        final int top = largeFontHeight;
        if (top + height > contentHeight) {
            final int visibleItems =
             (contentHeight - perspectiveOffset(screenWidth) - top) / itemSpacing;
            itemSpacing = (contentHeight - perspectiveOffset(screenWidth) - top) / visibleItems;
            height = itemSpacing * visibleItems + perspectiveOffset(screenWidth);
            if (listIndex < scrollPos) {
                scrollPos = listIndex;
            }
            if (listIndex >= scrollPos + visibleItems) {
                scrollPos = listIndex - visibleItems + 1;
            }
        }
        else {
            scrollPos = 0;
        }
        final int left = (screenWidth - width) / 2;
        final int activeY = top + (largeFontHeight + (contentHeight - height - top) / 2 +
         (listIndex - scrollPos) * itemSpacing);
        // Place the tooltip below the item, or above it when there is more room
        final int below = activeY + perspectiveOffset(left + width);
        // below is just under the active row, and above leaves room for the tooltip and 24 more
        // pixels over the row, with the drop taken at the item's text start.
        final int above = activeY - tooltipHeight - 24 +
         perspectiveOffset(Math.max(left, screenWidth - 1 - 7 - stringWidth(itemLabels[listIndex], 1)));
        int tooltipTop;
        // The tooltip goes above when it would overflow the bottom by at least as much as the
        // above position sticks out past the top; it is then clamped at 0, and otherwise kept from
        // passing contentHeight.
        if (below + tooltipHeight > contentHeight && below + tooltipHeight - contentHeight >= -above) {
            tooltipTop = Math.max(above, 0);
        }
        else {
            tooltipTop = Math.min(below, contentHeight - tooltipHeight);
        }
        graphics.setColor(0x000066FF);
        graphics.drawRect(left, tooltipTop, width - 1, tooltipHeight - 1);
        graphics.setColor(0x00FFFFFF);
        graphics.fillRect(left + 1, tooltipTop + 1, width - 2, tooltipHeight - 2);
        tooltipTop += 2;
        graphics.setColor(0x000066FF);
        for (int i = 0; i < tooltip.length; i++) {
            drawString(graphics, tooltip[i], screenWidth / 2, tooltipTop, 0x11, 0);
            tooltipTop += smallLineHeight + 1;
        }
        if (ratingVotes[listIndex] > 0) {
            final int ratingWidth = 5 * imageWidth(0x2F);
            final int ratingHeight = imageHeight(0x2F);
            // The stars are centred, shifted left by the text width less 2 when the text shares
            // their line.
            final int ratingLeft = (screenWidth - 5 * imageWidth(0x2F) -
             (ratingInside ? stringWidth(ratingText, 0) - 2 : 0)) / 2;
            // Fill the stars by the average rating
            graphics.setColor(0x00FF0000);
            // The fill covers ratingWidth * total / (5 * votes), the average out of 5; 3 votes
            // totalling 12 with 10-pixel stars fill 40 of 50 pixels, four stars.
            graphics.fillRect(ratingLeft, tooltipTop,
                              ratingWidth * ratingTotals[listIndex] / (5 * ratingVotes[listIndex]),
                              ratingHeight);
            for (int i = 0; i < 5; i++) {
                drawImage(graphics, 0x2F, ratingLeft + i * imageWidth(0x2F), tooltipTop, 0x14);
            }
            int textX;
            int textY;
            if (ratingInside) {
                textX = ratingLeft + (ratingWidth + 2);
                textY = tooltipTop + (ratingHeight - smallLineHeight) / 2;
            }
            else {
                textX = (screenWidth - stringWidth(ratingText, 0)) / 2;
                textY = tooltipTop + (ratingHeight + 1);
            }
            graphics.setColor(0x000066FF);
            drawString(graphics, ratingText, textX, textY, 0x14, 0);
        }
    }
    
    /** Browses online track list. */
    public final void updateTrackBrowser() {
        // With no list there are no positions to animate.
        if (itemLabels != null) {
            animateItems(itemLabels, listIndex);
        }
        if (nextState < 0) {
            switch (keyAction) {
                // Back
                case -11:
                case -7:
                    // Leaving also resets the online paging to firstPage.
                    if (itemLabels != null) {
                        nextState = 0x02;
                        currentPage = firstPage;
                    }
                    break;
                // Previous item
                case 1:
                    if (itemLabels != null) {
                        listIndex = (listIndex + itemLabels.length - 1) % itemLabels.length;
                    }
                    break;
                // Next item
                case 6:
                    if (itemLabels != null) {
                        listIndex = (listIndex + 1) % itemLabels.length;
                    }
                    break;
                // Select action
                case 8: {
                    if (itemLabels == null) {
                        nextState = 0x02;
                        return;
                    }
                    // With the same shift as drawTrackBrowser, the page-switch entries go to state
                    // 0x36, which reloads the list.
                    int index = listIndex;
                    if (currentPage > firstPage) {
                        if (index == 0) {
                            nextState = 0x36;
                            break;
                        }
                        index--;
                    }
                    if (index >= 20) {
                        nextState = 0x36;
                        break;
                    }
                    // A track entry stores its name as value 0x35, which downloadTrack reads in
                    // state 0x34.
                    setValue(itemLabels[listIndex], 0x35);
                    nextState = 0x34;
                    break;
                }
                default:
                    break;
            }
        }
        // Switch page
        if (transitionReady && nextState == 0x36) {
            // currentPage changes only once the slide-out ends; entry 0 is the previous page only
            // after firstPage, because on firstPage only entry 20 can reach here.
            if (listIndex == 0) {
                currentPage--;
                return;
            }
            currentPage++;
        }
    }
    
    /** Enters rating menu. */
    public final void enterRatingMenu() {
        charPositions = null;
        // The title is the downloaded track's name, value 0x64, and the six labels are texts 0x3D
        // to 0x42.
        title = getValue(0x64);
        listIndex = 0;
        scrollPos = 0;
        itemLabels = new String[6];
        for (int i = 0; i < itemLabels.length; i++) {
            itemLabels[i] = getText(0x3D + i);
            // Each '*' in a label is replaced by char 0x010C.
            itemLabels[i] = itemLabels[i].replace('*', (char)0x010C);
        }
        setSoftKeys(0x02, 0x06);
    }
    
    /** Draws rating menu. */
    public final void drawRatingMenu(final Graphics graphics) {
        drawItems(graphics, itemLabels, listIndex);
    }
    
    /** Browses rating menu. */
    public final void updateRatingMenu() {
        animateItems(itemLabels, listIndex);
        if (nextState < 0) {
            switch (keyAction) {
                // Back
                case -11:
                case -7:
                    nextState = 0x01;
                    break;
                // Previous item
                case 1:
                    if (itemLabels != null) {
                        listIndex = (listIndex + itemLabels.length - 1) % itemLabels.length;
                        return;
                    }
                    break;
                // Next item
                case 6:
                    if (itemLabels != null) {
                        listIndex = (listIndex + 1) % itemLabels.length;
                        return;
                    }
                    break;
                // Select action
                case 8:
                    // Selecting goes to state 0x35, where rateTrack sends 5 - listIndex, so entry
                    // 0 rates 5 and entry 5 rates 0.
                    nextState = 0x35;
                    return;
                default:
                    break;
            }
        }
    }
    
    /** Reads the names of the save slots. */
    public static final void loadSlotNames() {
        // Each of the 12 slots is first looked up among the existing record store names, so only
        // stores that exist are opened.
        trackSaved = new boolean[12];
        savedTrackNames = new String[12];
        final String[] names = RecordStore.listRecordStores();
        for (int i = 0; i < trackSaved.length; i++) {
            int j = 0;
            if (names != null) {
                for (; j < names.length &&
                     names[j].compareTo("LineRiderTrack" + i) != 0; j++) {
                }
            }
            if (names != null && j < names.length) {
                try {
                    final RecordStore store =
                     RecordStore.openRecordStore("LineRiderTrack" + i, false);
                    // The slot's last record, the next id minus one, holds the data, and its
                    // leading UTF string is the track name; any failure leaves the name null.
                    final byte[] data = store.getRecord(store.getNextRecordID() - 1);
                    store.closeRecordStore();
                    savedTrackNames[i] = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
                }
                catch (final Exception e) {
                }
            }
            // trackSaved records whether a name was read; empty slots 0 and 1 share placeholder
            // 0x7C, and slots 2 to 11 get texts 0xAB to 0xB4.
            trackSaved[i] = savedTrackNames[i] != null;
            if (savedTrackNames[i] == null) {
                if (i < 2) {
                    savedTrackNames[i] = getText(0x7C);
                }
                else {
                    savedTrackNames[i] = getText(0xAB + i - 2);
                }
            }
        }
    }
    
    /** Saves the current track to a slot. */
    public static final void saveTrackSlot(final int slot) {
        // Record layout is the UTF name from value 0x35 followed by Physics.writeTrack output; the
        // store is created if needed, and an existing last record is overwritten so the slot keeps
        // one current record.
        try {
            final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            final DataOutputStream streamWriter = new DataOutputStream(dataStream);
            streamWriter.writeUTF(getValue(0x35));
            Physics.writeTrack(streamWriter);
            final byte[] data = dataStream.toByteArray();
            final RecordStore store =
             RecordStore.openRecordStore("LineRiderTrack" + slot, true);
            try {
                if (store.getNumRecords() > 0) {
                    store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
                }
                else {
                    store.addRecord(data, 0, data.length);
                }
            }
            finally {
                // The store is closed even when writing throws, before the outer catch handles the
                // error.
                store.closeRecordStore();
            }
            Physics.needsRedraw = true;
            // settings[2] keeps the slot plus one, so updateIntro reloads this slot on the next
            // start.
            settings[2] = (byte)(slot + 1);
            // Slots of 12 and above are written but not listed, and their failures set no error
            // state.
            if (slot < 12) {
                savedTrackNames[slot] = getValue(0x35);
                trackSaved[slot] = true;
            }
        }
        catch (final Exception e) {
            if (slot < 12) {
                nextState = 0x29;
            }
        }
    }
    
    /** Loads a track slot, falling back to the bundled track. */
    public static final void loadTrackSlot(final int slot) {
        // Any ride or replay is stopped before the track is replaced.
        Physics.riding = false;
        Physics.replaying = false;
        try {
            final RecordStore store =
             RecordStore.openRecordStore("LineRiderTrack" + slot, false);
            final byte[] data = store.getRecord(store.getNextRecordID() - 1);
            store.closeRecordStore();
            // For listed slots the stored name becomes value 0x35; for slot 12 and above it is
            // read and dropped to reach the track data.
            if (data != null && data.length > 0) {
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                if (slot < 12) {
                    setValue(in.readUTF(), 0x35);
                }
                else {
                    in.readUTF();
                }
                Physics.readTrack(in);
                Physics.needsRedraw = true;
            }
        }
        catch (final Exception e) {
            // When a slot cannot be read, slots 2 to 13 load the bundled track in resource 0x06 +
            // slot with its placeholder name, so slot 3 reads resource 0x09 named by text 0xAC;
            // slots 0 and 1 load nothing.
            if (slot >= 2 && slot - 2 < 12) {
                setValue(getText(0xAB + slot - 2), 0x35);
                try {
                    Physics.readTrack(new DataInputStream(new ByteArrayInputStream(loadResource(0x06 + slot))));
                }
                catch (final Exception e1) {
                }
            }
            Physics.needsRedraw = true;
        }
    }
    
    /** Enters save slot screen. */
    public final void enterSlotMenu() {
        // States 0x13 and 0x14 share this menu: in 0x13 picking a slot leads to the save form, in
        // 0x14 to loading it.
        if (state == 0x13) {
            title = getText(0x77);
        }
        else {
            title = getText(0x78);
        }
        listIndex = 0;
        scrollPos = 0;
        charPositions = null;
        if (state == 0x13) {
            setSoftKeys(0x04, 0);
            return;
        }
        // In load mode the confirm key is hidden on empty slots 0 and 1, which updateSlotMenu also
        // refuses; the other slots have a bundled fallback in loadTrackSlot.
        setSoftKeys(listIndex < 2 && !trackSaved[listIndex] ? -1 : 0x05, 0);
    }
    
    /** Draws save slot menu. */
    public final void drawSlotMenu(final Graphics graphics) {
        drawItems(graphics, savedTrackNames, listIndex);
    }
    
    /** Browses save slot menu. */
    public final void updateSlotMenu() {
        animateItems(savedTrackNames, listIndex);
        if (nextState < 0) {
            switch (keyAction) {
                // Back
                case -11:
                case -7:
                    nextState = 0x01;
                    break;
                // Previous item
                case 1:
                    // The list always has 12 entries, and in load mode the soft keys follow the
                    // newly selected slot.
                    listIndex = (listIndex + 12 - 1) % 12;
                    if (state == 0x14) {
                        setSoftKeys(listIndex < 2 && !trackSaved[listIndex] ? -1 : 0x05, 0);
                        return;
                    }
                    break;
                // Next item
                case 6:
                    listIndex = (listIndex + 1) % 12;
                    if (state == 0x14) {
                        setSoftKeys(listIndex < 2 && !trackSaved[listIndex] ? -1 : 0x05, 0);
                        return;
                    }
                    break;
                // Select action
                case 8:
                    // In save mode an empty slot 0 or 1 goes straight to the name form 0x1A, and
                    // any other slot to the message of state 0x19, whose confirm also leads to
                    // 0x1A.
                    selectedTrack = listIndex;
                    if (state == 0x13) {
                        if (listIndex < 2 && !trackSaved[listIndex]) {
                            nextState = 0x1A;
                            return;
                        }
                        nextState = 0x19;
                        return;
                    }
                    // Empty slots cannot be loaded
                    if (listIndex < 2 && !trackSaved[listIndex]) {
                        break;
                    }
                    // In load mode pendingTrack is the slot plus one for updateTrackLoading.
                    pendingTrack = 1 + listIndex;
                    nextState = 0x09;
                    return;
                default:
                    break;
            }
        }
    }
    
    /** Enters controls menu. */
    public final void enterControlsMenu() {
        title = getText(0x66);
        // Item 0 stands for settings[1] == 1 and items 1 to 4 select control schemes 0 to 3; items
        // 2 to 4 are text 0x7F numbered 1 to 3.
        listIndex = Physics.controlScheme + 1;
        if (settings[1] == 1) {
            listIndex = 0;
        }
        itemLabels = new String[5];
        itemLabels[0] = getText(0x7D);
        itemLabels[1] = getText(0x7E);
        for (int i = 0; i < 3; i++) {
            itemLabels[i + 2] = replaceTag(getText(0x7F), "<num>", 1 + i);
        }
        scrollPos = 0;
        charPositions = null;
        setSoftKeys(0x02, 0);
    }
    
    /** Draws controls menu. */
    public final void drawControlsMenu(final Graphics graphics) {
        drawItems(graphics, itemLabels, listIndex);
    }
    
    /** Browses controls menu. */
    public final void updateControlsMenu() {
        animateItems(itemLabels, listIndex);
        if (nextState < 0) {
            // The back keys break out to state 1 without changing anything, while any other
            // unhandled key returns early.
            switch (keyAction) {
                case -11:
                case -7:
                    break;
                // Previous item
                case 1:
                    listIndex = (listIndex + 5 - 1) % 5;
                    return;
                // Next item
                case 6:
                    listIndex = (listIndex + 1) % 5;
                    return;
                // Select action
                case 8:
                    // Confirm sets settings[1] to 1 only for item 0, otherwise 0 plus the chosen
                    // scheme.
                    settings[1] = (byte)(listIndex > 0 ? 0x00 : 0x01);
                    if (listIndex > 0) {
                        Physics.controlScheme = listIndex - 1;
                    }
                    break;
                default:
                    return;
            }
            nextState = 0x01;
        }
    }
    
    /** Enters level menu. */
    public final void enterLevelMenu() {
        title = getText(0x21);
        // Start at the first unfinished level
        listIndex = Physics.level;
        // settings[335 + i] marks level i as finished; the search starts at the current level and
        // wraps to level 0 when every later level is marked.
        while (listIndex < 24 && settings[335 + listIndex] != 0) {
            listIndex++;
        }
        if (listIndex >= 24) {
            listIndex = 0;
        }
        // Level labels are texts 0x93 to 0xAA.
        itemLabels = new String[24];
        for (int i = 0; i < 24; i++) {
            itemLabels[i] = getText(0x93 + i);
        }
        scrollPos = 0;
        charPositions = null;
        setSoftKeys(0x02, 0);
    }
    
    /** Draws level menu with marks on finished levels. */
    public final void drawLevelMenu(final Graphics graphics) {
        drawItems(graphics, itemLabels, listIndex);
        // Repeats drawItems' layout arithmetic so each mark lines up with its row, using the
        // positions drawItems has just filled.
        int visibleItems = itemLabels.length;
        int itemSpacing = largeFontHeight + 1;
        int height = itemSpacing * visibleItems + perspectiveOffset(screenWidth);
        final int offset = largeFontHeight;
        boolean paged = false;
        if (offset + height > contentHeight) {
            paged = true;
            visibleItems = (contentHeight - perspectiveOffset(screenWidth) - offset) / itemSpacing;
            itemSpacing = (contentHeight - perspectiveOffset(screenWidth) - offset) / visibleItems;
            height = itemSpacing * visibleItems + perspectiveOffset(screenWidth);
        }
        int y = offset + (largeFontHeight + (contentHeight - height - offset) / 2);
        for (int i = scrollPos; i < scrollPos + visibleItems; i++) {
            // A finished level gets image 0x2E just after its last character, or before its first
            // when it would run into the right edge or the scroll bar.
            if (settings[335 + i] != 0) {
                int markX = charPositions[i][charPositions[i].length - 1] +
                 charWidth(itemLabels[i].charAt(itemLabels[i].length() - 1), 1);
                if (markX + imageWidth(0x2E) > screenWidth - (paged ? 7 : 0)) {
                    markX = charPositions[i][0] - imageWidth(0x2E) - 1;
                }
                // y is the bottom of the row, so the mark is raised one large-font height to sit
                // beside the text.
                drawImage(graphics, 0x2E, markX, y + perspectiveOffset(markX) - largeFontHeight, 0x14);
            }
            y += itemSpacing;
        }
    }
    
    /** Browses level menu. */
    public final void updateLevelMenu() {
        animateItems(itemLabels, listIndex);
        if (nextState < 0) {
            switch (keyAction) {
                // Back
                case -11:
                case -7:
                    // Back remembers the highlighted level in Physics.level, so re-entering starts
                    // the search there.
                    Physics.level = listIndex;
                    nextState = 0x02;
                    break;
                // Previous item
                case 1:
                    listIndex = (listIndex + 24 - 1) % 24;
                    return;
                // Next item
                case 6:
                    listIndex = (listIndex + 1) % 24;
                    return;
                // Select action
                case 8:
                    // pendingTrack = -1 - index encodes the level for updateTrackLoading, so level
                    // 0 gives -1; while settings[5] is 0, hint message 0x10 comes first the first
                    // time only, and its confirm leads on to state 9.
                    pendingTrack = -1 - listIndex;
                    if (settings[5] == 0 && !levelHintShown) {
                        nextState = 0x10;
                        levelHintShown = true;
                        return;
                    }
                    nextState = 0x09;
                    return;
                default:
                    break;
            }
        }
    }
    
    /** Runs the network or Bluetooth task of the current state. */
    public final void run() {
        // Runs on the worker thread; states 0x33 to 0x36 map to the HTTP tasks and states 0x37,
        // 0x39 and 0x3B to 0x3D to the Bluetooth tasks, one task each.
        if (state == 0x33) {
            uploadTrack();
        }
        else if (state == 0x34) {
            downloadTrack();
        }
        else if (state == 0x35) {
            rateTrack();
        }
        else if (state == 0x36) {
            loadTrackList();
        }
        if (state == 0x3B) {
            connectToDevice();
            return;
        }
        if (state == 0x39) {
            waitForConnection();
            return;
        }
        if (state == 0x3C) {
            sendTrack();
            return;
        }
        if (state == 0x3D) {
            receiveTrack();
            return;
        }
        if (state == 0x37) {
            BluetoothManager.startDiscovery();
        }
    }
    
    /** Downloads a track. */
    public static final void downloadTrack() {
        // The name in value 0x35 goes into the query, with only spaces escaped by httpGet.
        final int currentId = requestId;
        final String name = getValue(0x35);
        final byte[] data = httpGet("www.tracks.example/linerider/track.aspx?name=" + name, currentId);
        if (currentId != requestId) {
            return;
        }
        // Accepts a reply of "OK", one more byte and the track data; the name is copied to value
        // 0x64 for later titles and rating, and any other reply, or a track that fails to load,
        // leads to state 0x0B.
        if (data != null && data.length > 2 && data[0] == 'O' && data[1] == 'K') {
            setValue(getValue(0x35), 0x64);
            // Skip the "OK" header
            final byte[] buffer = new byte[data.length - 3];
            System.arraycopy(data, 3, buffer, 0, buffer.length);
            try {
                Physics.loadTrack(buffer);
                Physics.viewOnly = true;
                menuPage = 0;
                selectedItem = 0;
                Physics.mode = 0x02;
                nextState = 0x01;
                return;
            }
            catch (final Exception e) {
                nextState = 0x0B;
                return;
            }
        }
        nextState = 0x0B;
    }
    
    /** Rates a track. */
    public static final void rateTrack() {
        final int currentId = requestId;
        final int rating = 5 - listIndex;
        String url = "www.tracks.example/linerider/rate.aspx?rt=" + rating + "&name=" + getValue(0x64);
        // Value 0x06 is an id kept from earlier replies and is sent only when present.
        if (getValue(0x06).length() > 0) {
            url += "&id=" + getValue(0x06);
        }
        final byte[] data = httpGet(url, currentId);
        if (currentId != requestId) {
            return;
        }
        // On "OK", when no id is stored yet and the reply is longer than 3 bytes, everything after
        // the first three bytes becomes the id, with each byte turned into one char.
        if (data != null && data.length >= 2 && data[0] == 'O' && data[1] == 'K') {
            // Store the user id assigned by the server
            if (getValue(0x06).length() <= 0 && data.length > 3) {
                String reply = "";
                for (int i = 0; i < data.length; i++) {
                    reply += (char) data[i];
                }
                setValue(reply.substring(3), 0x06);
            }
            nextState = 0x31;
            return;
        }
        nextState = 0x0B;
    }
    
    /** Loads a page of the online track list. */
    public static final void loadTrackList() {
        final int currentId = requestId;
        // The sort order is the selected menu item minus one; entry 0x2B's form adds filters from
        // values 0xC2 and 0xF1, and the page number and a count of 20 are appended.
        String url = "www.tracks.example/linerider/tracks.aspx?sort=" + (selectedItem - 1);
        if (menuTable[menuPage][selectedItem][1] == 0x2B) {
            url += "&name=" + getValue(0xC2) + "&nick=" + getValue(0xF1);
        }
        final byte[] data = httpGet(url + "&p=" + currentPage + "&c=" + 20, currentId);
        if (currentId != requestId) {
            return;
        }
        if (data == null || data.length < 2 || data[0] != 'O' || data[1] != 'K') {
            nextState = 0x0B;
            return;
        }
        String reply = "";
        for (int i = 0; i < data.length; i++) {
            reply += (char) data[i];
        }
        // Header: OK|total|, then one line per track: name|author|votes|[total|]
        totalTracks = Integer.parseInt(reply.substring(3, reply.indexOf('|', 3)));
        // The total sits between "OK|" and the next '|'; zero or fewer tracks leaves itemLabels
        // null, which enterTrackBrowser shows as an error.
        if (totalTracks <= 0) {
            itemLabels = null;
        }
        else {
            charPositions = null;
            // Rows are the up to 20 tracks left for this page, plus a previous entry after
            // firstPage and a next entry when more follow; 45 tracks give 22 rows on page 2 and 6
            // rows on page 3 when firstPage is 1.
            int lineCount = Math.min(20, totalTracks - (currentPage - firstPage) * 20);
            if (currentPage > firstPage) {
                lineCount++;
            }
            if ((currentPage - firstPage + 1) * 20 < totalTracks) {
                lineCount++;
            }
            itemLabels = new String[lineCount];
            authorNames = new String[lineCount];
            ratingTotals = new int[lineCount];
            ratingVotes = new int[lineCount];
            // Track lines start after the first newline.
            int lineStart = reply.indexOf('\n', 0) + 1;
            for (int i = 0; i < lineCount; i++) {
                if (i == 0 && currentPage > firstPage) {
                    // Previous page entry
                    itemLabels[0] = getText(0x55);
                    ratingVotes[0] = 0;
                }
                else if (i == lineCount - 1 && (currentPage - firstPage + 1) * 20 < totalTracks) {
                    // Next page entry
                    itemLabels[i] = getText(0x56);
                    ratingVotes[i] = 0;
                }
                else {
                    // Each track line is name|author|votes| followed by total| only when votes are
                    // positive; the next line begins after the following newline.
                    int end = reply.indexOf('|', lineStart);
                    itemLabels[i] = reply.substring(lineStart, end);
                    int start = end + 1;
                    end = reply.indexOf('|', start);
                    authorNames[i] = reply.substring(start, end);
                    start = end + 1;
                    end = reply.indexOf('|', start);
                    ratingVotes[i] = Integer.parseInt(reply.substring(start, end));
                    if (ratingVotes[i] > 0) {
                        start = end + 1;
                        end = reply.indexOf('|', start);
                        ratingTotals[i] = Integer.parseInt(reply.substring(start, end));
                    }
                    lineStart = reply.indexOf('\n', start) + 1;
                }
            }
        }
        // State 0x32 follows on success, even with an empty list.
        nextState = 0x32;
    }
    
    /** Requests data from URL; returns null on failure or cancellation. */
    public static final byte[] httpGet(String url, final int currentId) {
        byte[] data;
        HttpConnection connection = null;
        InputStream urlStream = null;
        int length = 0;
        // bytesRead is static and reset for every call.
        bytesRead = 0;
        // Escape spaces
        for (int sp = url.indexOf(' '); sp >= 0; sp = url.indexOf(' ')) {
            // Only spaces are percent-encoded; every other character is sent as it stands.
            url = url.substring(0, sp) + "%20" + url.substring(sp + 1);
        }
        try {
            // The third argument of Connector.open asks for timeout exceptions.
            connection = (HttpConnection) Connector.open("http://" + url, Connector.READ, true);
            // getLength returns -1 when the server sends no length, and then the completeness
            // check below never fails.
            length = (int) connection.getLength();
            // A cancel noticed after connecting closes the connection and returns null.
            if (currentId != requestId) {
                try {
                    connection.close();
                    return null;
                }
                catch (final Exception ex) {
                    return null;
                }
            }
            urlStream = connection.openInputStream();
            final byte[] buffer = new byte[1024];
            final ByteArrayOutputStream urlData = new ByteArrayOutputStream();
            int bufferSize = 1;
            // Reads 1 KB chunks until read returns 0 or less or requestId changes, yielding to
            // other threads between reads.
            while (bufferSize > 0 && currentId == requestId) {
                if ((bufferSize = urlStream.read(buffer)) > 0 && currentId == requestId) {
                    bytesRead += bufferSize;
                    urlData.write(buffer, 0, bufferSize);
                }
                Thread.yield();
            }
            data = urlData.toByteArray();
        }
        catch (final Exception ex) {
            data = null;
        }
        // Both closes are tried even after a failure; a null stream or connection just throws into
        // the empty catch.
        try {
            urlStream.close();
        }
        catch (final Exception ex) {
        }
        try {
            connection.close();
        }
        catch (final Exception ex) {
        }
        // Incomplete download
        if (bytesRead < length) {
            data = null;
        }
        // Null means a failed connection or a body shorter than the announced length; callers also
        // recheck requestId themselves.
        return data;
    }
    
    /** Uploads the current track. */
    public static final void uploadTrack() {
        // The track is serialized first and then posted as an octet stream to a URL carrying the
        // name (0x35), nickname (0x93) and any stored id (0x06), spaces escaped; write errors are
        // ignored and the reply decides the outcome.
        final int currentId = requestId;
        final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        final DataOutputStream streamWriter = new DataOutputStream(dataStream);
        Physics.writeTrack(streamWriter);
        final byte[] data = dataStream.toByteArray();
        try {
            dataStream.close();
        }
        catch (final Exception ex) {
        }
        try {
            streamWriter.close();
        }
        catch (final Exception ex) {
        }
        HttpConnection connection = null;
        OutputStream urlWriter = null;
        try {
            String url = "http://www.tracks.example/linerider/upload.aspx?name=" +
                         getValue(0x35) + "&nick=" + getValue(0x93) +
                         (getValue(0x06).length() > 0 ? "&id=" + getValue(0x06) : "");
            // Escape spaces
            for (int sp = url.indexOf(' '); sp >= 0; sp = url.indexOf(' ')) {
                url = url.substring(0, sp) + "%20" + url.substring(sp + 1);
            }
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            urlWriter = connection.openOutputStream();
            urlWriter.write(data);
        }
        catch (final Exception ex) {
        }
        try {
            urlWriter.close();
        }
        catch (final Exception ex) {
        }
        // Read response
        InputStream urlStream = null;
        boolean success;
        try {
            // Cancellation is checked only after the upload has been written.
            if (currentId != requestId) {
                try {
                    connection.close();
                    return;
                }
                catch (final Exception ex) {
                    return;
                }
            }
            urlStream = connection.openInputStream();
            // Reading stops when the stream ends, when 2048 bytes are held, or on a cancel.
            final byte[] buffer = new byte[2048];
            int bufferSize = 1;
            int length = 0;
            final long startTime = System.currentTimeMillis();
            // Read for at most ten seconds
            while (bufferSize > 0 && length < buffer.length &&
                   currentId == requestId &&
                   startTime + 10000L > System.currentTimeMillis()) {
                if ((bufferSize = urlStream.read(buffer, length, buffer.length - length)) > 0) {
                    length += bufferSize;
                }
                Thread.yield();
            }
            String reply = "";
            for (int i = 0; i < length; i++) {
                reply += (char) buffer[i];
            }
            // "OK|" anywhere in the reply means success, and the id after it up to the next '|' is
            // stored if none is kept yet.
            int sp = reply.indexOf("OK|");
            if (sp >= 0) {
                success = true;
                // Store the user id assigned by the server
                if (getValue(0x06).length() <= 0) {
                    final int valueStart = sp + 3;
                    setValue(reply.substring(valueStart, reply.indexOf('|', valueStart)), 0x06);
                }
            }
            else {
                // "ER|" carries an error code, optionally after an id longer than 7 characters:
                // "ER|2|" gives state 0x2E, and "ER|abcdefgh|1|" stores abcdefgh and gives 0x2D.
                sp = reply.indexOf("ER|");
                success = false;
                if (sp >= 0) {
                    int valueStart = sp + 3;
                    final int index = reply.indexOf('|', valueStart);
                    // A long first value is a user id, followed by the error code
                    if (valueStart + 7 < index) {
                        if (getValue(0x06).length() <= 0) {
                            setValue(reply.substring(valueStart, index), 0x06);
                        }
                        valueStart = index + 1;
                    }
                    if (reply.charAt(valueStart) == '1') {
                        nextState = 0x2D;
                    }
                    if (reply.charAt(valueStart) == '2') {
                        nextState = 0x2E;
                    }
                }
            }
        }
        catch (final Exception ex) {
            success = false;
        }
        try {
            urlStream.close();
        }
        catch (final Exception ex) {
        }
        try {
            connection.close();
        }
        catch (final Exception ex) {
        }
        // Only an uncancelled request sets the outcome: success is state 0x2C, otherwise state
        // 0x0B unless an error code already chose a state or the state has changed.
        if (currentId == requestId) {
            if (success) {
                nextState = 0x2C;
                return;
            }
            if (nextState < 0 && state == 0x33) {
                nextState = 0x0B;
            }
        }
    }
}
