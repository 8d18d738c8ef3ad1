/*
 * Drives the numbered menu screens of a MIDP game. buildMenu fills the list for a state, and
 * render draws AppHost.menuState every frame. scrollUp, scrollDown, handleSelect, goBack and the
 * volume methods change the shared static cursor, scroll window and settings. Load methods pack
 * items as char triples into itemData, and decodeItems splits them into labels, itemTypes and
 * itemFlags; text-only screens hold pre-wrapped lines instead. initLayout computes every screen's
 * geometry once as 17 shorts per state, and a state change sets prevScreen and a transition
 * counter so render slides each piece from the old values to the new. The constructor must run
 * before buildMenu or render, because both read the arrays it creates.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Everything the menu reads and writes lives in static fields, so the instance methods render and
 * handleSelect work on the same cursor, window and geometry as the static methods scrollUp,
 * scrollDown and goBack.
 */
final class ListMenu {
    /**
     * Sizes the layout array; initLayout fills indices 0 to 32.
     */
    static final int FIELD_COUNT = 34;
    /**
     * A state change sets transition to this value and render subtracts TRANS_SPEED per frame.
     * With 16 and 4 the moving pieces are drawn at 0, 4, 8 and 12 sixteenths of the way, and then
     * at their final place once transition reaches 0.
     */
    static final int TRANS_DURATION = 16;
    static final int TRANS_SPEED = 4;
    /**
     * Divisor for the side margins of wrapped text: the wrap width is the screen width minus two
     * margins of screenWidth / GRID_WIDTH, minus one.
     */
    static final short GRID_WIDTH = 14;
    /**
     * Packed RGB values passed to setColor, clearBuffer and drawPanel.
     */
    static final int BACKGROUND_COLOR = 20076;
    static final int HIGHLIGHT_COLOR = 10707209;
    static final int OUTLINE_COLOR = 6061965;
    static final int PANEL_COLOR = 30371;
    static BitmapFont font;
    static int screenHeight;
    static int screenWidth;
    /**
     * Absolute index into labels, itemTypes and itemFlags, not relative to scrollTop; the
     * highlighted row is drawn at selectedIndex - scrollTop.
     */
    static int selectedIndex;
    /**
     * Builder string for item menus: buildMenu resets it to empty and appendItem adds three chars
     * per item, so its length stays three times itemCount until decodeItems reads it.
     */
    static String itemData;
    /**
     * Countdown of the running state change. 0 means idle; any other value makes handleSelect and
     * goBack return early and makes render interpolate between prevScreen and AppHost.menuState.
     * render sets it to 100 when it moves state 9 to 10, and that branch draws by
     * game.loadProgress instead of counting down.
     */
    static int transition;
    /**
     * Screen-scaled metrics from initLayout, read by the frame, tab, marker, scroll bar and row
     * drawing.
     */
    static short layout[];
    /**
     * True when labels holds wrapped lines of text rather than selectable items: no cursor is
     * drawn, up and down move the window, and select only goes back.
     */
    static boolean textOnly;
    /**
     * Per-item target code; handleSelect maps it to the next AppHost.menuState or to a host call.
     */
    static byte[] itemTypes;
    // 17 entries per menu state: panel geometry, text x, frame offsets and button positions
    static short positions[];
    /**
     * Host whose strings, font, load progress and game methods the menu uses.
     */
    static AppHost game;
    /**
     * Cursor and window saved by handleSelect and restored by buildMenu when the build follows
     * goBack, so backing out lands on the row that was chosen.
     */
    static int savedIndex = 0;
    static int savedTop;
    /**
     * Index into game.strings of the title drawn in the top bar; loadGameMenu leaves it unchanged,
     * and state 2 draws no title.
     */
    static int menuId;
    /**
     * Rows drawn at once, computed by decodeItems from the panel height and capped at itemCount,
     * so it is 0 for an empty list.
     */
    static int visibleRows;
    static int itemCount;
    /**
     * Direction of the last step: 1 after handleSelect, -1 after goBack, and 0 again once render
     * reaches idle. buildMenu restores the saved cursor only when it is negative, and the two side
     * tabs use it to pick their highlight colour.
     */
    static byte scrollDir;
    static String[] labels;
    /**
     * State being left. render indexes positions with it only while transition is nonzero, and
     * every place that starts a transition sets it first, so the initial -1 is never used as an
     * index.
     */
    static int prevScreen;
    /**
     * Index of the first visible row; the scroll methods leave it between 0 and itemCount -
     * visibleRows.
     */
    static int scrollTop = 0;
    static int rowHeight;
    /**
     * Per-item modifier read by handleSelect and drawItemList. Negative values trigger sound,
     * prompt and restart actions, and 1 to 4 mark settings whose value is shown after the label.
     * 81 to 94 and values above 100 carry a level number, while 98 to 100 start or resume play.
     */
    static byte[] itemFlags;

    static  {
        savedTop = 0;
        menuId = 0;
        prevScreen = -1;
        transition = 0;
        scrollDir = 0;
        textOnly = false;
    }
    
    /**
     * Stores the host and its font in the shared statics and reads rowHeight before initLayout;
     * buildMenu, render and the scroll methods all depend on what this sets up.
     */
    public ListMenu(AppHost g) {       
        game = g;
        font = game.font;
        rowHeight = font.getHeight();
        initLayout();
    }
    
    /**
     * The fill colour marks the direction of the last step. The arrow on the opposite side is
     * drawn by drawRightArrow.
     */
    private void drawLeftArrow(Graphics g, int x, int y) {        
        // The tab's slope is as tall as it is wide: layout[8] - layout[6], which is 293 - 284 = 9
        // pixels on a 240x320 screen.
        int arrowSize = layout[8] - layout[6];  
        if (ListMenu.scrollDir > 0) {
            g.setColor(HIGHLIGHT_COLOR);
        } else {
            g.setColor(14157);
        }
        // A strip layout[7] wide (41) and arrowSize + layout[9] tall (9 + 14 = 23), then a
        // triangle and a block that widen the tab by arrowSize below its sloped edge.
        g.fillRect(x, y, layout[7], arrowSize + layout[9]);
        g.fillTriangle(x + layout[7], y, 
                x + layout[7], y + arrowSize, 
                x + arrowSize + layout[7], y + arrowSize);
        g.fillRect(x + layout[7], y + arrowSize, arrowSize, layout[9]);        
        // White outline along the top, the slope, the right side and the bottom; the left side
        // stays open at the screen edge where render places it.
        g.setColor(0xffffff);        
        g.drawLine(x, y, x + layout[7], y);
        g.drawLine(x + layout[7], y, 
                x + arrowSize + layout[7], y + arrowSize);
        g.drawLine(x + arrowSize + layout[7], y + arrowSize, 
                x + arrowSize + layout[7], y + arrowSize + layout[9]);        
        g.drawLine(x, (y + arrowSize) + layout[9], 
                x + arrowSize + layout[7], 
                (y + arrowSize) + layout[9]);        
        // drawMarker adds the offsets that place the V-shaped mark inside this tab.
        drawMarker(g, 'V', x, y);
    }  
    
    /**
     * Mirror of drawLeftArrow anchored at x: the strip runs right from x, and the triangle and
     * block extend arrowSize to the left. It takes the highlight colour when scrollDir is
     * negative, after goBack.
     */
    private void drawRightArrow(Graphics g, int x, int y) {        
        int arrowSize = layout[8] - layout[6];        
        if (ListMenu.scrollDir < 0) {
            g.setColor(HIGHLIGHT_COLOR);
        } else {
            g.setColor(14157);
        }
        g.fillRect(x, y, layout[7], arrowSize + layout[9]);
        g.fillTriangle(x, y, x, y + arrowSize, x - arrowSize, y + arrowSize);
        g.fillRect(x - arrowSize, y + arrowSize, arrowSize, layout[9]);        
        g.setColor(0xffffff);        
        // The top edge covers only the strip; the slope, the side and the bottom edge outline the
        // extension to the left.
        g.drawLine(x, y, x + layout[7], y);        
        g.drawLine(x, y, x - arrowSize, y + arrowSize);        
        g.drawLine(x - arrowSize, y + arrowSize, x - arrowSize, 
                (y + arrowSize) + layout[9]);        
        g.drawLine(x + layout[7], 
                (y + arrowSize) + layout[9], 
                x - arrowSize, (y + arrowSize) + layout[9]);        
        drawMarker(g, 'X', x, y);
    }
    
    /**
     * Text-only screen built from the decoded resource "ab"; its title index 9 is the same one the
     * saved game screen uses.
     */
    private static void loadAboutMenu() {
        menuId = 9;
        labels = loadLabels("ab");
        itemCount = labels.length;
        textOnly = true;
    }
    
    /**
     * Text-only screen that wraps a single string, game.strings[49], a space and the saved game
     * name, at the same width loadLabels uses.
     */
    private static void loadSavedGameMenu() {
        menuId = 9;
        int textWidth = screenWidth - (screenWidth / GRID_WIDTH << 1) - 1;
        labels = ResourceLoader.instance.wrapTextDefault(game.strings[49] + 
                " " + game.savedGameName, game.font, textWidth, true);
        itemCount = labels.length;
        textOnly = true;
    }    
    
    /**
     * Each value is stored as one char and later cast back to byte, so only -128 to 127
     * round-trip. For example, -3 becomes char 65533 and its low eight bits give -3 again, while
     * 101 passes through unchanged.
     */
    private static void appendItem(int labelId, int targetId, int flags) {
        itemData += (char) labelId;
        itemData += (char) targetId;
        itemData += (char) flags;
        itemCount++;
    }
    
    /**
     * Rebuilds labels, itemTypes, itemFlags and visibleRows. The window height comes from the
     * panel of AppHost.menuState, not from state, so the two are expected to match. States 9, 10
     * and 11 build no items and run handleAction, leaving an empty list that drawItemList shows as
     * a progress bar.
     */
    static void buildMenu(byte state) {
        // A backward step restores the row chosen before; any other step starts at the top.
        if (ListMenu.scrollDir < 0) {
            ListMenu.selectedIndex = savedIndex;
            ListMenu.scrollTop = savedTop;
        } else {
            ListMenu.selectedIndex = 0;
            ListMenu.scrollTop = 0;
        }        
        // Text screens keep these null; lowerVolume and raiseVolume test for null before indexing
        // itemFlags.
        labels = null;
        itemTypes = null;
        itemFlags = null;
        ListMenu.itemCount = 0;
        ListMenu.itemData = "";
        ListMenu.textOnly = false;
        switch (state) {
           case 0:
               loadSoundMenu();
               break;
           case 1:
               loadMainMenu();
               break;
           case 2:
               loadGameMenu();
               break;
           case 3:
               loadSettingsMenu();
               break;
           case 4:
               loadHelpMenu();
               break;
           case 5:
               loadAboutMenu();
               break;
           case 6:
               loadSavedGameMenu();
               break;
           case 7:
               loadLevelMenu();
               break;
           case 8:
               loadDifficultyMenu();
               break;
           case 9:
               handleAction();
               break;
           case 10:
               handleAction();
               break;    
           case 11:
               handleAction();
               break;    
           case 12:
               loadResetMenu();
               break;
           case 13:
               loadExitMenu();
               break;
           case 14:
               loadReloadMenu();
               break;
           case 15:
               loadGameExitMenu();
               break;
           case 16:
               loadResetDoneMenu();
               break;
           // Unlisted states get an empty item list.
           default:
               break;
        }        
        // visibleRows is set here, and the check below needs it.
        decodeItems();        
        // This check reads savedIndex even when the position was not restored. If the saved row no
        // longer exists, or the window would run past the end of the list, both values fall back
        // to 0, so a shorter menu never opens with the cursor past its last item.
        if (ListMenu.savedIndex >= ListMenu.itemCount || 
                ListMenu.scrollTop + ListMenu.visibleRows > ListMenu.itemCount) {
            ListMenu.selectedIndex = 0;
            ListMenu.scrollTop = 0;
        }        
    }

    // Each item is stored as three chars: label string id, target type, flags
    private static void decodeItems() {
        // Text screens already have labels from their load method and only need visibleRows.
        if (!textOnly) {
            int limit = ListMenu.itemCount * 3;
            int row = 0;
            String[] strs = game.strings;
            labels = new String[ListMenu.itemCount];
            itemTypes = new byte[ListMenu.itemCount];
            itemFlags = new byte[ListMenu.itemCount];
            for (int i = 0; i < limit; i += 3) {
                // The label char is an index into game.strings.
                labels[row] = strs[itemData.charAt(i)];
                itemTypes[row] = (byte) itemData.charAt(i + 1);
                itemFlags[row] = (byte) itemData.charAt(i + 2);
                row++;
            }            
            // Item rows use the panel height less twice the gap between row step and font height,
            // divided by the row step + 4. With layout[23] = 20 and a 14-pixel font, the state 0
            // panel of 97 gives (97 - 12) / 24 = 3 rows, capped to the sound menu's 2 items.
            ListMenu.visibleRows = (positions[AppHost.menuState * 17 + 3] -
                    (layout[23] - rowHeight) * 2) / (layout[23] + 4);            
            if (ListMenu.visibleRows > ListMenu.itemCount) {
                ListMenu.visibleRows = ListMenu.itemCount;
            }     
            return;
        }
        // Text rows are one pixel taller than the font. The 228-pixel panel of states 4 to 6 with
        // a 14-pixel font holds (228 - 28) / 15 = 13 lines.
        ListMenu.visibleRows = (positions[AppHost.menuState * 17 + 3] - rowHeight * 2) / (rowHeight + 1);            
        if (ListMenu.visibleRows > ListMenu.itemCount) {
            ListMenu.visibleRows = ListMenu.itemCount;
        }     
    }
    
    // Layout metrics are 16.16 fractions of the 240x320 screen
    private static void initLayout() {     
        // Each value * k >> 16 is value * k / 65536 rounded down, so 240 * 36317 >> 16 = 132; all
        // sample numbers below are for 240x320.
        screenWidth = AppHost.WIDTH;
        screenHeight = AppHost.HEIGHT;        
        layout = new short[FIELD_COUNT];
        // Top bar for drawTopFrame: layout[0] is the width of its shallow part, layout[1] its
        // height and layout[2] - layout[1] the size of its 45-degree step, which is 132, 32 and
        // 12.
        layout[0] = (short) (screenWidth * 36317L >> 16);
        layout[1] = (short) (screenHeight * 6758L >> 16);
        layout[2] = (short) (screenHeight * 9215L >> 16);
        // Bottom frame for drawFrame: layout[3] is the raised side's width, layout[4] its top and
        // layout[5] - layout[4] the step down, which is 49, 263 and 12.
        layout[3] = (short) (screenWidth * 13653L >> 16);
        layout[4] = (short) (screenHeight * 54067L >> 16);
        layout[5] = (short) (screenHeight * 56524L >> 16);
        // Side tabs: layout[6] is their top, layout[7] the strip width, layout[8] - layout[6] the
        // slope and layout[9] the height below it, which is 284, 41, 9 and 14.
        layout[6] = (short) (screenHeight * 58367L >> 16);
        layout[7] = (short) (screenWidth * 11468L >> 16);
        layout[8] = (short) (screenHeight * 60211L >> 16);
        // Chosen so that slope plus layout[9] equals screenHeight * 4915 >> 16, which is 23.
        layout[9] = (short) ((screenHeight * 4915 >> 16) - (layout[8] - layout[6]));
        // Marker strokes: layout[10] is the stroke length and layout[11] both the stroke thickness
        // and the scroll arrow height. layout[12] and layout[14] are the x of the two marks and
        // layout[15] their y, which gives 10, 4, 23, 207 and 291.
        layout[10] = (short) (screenHeight * 2252L >> 16);
        layout[11] = (short) ((screenHeight * 819L >> 16) + 1L);
        layout[12] = (short) (screenWidth * 6553L >> 16);
        layout[13] = (short) (screenHeight * 60006L >> 16);
        layout[14] = (short) (screenWidth - (screenWidth * 6553L >> 16) - layout[10]);
        // Centres the 10-pixel stroke in a 25-pixel band below the tab top: (25 - 10) >> 1 = 7,
        // and 284 + 7 = 291.
        layout[15] = (short) (((short) (screenHeight * 5324L >> 16) - layout[10] >> 1) + layout[6]);
        // Panel sizes and shifts copied into positions below; layout[20] (14) is the corner cut
        // most panels use.
        layout[19] = (short) (screenWidth * 38775L >> 16);
        layout[16] = (short) (screenHeight * 36334L >> 16);
        layout[17] = (short) (screenWidth * 3822L >> 16);
        layout[18] = (short) (screenHeight * 13926L >> 16);
        layout[20] = (short) (screenHeight * 2949L >> 16);
        layout[21] = (short) (screenWidth * 7099L >> 16);
        layout[22] = (short) (screenHeight * 17612L >> 16);
        // Row step of item lists, 20 at 320 high. On touch screens it grows by a quarter to 25,
        // which also makes each tap target 25 pixels tall.
        layout[23] = (short) (screenHeight * 4096L >> 16);
        if (AppHost.touchScreen) {
            layout[23] += layout[23] >> 2;
        }
        layout[24] = (short) (screenWidth * 32221L >> 16);
        // Scroll thumb width and height, 10 and 22.
        layout[25] = (short) (screenWidth * 2949L >> 16);
        layout[26] = (short) (screenHeight * 4710L >> 16);
        layout[27] = (short) (screenWidth * 41943L >> 16);
        layout[28] = (short) (screenWidth * 26214L >> 16);
        layout[29] = (short) (screenWidth * 55705L >> 16);
        layout[30] = (short) (screenHeight * 51610L >> 16);
        layout[31] = (short) (screenHeight * 12000L >> 16);
        layout[32] = (short) (screenHeight * 52993L >> 16);
        // Within each state's block, offsets 0 to 3 are the panel rectangle and 4 to 7 its corner
        // cuts in drawItemList's order. Offset 8 is the text x, 10 and 11 the top bar shift, 12
        // and 13 the bottom frame shift, 14 and 15 the left and right tab y, and 16 the cursor
        // width.
        positions = new short[306];        
        // State 0 is a panel 121 by 97 at (62, 117).
        positions[2] = (short) (screenWidth * 33313L >> 16);
        positions[3] = (short) (screenHeight * 19926L >> 16);
        positions[0] = (short) (screenWidth * 17203L >> 16);
        positions[1] = (short) (screenHeight * 24166L >> 16);      
        positions[4] = 0;
        positions[5] = layout[20];
        positions[6] = 0;
        positions[7] = 0;
        positions[8] = (short) (screenWidth * 20480L >> 16);
        positions[9] = (short) (screenHeight * 27852L >> 16);
        // Shifts the top bar right by 240 - 132 = 108, which puts drawTopFrame's left copy exactly
        // at x 0.
        positions[10] = (short) (screenWidth - layout[0]);
        positions[11] = (short) (screenHeight >> 3);
        // Shifts the bottom frame left by 49 + 12 = 61, so drawFrame's right copy ends exactly at
        // the screen edge: 240 - 61 + 12 + 49 = 240.
        positions[12] = (short) (-layout[3] - layout[5] + layout[4]);
        positions[13] = (short) (-screenHeight >> 3);
        positions[14] = layout[6];
        positions[15] = layout[6];
        positions[16] = layout[28];
        // State 1 starts at offset 17: a panel 172 by 177 at (13, 67) with only its top right
        // corner cut. Its bars stay at their home position except for a 14-pixel top bar shift.
        positions[17] = layout[17];
        positions[18] = layout[18];
        positions[19] = (short) (screenWidth * 47000L >> 16);           
        positions[20] = layout[16];
        positions[21] = 0;
        positions[22] = layout[20];
        positions[23] = 0;        
        positions[24] = 0;
        positions[25] = layout[21];
        positions[26] = layout[22];
        positions[27] = layout[20];
        positions[28] = 0;        
        positions[29] = 0;
        positions[30] = 0;
        positions[31] = layout[6];
        positions[32] = layout[6];
        positions[33] = layout[27];        
        // State 2 at offset 34 sets width first because x centres the panel with it, (240 - 168)
        // >> 1 = 36, and y centres the 177-pixel height, (320 - 177) >> 1 = 71.
        positions[36] = (short) (screenWidth * 46000L >> 16);           
        positions[37] = layout[16];
        positions[34] = (short) (screenWidth - positions[36] >> 1);        
        positions[35] = (short) (screenHeight - layout[16] >> 1);          
        positions[38] = 0;
        positions[39] = layout[20];
        positions[40] = 0;        
        positions[41] = 0;
        // Text x is a 32nd of the screen inside the panel: 36 + 7 = 43.
        positions[42] = (short) (positions[34] + (screenWidth >> 5));                
        positions[43] = (short) (positions[35] + (screenHeight >> 5));            
        positions[44] = 0;
        positions[45] = 0;
        positions[46] = 0;
        positions[47] = 0;
        positions[48] = layout[6];
        positions[49] = layout[6];        
        positions[50] = (short) (screenWidth * 39500L >> 16);             
        // State 3 at offset 51 is a panel 173 by 146 centred at (33, 87), with text at x 47 and a
        // 157-pixel cursor.
        positions[53] = (short) (screenWidth * 47500L >> 16);             
        positions[54] = (short) (screenHeight * 30000L >> 16);                
        positions[51] = (short) (screenWidth - positions[53] >> 1);        
        positions[52] = (short) (screenHeight - positions[54] >> 1);      
        positions[55] = layout[20];
        positions[56] = 0;
        positions[57] = 0;        
        positions[58] = 0;
        positions[59] = (short) (screenWidth * 13000L >> 16);           
        positions[60] = (short) (screenHeight * 24576L >> 16);        
        positions[61] = (short) (screenWidth - layout[0]);
        positions[62] = 0;
        positions[63] = (short) (-layout[3] - layout[5] + layout[4]);
        positions[64] = 0;
        positions[65] = layout[6];
        positions[66] = layout[6];
        positions[67] = (short) (screenWidth * 43000L >> 16);         
        // States 4, 5 and 6 share one layout: a 235 by 228 panel flush with the right edge at x 5
        // and y (320 - 228) >> 1 = 46, with both left corners cut.
        positions[70] = (short) (screenWidth * 64443L >> 16);           
        positions[71] = (short) (screenHeight * 46898L >> 16);
        positions[68] = (short) (screenWidth - positions[70]);             
        positions[69] = (short) (screenHeight - positions[71] >> 1);       
        positions[72] = 0;
        positions[73] = 0;
        positions[74] = layout[20];
        positions[75] = layout[20];
        positions[76] = (short) (screenWidth * 3549L >> 16);             
        positions[77] = (short) (screenHeight * 10444L >> 16);             
        positions[78] = 0;
        positions[79] = (short) -(layout[2] - (short) (screenHeight * 8192L >> 16));
        positions[80] = (short) (-layout[3] - layout[5] + layout[4]);
        // Lowers the bottom frame by 287 - 275 = 12.
        positions[81] = (short) ((short) (58982L * screenHeight >> 16) - layout[5]);
        // A left tab y of 320 lies below the clip rectangle render sets, so only the right tab
        // shows.
        positions[82] = (short) screenHeight;
        // The right tab drops by a 64th of the height: 284 + 5 = 289.
        positions[83] = (short) (layout[6] + (screenHeight >> 6));
        positions[84] = layout[29];        
        positions[87] = (short) (screenWidth * 64443L >> 16);           
        positions[88] = (short) (screenHeight * 46898L >> 16);                        
        positions[85] = (short) (screenWidth - positions[87]);           
        positions[86] = (short) (screenHeight - positions[88] >> 1);       
        positions[89] = 0;
        positions[90] = 0;
        positions[91] = layout[20];
        positions[92] = layout[20];
        positions[93] = (short) (screenWidth * 3549L >> 16);             
        positions[94] = (short) (screenHeight * 10444L >> 16);             
        positions[95] = 0;
        positions[96] = (short) -(layout[2] - (short) (screenHeight * 8192L >> 16));
        positions[97] = (short) (-layout[3] - layout[5] + layout[4]);
        positions[98] = (short) ((short) (58982L * screenHeight >> 16) - layout[5]);
        positions[99] = (short) screenHeight;
        positions[100] = (short) (layout[6] + (screenHeight >> 6));
        positions[101] = layout[29];        
        positions[104] = (short) (screenWidth * 64443L >> 16);           
        positions[105] = (short) (screenHeight * 46898L >> 16);                        
        positions[102] = (short) (screenWidth - positions[104]);           
        positions[103] = (short) (screenHeight - positions[105] >> 1);       
        positions[106] = 0;
        positions[107] = 0;
        positions[108] = layout[20];
        positions[109] = layout[20];
        positions[110] = (short) (screenWidth * 3549L >> 16);             
        positions[111] = (short) (screenHeight * 10444L >> 16);             
        positions[112] = 0;
        positions[113] = (short) -(layout[2] - (short) (screenHeight * 8192L >> 16));
        positions[114] = (short) (-layout[3] - layout[5] + layout[4]);
        positions[115] = (short) ((short) (58982L * screenHeight >> 16) - layout[5]);
        positions[116] = (short) screenHeight;
        positions[117] = (short) (layout[6] + (screenHeight >> 6));
        positions[118] = layout[29];                
        // State 7 at offset 119 is a panel 188 by 127 at (26, 95) with top right and bottom left
        // corners cut.
        positions[121] = (short) (screenWidth * 51609L >> 16);         
        positions[122] = (short) (screenHeight * 26214L >> 16);          
        positions[119] = (short) (screenWidth * 7208L >> 16);         
        positions[120] = (short) (screenHeight * 19660L >> 16);        
        positions[123] = 0;
        positions[124] = layout[20];
        positions[125] = 0;
        positions[126] = layout[20];
        positions[127] = (short) (screenWidth * 9283L >> 16);       
        positions[128] = (short) (screenHeight * 23142L >> 16);                        
        // Pushes the bars half a screen apart: the top bar 120 left and the bottom frame 120
        // right.
        positions[129] = (short) (-screenWidth >> 1);
        positions[130] = 0;
        positions[131] = (short) (screenWidth >> 1);
        positions[132] = 0;
        positions[133] = layout[6];
        positions[134] = layout[6];
        positions[135] = (short) (screenWidth * 43500L >> 16);
        // State 8 at offset 136 is a panel 188 by 97 at (26, 117). Its bars shift sideways as in
        // state 0 but not vertically.
        positions[138] = (short) (screenWidth * 51609L >> 16);                                   
        positions[139] = (short) (screenHeight * 19926L >> 16);                   
        positions[136] = (short) (screenWidth * 7208L >> 16);                           
        positions[137] = (short) (screenHeight * 24166L >> 16);        
        positions[140] = 0;
        positions[141] = layout[20];
        positions[142] = 0;
        positions[143] = 0;
        positions[144] = (short) (screenWidth * 9283L >> 16);                              
        positions[145] = (short) (screenHeight * 27852L >> 16);        
        positions[146] = (short) (screenWidth - layout[0]);
        positions[147] = 0;
        positions[148] = (short) (-layout[3] - layout[5] + layout[4]);
        positions[149] = 0;
        positions[150] = layout[6];
        positions[151] = layout[6];
        positions[152] = layout[27];
        // States 9, 10 and 11 shrink the panel to 1 by 1 at the centre, so a transition into them
        // collapses the list toward (120, 160).
        positions[155] = 1;
        positions[156] = 1;
        positions[153] = (short) (screenWidth >> 1);
        positions[154] = (short) (screenHeight >> 1);
        positions[157] = 0;
        positions[158] = layout[20];
        positions[159] = 0;
        positions[160] = 0;
        positions[161] = (short) (screenWidth * 9283L >> 16);              
        positions[162] = (short) (screenHeight * 27852L >> 16);        
        positions[163] = (short) (screenWidth - layout[0]);
        // Lowers the top bar by a quarter plus a sixteenth of the height, 80 + 20 = 100, and the
        // bottom frame is raised by the same amount.
        positions[164] = (short) ((screenHeight >> 2) + (screenHeight >> 4));
        positions[165] = (short) (-layout[3] - layout[5] + layout[4]);
        positions[166] = (short) ((-screenHeight >> 2) - (screenHeight >> 4));
        // Both tabs at y 320, below the clip.
        positions[167] = (short) screenHeight;
        positions[168] = (short) screenHeight;
        positions[169] = layout[27];
        positions[172] = 1;
        positions[173] = 1;
        positions[170] = (short) (screenWidth >> 1);
        positions[171] = (short) (screenHeight >> 1);
        positions[174] = 0;
        positions[175] = layout[20];        
        positions[176] = 0;
        positions[177] = 0;
        positions[178] = (short) (screenWidth * 9283L >> 16);           
        positions[179] = (short) (screenHeight * 27852L >> 16);        
        positions[180] = 0;
        positions[181] = (short) ((screenHeight >> 2) + (screenHeight >> 4));
        positions[182] = 0;
        positions[183] = (short) ((-screenHeight >> 2) - (screenHeight >> 4));
        positions[184] = (short) screenHeight;
        positions[185] = (short) screenHeight;
        positions[186] = layout[27];
        positions[189] = 1;
        positions[190] = 1;
        positions[187] = (short) (screenWidth >> 1);
        positions[188] = (short) (screenHeight >> 1);
        positions[191] = 0;
        positions[192] = layout[20];
        positions[193] = 0;
        positions[194] = 0;
        positions[195] = (short) (screenWidth * 9283L >> 16);                              
        positions[196] = (short) (screenHeight * 27852L >> 16);        
        positions[197] = 0;
        // State 11 raises the top bar by its full 44-pixel depth, so drawTopFrame draws it
        // entirely above the screen, and lowers the bottom frame by 44.
        positions[198] = (short) -layout[2];
        positions[199] = 0;
        positions[200] = layout[2];
        positions[201] = (short) screenHeight;
        positions[202] = (short) screenHeight;
        positions[203] = layout[27];
        // States 12 to 15 repeat state 0's block at offsets 204, 221, 238 and 255.
        positions[206] = (short) (screenWidth * 33313L >> 16);        
        positions[207] = (short) (screenHeight * 19926L >> 16);        
        positions[204] = (short) (screenWidth * 17203L >> 16);
        positions[205] = (short) (screenHeight * 24166L >> 16);
        positions[208] = 0;
        positions[209] = layout[20];
        positions[210] = 0;
        positions[211] = 0;
        positions[212] = (short) (screenWidth * 20480L >> 16);
        positions[213] = (short) (screenHeight * 27852L >> 16);
        positions[214] = (short) (screenWidth - layout[0]);
        positions[215] = (short) (screenHeight >> 3);
        positions[216] = (short) (-layout[3] - layout[5] + layout[4]);
        positions[217] = (short) (-screenHeight >> 3);
        positions[218] = layout[6];
        positions[219] = layout[6];
        positions[220] = layout[28];
        positions[223] = (short) (screenWidth * 33313L >> 16);
        positions[224] = (short) (screenHeight * 19926L >> 16);                
        positions[221] = (short) (screenWidth * 17203L >> 16);      
        positions[222] = (short) (screenHeight * 24166L >> 16);
        positions[225] = 0;
        positions[226] = layout[20];
        positions[227] = 0;
        positions[228] = 0;        
        positions[229] = (short) (screenWidth * 20480L >> 16);
        positions[230] = (short) (screenHeight * 27852L >> 16);
        positions[231] = (short) (screenWidth - layout[0]);
        positions[232] = (short) (screenHeight >> 3);   
        positions[233] = (short) (-layout[3] - layout[5] + layout[4]);
        positions[234] = (short) (-screenHeight >> 3);
        positions[235] = layout[6];
        positions[236] = layout[6];
        positions[237] = layout[28];
        positions[240] = (short) (screenWidth * 33313L >> 16);        
        positions[241] = (short) (screenHeight * 19926L >> 16);
        positions[238] = (short) (screenWidth * 17203L >> 16);        
        positions[239] = (short) (screenHeight * 24166L >> 16);         
        positions[242] = 0;
        positions[243] = layout[20];
        positions[244] = 0;              
        positions[245] = 0;
        positions[246] = (short) (screenWidth * 20480L >> 16);        
        positions[247] = (short) (screenHeight * 27852L >> 16);
        positions[248] = (short) (screenWidth - layout[0]);
        positions[249] = (short) (screenHeight >> 3);   
        positions[250] = (short) (-layout[3] - layout[5] + layout[4]);
        positions[251] = (short) (-screenHeight >> 3);
        positions[252] = layout[6];
        positions[253] = layout[6];
        positions[254] = layout[28];       
        positions[257] = (short) (screenWidth * 33313L >> 16);        
        positions[258] = (short) (screenHeight * 19926L >> 16);
        positions[255] = (short) (screenWidth * 17203L >> 16);      
        positions[256] = (short) (screenHeight * 24166L >> 16);      
        positions[259] = 0;
        positions[260] = layout[20];
        positions[261] = 0;
        positions[262] = 0;        
        positions[263] = (short) (screenWidth * 20480L >> 16);       
        positions[264] = (short) (screenHeight * 27852L >> 16);
        positions[265] = (short) (screenWidth - layout[0]);
        positions[266] = (short) (screenHeight >> 3);   
        positions[267] = (short) (-layout[3] - layout[5] + layout[4]);
        positions[268] = (short) (-screenHeight >> 3);
        positions[269] = layout[6];
        positions[270] = layout[6];
        positions[271] = layout[28];
        // State 16 at offset 272 is a short 121 by 48 panel at (62, 122). Its bars shift sideways
        // in opposite directions by 44 rather than by 108 and -61.
        positions[274] = (short) (screenWidth * 33313L >> 16);        
        positions[275] = (short) (screenHeight * 10000L >> 16);
        positions[272] = (short) (screenWidth * 17203L >> 16);      
        positions[273] = (short) (screenHeight * 25000L >> 16);      
        positions[276] = 0;
        positions[277] = layout[20];
        positions[278] = 0;
        positions[279] = 0;        
        positions[280] = (short) (screenWidth * 20480L >> 16);       
        positions[281] = (short) (screenHeight * 27852L >> 16);
        positions[282] = (short) -layout[2];
        positions[283] = (short) (screenHeight >> 3);   
        positions[284] = layout[2];
        positions[285] = (short) (-screenHeight >> 3);
        positions[286] = layout[6];
        positions[287] = layout[6];
        positions[288] = layout[28];
    }

    /**
     * Draws the bottom frame as a raised side layout[3] wide, a 45-degree step of layout[5] -
     * layout[4] and a lower band, filled black with white upper edges. Besides the copy at x, a
     * mirror copy ends at x on the left and a short copy starts past screenWidth + x on the right,
     * filling what a horizontal shift uncovers.
     */
    static void drawFrame(Graphics g, int x, int y) {  
        short sideWidth = layout[3];
        short border = layout[4];
        int height = layout[5] - border;        
        g.setColor(0x000000);
        // A raised frame uncovers the bottom rows, which are filled black, -y rows tall.
        if (y < 0) {
            g.fillRect(0, screenHeight + y, screenWidth, -y);
        }                        
        // Left copy: the mirror image, raised side just left of x and lower band running left to x
        // - screenWidth.
        g.fillRect(-sideWidth + x, 
               border + y, 
               sideWidth, 
               screenHeight - border);
        g.fillTriangle(-sideWidth + x, 
               border + y, 
               -sideWidth + x, 
               border + height + y, 
               -(sideWidth + height) + x, 
               border + height + y);
        g.fillRect(x - screenWidth, 
                border + height + y, 
                screenWidth - sideWidth - height, 
                screenHeight - border - height);
        g.fillRect(-(sideWidth + height) + x, 
                border + height + y, 
                height, 
                screenHeight - border - height);
        g.setColor(0xffffff);
        g.drawLine(x, 
                   border + y,
                   -sideWidth + x, 
                   border + y);
        g.drawLine(-sideWidth + x,
                   border + y,
                   -(sideWidth + height) + x, 
                   border + height + y);
        g.drawLine(-(sideWidth + height) + x, 
                   border + height + y, 
                   x - screenWidth, 
                   border + height + y);
         
        // Right copy: only the raised side, the step and the block under it, starting at
        // screenWidth + x, with no long band or lower outline.
        g.setColor(0x000000);
        g.fillRect(screenWidth + x + height, 
               border + y, 
               sideWidth, 
               screenHeight - border);
        g.fillTriangle(screenWidth + x + height, 
               border + y, 
               screenWidth + x + height, 
               border + height + y, 
               screenWidth + x, 
               border + height + y);
        g.fillRect(screenWidth + x, 
                border + height + y, 
                height, 
                screenHeight - border - height);
        g.setColor(0xffffff);
        g.drawLine(screenWidth + x + height, 
                   border + y,
                   screenWidth + sideWidth + x + height, 
                   border + y);
        g.drawLine(screenWidth + x + height, 
                   border + y,
                   screenWidth + x, 
                   border + height + y);
        
        // Main copy: raised side from x, step down to the right, lower band to the right edge.
        g.setColor(0x000000);
        g.fillRect(x, 
                   border + y,
                   sideWidth,
                   screenHeight - border);
        g.fillTriangle(sideWidth + x, 
                       border + y, 
                       sideWidth + x, 
                       border + height + y, 
                       sideWidth + height + x, 
                       border + height + y);
        g.fillRect(sideWidth + height + x, 
                   border + height + y,
                   screenWidth - sideWidth - height, 
                   screenHeight - border - height);
        g.fillRect(sideWidth + x, 
                   border + height + y,
                   height,
                   screenHeight - border - height);
        g.setColor(0xffffff);
        g.drawLine(x,
                   border + y,
                   sideWidth + x, 
                   border + y);
        g.drawLine(sideWidth + x, 
                   border + y,
                   sideWidth + height + x, 
                   border + height + y);
        g.drawLine(sideWidth + height + x, 
                   border + height + y,
                   screenWidth + x, 
                   border + height + y);
    }    

    /**
     * Draws the current state and advances the transition. When idle it draws each piece at the
     * state's own positions and handles states that act on their first idle frame. Otherwise each
     * piece goes to old + ((new - old) * inv >> 4): an x moving from 13 in state 1 to 33 in state
     * 3 is drawn at 13, 18, 23 and 28, then 33 once idle.
     */
    final void render(Graphics g) {        
        g.setClip(0, 0, screenWidth, screenHeight);
        int state = AppHost.menuState * 17;
       
        // These states draw the host's buffered image as a 298-row strip at y 10, then its
        // background and foreground layers, under the menu.
        if (AppHost.menuState == 11 || AppHost.menuState == 2 || 
                AppHost.menuState == 14 || AppHost.menuState == 15) {
            g.drawRGB(AppHost.rgbBuffer, 0, screenWidth, 0, 10, screenWidth, 298, false);
            game.drawBackground(AppHost.backgroundLayer, AppHost.backgroundFrame);
            game.drawForeground(AppHost.foregroundLayer);            
        }      
        
        if (ListMenu.transition == 0) {
            // Clearing scrollDir returns both tabs to their plain colour.
            ListMenu.scrollDir = 0;
            this.drawItemList(g,
                positions[state], 
                positions[state + 1], 
                positions[state + 2],
                positions[state + 3],
                positions[state + 4], 
                positions[state + 5], 
                positions[state + 6],
                positions[state + 7]);
            ListMenu.drawTopFrame(g,
                positions[state + 10], 
                positions[state + 11]);
            ListMenu.drawFrame(g, 
                positions[state + 12], 
                positions[state + 13]);
            drawLeftArrow(g, 
                0, 
                positions[state + 14]);
            drawRightArrow(g, 
                screenWidth - layout[7], 
                positions[state + 15]);
            
            // State 9 shows for one idle frame and is then handed to state 10 with transition 100
            // and prevScreen 9. The state 10 branch below draws by game.loadProgress and never
            // counts transition down.
            if (AppHost.menuState == 9) {
                ListMenu.prevScreen = 9;
                AppHost.menuState = 10;
                ListMenu.transition = 100;
                return;
            }
            // Reaching idle in state 11 clears the host's menuActive and menuShown flags, and no
            // title is drawn.
            if (AppHost.menuState == 11) {
                AppHost.menuActive = false;
                AppHost.menuShown = false;
                return;
            }            
            // Titles with the listed ids are centred; others start a 32nd of the width from the
            // left. (layout[1] - rowHeight) >> 1 centres the text vertically in the bar's 32-pixel
            // shallow part.
            if (AppHost.menuState != 2) {
                if (menuId == 6 || menuId == 15 || menuId == 21 || menuId == 42 || menuId == 46 || menuId == 47) {
                     font.drawString(g, game.strings[menuId], 
                         screenWidth - font.stringWidth(game.strings[menuId]) >> 1, 
                         layout[1] - rowHeight >> 1,
                         0x14);
                     return;
                }
                font.drawString(g, game.strings[menuId], 
                        screenWidth >> 5, 
                        layout[1] - rowHeight >> 1, 
                        0x14);
            }
            return;
        }
        // inv is 0 on the first frame because transition starts at TRANS_DURATION, so that frame
        // still shows the old layout.
        int inv = TRANS_DURATION - ListMenu.transition;        
        int memState = ListMenu.prevScreen * 17;
        state = AppHost.menuState * 17;
        // Draws an empty list, which drawItemList turns into the progress bar. The two bars move
        // loadProgress percent of the way from prevScreen's shifts to state 10's.
        if (AppHost.menuState == 10) {
            this.drawItemList(g, 0,  0, 0,  0,  0,  0, 0, 0);
            ListMenu.drawTopFrame(g,
                positions[memState + 10] + 
                    (positions[state + 10] - positions[memState + 10]) * 
                        game.loadProgress / 100, 
                positions[memState + 11] + 
                    (positions[state + 11] - positions[memState + 11]) * 
                        game.loadProgress / 100);
            ListMenu.drawFrame(g, 
                positions[memState + 12] + 
                    (positions[state + 12] - positions[memState + 12]) * 
                        game.loadProgress / 100, 
                positions[memState + 13] + 
                    (positions[state + 13] - positions[memState + 13]) * 
                        game.loadProgress / 100);
            // The title y comes from state 10's own top bar y, two font heights above the bottom
            // of its shallow part.
            font.drawString(g, game.strings[menuId], 
                     screenWidth - font.stringWidth(game.strings[menuId]) >> 1, 
                     positions[state + 11] + layout[1] - (rowHeight << 1),
                     0x14);
            return;
        }
        this.drawItemList(g,
            positions[memState] + 
                ((positions[state] - positions[memState]) * inv >> 4),
            positions[memState + 1] + 
                ((positions[state + 1] - positions[memState + 1]) * inv >> 4),
            positions[memState + 2] + 
                ((positions[state + 2] - positions[memState + 2]) * inv >> 4),
            positions[memState + 3] + 
                ((positions[state + 3] - positions[memState + 3]) * inv >> 4),
            positions[memState + 4] + 
                ((positions[state + 4] - positions[memState + 4]) * inv >> 4),
            positions[memState + 5] + 
                ((positions[state + 5] - positions[memState + 5]) * inv >> 4),
            positions[memState + 6] + 
                ((positions[state + 6] - positions[memState + 6]) * inv >> 4),
            positions[memState + 7] + 
                ((positions[state + 7] - positions[memState + 7]) * inv >> 4));
        ListMenu.drawTopFrame(g,
            positions[memState + 10] + 
                ((positions[state + 10] - positions[memState + 10]) * inv >> 4), 
            positions[memState + 11] + 
                ((positions[state + 11] - positions[memState + 11]) * inv >> 4));
        ListMenu.drawFrame(g, 
            positions[memState + 12] + 
                ((positions[state + 12] - positions[memState + 12]) * inv >> 4), 
            positions[memState + 13] + 
                ((positions[state + 13] - positions[memState + 13]) * inv >> 4));              
        drawLeftArrow(g, 
            0, 
            positions[memState + 14] + 
                ((positions[state + 14] - positions[memState + 14]) * inv >> 4));
        drawRightArrow(g, 
            screenWidth - layout[7], 
            positions[memState + 15] + 
                ((positions[state + 15] - positions[memState + 15]) * inv >> 4));
        // TRANS_DURATION is a multiple of TRANS_SPEED, so the counter lands exactly on 0, which
        // the idle branch tests for.
        ListMenu.transition -= TRANS_SPEED;            
    }
    
    /**
     * Draws a mark layout[11] strokes thick inside a side tab, each stroke shifted one pixel
     * right. 'V' is a down stroke plus a rising diagonal, each layout[10] long, at x + layout[12];
     * 'X' is two crossing diagonals.
     */
    private static void drawMarker(Graphics g, char arrow, int x, int y) {
        // rowY is the tab's y plus 7 at 320 high.
        int rowY = y + (layout[15] - layout[6]);
        if (arrow == 'V') {          
            x += layout[12];                        
            for (int i = 0; i < layout[11]; i++) {                 
                g.drawLine(x + i,
                           rowY,
                           x + i,
                           rowY + layout[10]);
                g.drawLine(x + i,
                           rowY + layout[10],
                           x + i + layout[10],
                           rowY);
            }
        }
        if (arrow == 'X') {
            // render always calls drawRightArrow with screenWidth - layout[7], so this leaves x =
            // layout[14], which is 207 at 240 wide.
            x += layout[14] - (screenWidth - layout[7]);                                 
            for (int i = 0; i < layout[11]; i++) {                 
                g.drawLine(x + i,
                           rowY,
                           x + i + layout[10],
                           rowY + layout[10]);
                g.drawLine(x + i + layout[10],
                           rowY,
                           x + i,
                           rowY + layout[10]);
            }
        }
    }    
    
    /**
     * Draws the panel, outline, scroll bar, scroll arrows, cursor and rows, or a progress bar for
     * an empty list. Content, cursor and touch handling are skipped while a transition runs. Touch
     * taps are handled here during drawing, so a tap can change selectedIndex or the state
     * mid-frame.
     */
    private void drawItemList(Graphics g, int x, int y, int width, int height, 
            int cornerBottomRight, int cornerTopRight, int cornerTopLeft, int cornerBottomLeft) {        
        if (ListMenu.itemCount == 0) {
            // no items: draw the loading bar
            if (AppHost.menuState != 11 && AppHost.menuState != 9) {                
                // The band starts at layout[1] + h/4 + h/16 and stops the same distance from the
                // bottom: y 132 and 56 pixels tall. States 11 and 9 skip this fill and draw only
                // the bar.
                g.setColor(BACKGROUND_COLOR);
                g.fillRect(0, 
                    layout[1] + (screenHeight >> 2) + (screenHeight >> 4), 
                    screenWidth, 
                    screenHeight - (layout[1] + (screenHeight >> 2) + (screenHeight >> 4)) * 2);
            }            
            g.setColor(HIGHLIGHT_COLOR);
            // At 50 percent the bar is 240 * 50 / 100 = 120 pixels wide.
            int barWidth = 0;
            if (game.loadProgress != 0) {                
                barWidth = screenWidth * game.loadProgress / 100;
            }
            g.fillRect(0, 
                    layout[1] + (screenHeight >> 2) + (screenHeight >> 4), 
                    barWidth, 
                    screenHeight - (layout[1] + (screenHeight >> 2) + (screenHeight >> 4)) * 2);
            return;
        }
        // With full graphics the host's RGB buffer is cleared, the first model rendered into it
        // and turned 16 per frame, wrapping below 360.
        if (!AppHost.simpleGraphics) {
            AppHost.clearBuffer(BACKGROUND_COLOR);
            AppHost.renderModel(AppHost.models[0]);	
            AppHost.models[0].angle += 16;				
            if (AppHost.models[0].angle >= 360) {					
                AppHost.models[0].angle -= 360;				
            }                    
        }
        AppHost.drawPanel(x, y, width, height, PANEL_COLOR, cornerBottomRight, 
                cornerTopRight, cornerTopLeft, cornerBottomLeft);
        g.setColor(OUTLINE_COLOR);                
        // With full graphics the host's RGB buffer is copied over the whole screen; in simple mode
        // nothing is copied and the outline and rows are drawn 10 pixels lower.
        if (!AppHost.simpleGraphics) {
            g.drawRGB(AppHost.rgbBuffer, 0, 
                    screenWidth, 
                    0, 0, 
                    screenWidth,
                    screenHeight, 
                    false);                
        } else {
            y += 10; 
        }    
        // Four slanted lines close the corner cuts, then four straight edges join them; a cut of 0
        // makes its slanted line a single point.
        g.drawLine(x + width - cornerBottomRight,
                   y + height,
                   x + width,
                   y + height - cornerBottomRight);
        g.drawLine(x + width - cornerTopRight,
                   y,
                   x + width,
                   y + cornerTopRight);
        g.drawLine(x + cornerTopLeft,
                   y,
                   x,
                   y + cornerTopLeft);
        g.drawLine(x,
                   y + height - cornerBottomLeft,
                   x + cornerBottomLeft,
                   y + height);
        g.drawLine(x + cornerTopLeft,
                   y,
                   x + width - cornerTopRight,
                   y);
        g.drawLine(x + width,
                   y + cornerTopRight,          
                   x + width,
                   y + height - cornerBottomRight);
        g.drawLine(x + width - cornerBottomRight,
                   y + height,
                   x + cornerBottomLeft,
                   y + height);
        g.drawLine(x,
                   y + height - cornerBottomLeft,
                   x,
                   y + cornerTopLeft);
        // Panels in motion show only their shape.
        if (ListMenu.transition > 0) {
            return;
        }
        String[] items = ListMenu.labels;
        int state = AppHost.menuState * 17;
        short textX = positions[state + 8];
        int rowStep = layout[23];
        // Text screens space lines one pixel apart instead of using the item row step.
        if (ListMenu.textOnly) {
            rowStep = rowHeight + 1;
        }
        // Centres the visible rows in the panel and each font line in its row. With height 97, a
        // 20-pixel step, 2 rows and a 14-pixel font, (97 - 40) >> 1 = 28 plus (20 - 14) >> 1 = 3
        // gives y + 31.
        int listTop = y + (height - rowStep * ListMenu.visibleRows >> 1) + (rowStep - rowHeight >> 1);
        short cursorWidth = positions[state + 16];
        // rowTop is the top of the first row band, half a step above the line's middle: y + 31 + 7
        // - 10 = y + 28 in that example. listBottom lies visibleRows steps lower.
        int rowTop = listTop + (rowHeight >> 1) - (rowStep >> 1);
        int listBottom = rowTop + rowStep * ListMenu.visibleRows;
        // Centres the thumb in the part of the panel right of the cursor column: for state 0, x +
        // 95 + ((121 - 95) >> 1) - 5 = x + 103.
        int barX = x + cursorWidth + (positions[state + 2] - cursorWidth >> 1) - (layout[25] >> 1);           
        // Shown only when some items lie outside the window.
        if (ListMenu.itemCount - ListMenu.visibleRows > 0) {
            // The thumb travels the rows' height less its own height and a 64th of the screen,
            // starting a 128th down. With 10 items, 5 rows of 20 and scrollTop 5, track = 100 - 22
            // - 5 = 73 and the thumb top is at 75, ending at 97 inside the 100-pixel column.
            int track = rowStep * ListMenu.visibleRows - layout[26] - (screenHeight >> 6);
            int d = ListMenu.scrollTop * track / (ListMenu.itemCount - ListMenu.visibleRows) + 
                  (screenHeight >> 7);  
            g.setColor(BACKGROUND_COLOR);                            
            g.fillRect(barX, rowTop + d, layout[25], layout[26]);
            g.setColor(OUTLINE_COLOR);
            g.drawRect(barX, rowTop + d, layout[25], layout[26]);     
        }
        
        g.setColor(0xffffff);       
        int xOff = x + cursorWidth + (positions[state + 2] - cursorWidth >> 1); 
        // Arrows sit just above rowTop and just below listBottom; the offsets set by scrollUp and
        // scrollDown push the matching arrow one pixel outward.
        drawScrollArrow(g,
                xOff,
                rowTop - layout[11] - AppHost.upArrowOffset,
                layout[11], 
                true);
        drawScrollArrow(g,
                xOff,
                listBottom + 1 + AppHost.downArrowOffset,
                layout[11], 
                false);
                        
        if (!ListMenu.textOnly) {
            g.setColor(HIGHLIGHT_COLOR);
            // Cursor bar from the panel's left edge to half a step short of cursorWidth, one row
            // step tall at the selected row's band.
            g.fillRect(x + 1,
                    listTop + (ListMenu.selectedIndex - ListMenu.scrollTop) * rowStep + 
                    (rowHeight >> 1) - (rowStep >> 1), 
                    cursorWidth - (rowStep >> 1) - 1, 
                    rowStep);

            // Touch input runs after the bar is drawn and before its tip, so a tap that moves the
            // selection draws the tip at the new row in this same frame.
            if (AppHost.touchScreen) {
                boolean touchDone = false;                
                if (AppHost.pointerPressed) {                                     
                    // A tap on a visible row selects it and sends keypad 5, which acts as the
                    // select key.
                    for (int a = ListMenu.scrollTop; a < 
                            (ListMenu.visibleRows + ListMenu.scrollTop); a++) {        
                        // The hit box is the cursor bar's rectangle for row a, so taps right of
                        // the cursor column do not select.
                        if (AppHost.pointerIn(
                                  x + 1,
                                  listTop + (a - ListMenu.scrollTop) * rowStep + 
                                    (rowHeight >> 1) - (rowStep >> 1), 
                                  cursorWidth - (rowStep >> 1) - 1, 
                                  rowStep)) {
                            ListMenu.selectedIndex = a;	 
                            AppHost.handleKey(AppHost.KEY_NUM5);   
                            touchDone = true;
                            break;	
                        }
                    }             
                    // a tap outside the rows scrolls up or down
                    if (!touchDone) {
                        // Keypad 2 and 8: the top half of the screen scrolls up and the bottom half
                        // scrolls down.
                        if (AppHost.pointerY < screenHeight >> 1) {
                            AppHost.handleKey(AppHost.KEY_NUM2);
                        } else {
                            AppHost.handleKey(AppHost.KEY_NUM8);
                        }
                    }
                }
            }
                                                       
            // The triangle and block form the cursor's tip: its top right corner is cut at 45
            // degrees over half a row step and the lower half reaches the full cursorWidth.
            g.fillTriangle(x + cursorWidth - (rowStep >> 1), 
                listTop + (ListMenu.selectedIndex - ListMenu.scrollTop) * rowStep + 
                (rowHeight >> 1) - (rowStep >> 1),
                x + cursorWidth - (rowStep >> 1),
                listTop + (ListMenu.selectedIndex - ListMenu.scrollTop) * rowStep + 
                (rowHeight >> 1),
                x + cursorWidth,
                listTop + (ListMenu.selectedIndex - ListMenu.scrollTop) * rowStep + 
                (rowHeight >> 1)
            );
            
            g.fillRect(x + cursorWidth - (rowStep >> 1),
                listTop + (ListMenu.selectedIndex - ListMenu.scrollTop) * rowStep + 
                (rowHeight >> 1), 
                (rowStep >> 1) + 1, 
                rowStep - (rowStep >> 1)
            );
        }
        if (!ListMenu.textOnly) {
            for (int a = ListMenu.scrollTop; a < 
                    (ListMenu.visibleRows + ListMenu.scrollTop); a++) {
                if (ListMenu.itemFlags[a] == 0) {                        
                    font.drawString(g, items[a],
                        textX, 
                        listTop + (a - ListMenu.scrollTop) * rowStep, 
                        0x14);
                } else {
                    String text = items[a];
                    switch (ListMenu.itemFlags[a]) {
                       case 1:
                           // Volume shows game.strings[12] at 0 and a percentage otherwise, for
                           // example 70%.
                           text += " " + (MusicPlayer.volumeLevel == 0 ?
                                       game.strings[12] :
                                       MusicPlayer.volumeLevel + "%");
                           break;
                       case 2:
                           // Vibration shows string 11 or 12, speed shows its number from 0 to 2
                           // and inverted controls show string 45 or 44.
                           text += " " + (AppHost.vibrationOn ? 
                                       game.strings[11] :
                                       game.strings[12]);
                           break;
                       case 3:
                           text += " " + (AppHost.speedSetting);
                           break;
                       case 4:
                           text += " " + (AppHost.invertControls ? 
                                       game.strings[45] :
                                       game.strings[44]);
                           break;
                       // Action and level flags leave the label as it is.
                       default:
                           break;
                    }     
                    font.drawString(g, text, textX, 
                        listTop + (a - ListMenu.scrollTop) * rowStep, 
                        0x14);
                }
            }
        } else {
            for (int a = ListMenu.scrollTop; a < 
                        (ListMenu.visibleRows + ListMenu.scrollTop); a++) {  
                // a leading '|' marks a centred line
                if (items[a].length() != 0 && items[a].charAt(0) == '|') {
                    font.drawString(g, 
                        items[a].substring(1, items[a].length()), 
                        screenWidth - font.stringWidth(items[a]) >> 1, 
                        listTop + (a - ListMenu.scrollTop) * rowStep, 
                        0x14);   
                } else {                                                        
                    font.drawString(g, items[a],
                        textX, 
                        listTop + (a - ListMenu.scrollTop) * rowStep, 
                        0x14);  
                }
            }
        }
        // The nudge lasts one frame unless another scroll step sets it again before the next draw.
        AppHost.upArrowOffset = AppHost.downArrowOffset = 0;
    }         
    
    /**
     * Draws a filled triangle width rows tall, one horizontal line per row centred on x. Pointing
     * up, the rows grow downward from 1 to 2 * width - 1 pixels; pointing down they shrink, so
     * width 4 gives 1, 3, 5, 7 or 7, 5, 3, 1.
     */
    private static void drawScrollArrow(Graphics g, int x, int y, int width, boolean up) {
        int added = 1;
        if (up) {
            for (int i = 0; i < width; i++) {
                g.drawLine(x - (added >> 1),
                           y,
                           x + (added >> 1),
                           y);
                y++;
                added += 2;
            }    
        } else {
            added = 1 + ((width << 1) - 2);
            for (int i = 0; i < width; i++) {
                g.drawLine(x - (added >> 1),
                           y,
                           x + (added >> 1),
                           y);
                y++;
                added -= 2;
            }            
        }        
    }
    
    /**
     * The first item returns to state 2; the second, target 50, only clears game.promptActive and
     * keeps the state.
     */
    private static void loadGameExitMenu() {
        menuId = 46;
        appendItem(0, 19, 0);
        appendItem(1, 50, 0);
    }   
    
    /**
     * Both items lead to state 1; the second's flag -3 also clears game.promptActive before the
     * move.
     */
    private static void loadExitMenu() {
        menuId = 46;
        appendItem(0, 16, 0);
        appendItem(1, 16, -3);
    }
    
    /**
     * Setting items (flags 1 to 4) change their value and return without a transition. Other items
     * save the cursor, set prevScreen, start a transition and map itemTypes to the next
     * AppHost.menuState or to a host call. Text screens only go back, and in state 5 they first
     * check the host's cheat input.
     */
    final void handleSelect() {
        // Set even when the press is ignored below, which switches a running transition's tab
        // highlight to the forward side.
        ListMenu.scrollDir = 1;
        if (ListMenu.transition != 0) {
            return;
        }
        if (textOnly) {
            // Only the first three characters of cheatInput are compared; "#25", "#75" and "#85"
            // each set a different host flag.
            if (game.cheatInputEnabled && AppHost.menuState == 5 &&
                    game.cheatInput != null && game.cheatInput.length() >= 3) {
                if (game.cheatInput.charAt(0) == '#' &&
                        game.cheatInput.charAt(1) == '2' &&
                        game.cheatInput.charAt(2) == '5') {
                    AppHost.allLevelsUnlocked = true;
                }
                if (game.cheatInput.charAt(0) == '#' &&
                        game.cheatInput.charAt(1) == '7' &&
                        game.cheatInput.charAt(2) == '5') {
                    AppHost.bonusCheat = true;
                }
                if (game.cheatInput.charAt(0) == '#' &&
                        game.cheatInput.charAt(1) == '8' &&
                        game.cheatInput.charAt(2) == '5') {
                    AppHost.extraCheat = true;
                }
            }     
            goBack();
            return;
        }        
        // The -100 item in loadGameMenu has type 10, so the flag switch is skipped and case 10
        // moves to state 9, whose handleAction calls restartLevel.
        if (ListMenu.itemFlags[ListMenu.selectedIndex] == -100) {
            game.restartRequested = true;
        }
        // Type 10 items are left out because their flags hold the level and start codes case 10
        // handles.
        if (ListMenu.itemFlags[ListMenu.selectedIndex] != 0 && 
                ListMenu.itemTypes[ListMenu.selectedIndex] != 10) {
            // Flags -3, -2 and -1 perform their action and fall through to the navigation below;
            // flags 1 to 4 return at once.
            switch (ListMenu.itemFlags[ListMenu.selectedIndex]) {
               case -3:                   
                   game.promptActive = false;
                   break;
               case -2:
                   AppHost.soundOn = true;
                   AppHost.startMusic();
                   break;
               case -1:
                   AppHost.soundOn = false;
                   MusicPlayer.volumeLevel = 0;
                   break;
               // The setting item's select raises the volume in steps of 10 and wraps from 100 to
               // 0, the same as raiseVolume.
               case 1:
                   raiseVolume();
                   return;
               case 2:
                   AppHost.vibrationOn = !AppHost.vibrationOn;
                   if (AppHost.vibrationOn) {
                       // Turning vibration on triggers one vibrate call.
                       AppHost.vibrate();
                   }
                   return;  
               case 3:
                   // Speed cycles 0, 1, 2, 0.
                   AppHost.speedSetting++;
                   if (AppHost.speedSetting > 2) {
                       AppHost.speedSetting = 0;
                   }
                   return;
               case 4:
                   AppHost.invertControls = !AppHost.invertControls;
                   return;
               default:
                   break;
            }
        }
        // Saved for the buildMenu that follows goBack.
        savedIndex = ListMenu.selectedIndex;
        savedTop = ListMenu.scrollTop;
        byte type = ListMenu.itemTypes[ListMenu.selectedIndex];
        ListMenu.prevScreen = AppHost.menuState;
        ListMenu.transition = TRANS_DURATION;
        switch (type) {
            case 0:
                AppHost.menuState = 1;
                return;
            // Type 1 keeps the current state but still starts a transition from that state to
            // itself.
            case 1:
                return;
            case 2:
                AppHost.menuState = 3;
                return;
            case 3:
                AppHost.menuState = 1;
                game.setPaused(false);
                return;
            case 4:
                AppHost.menuState = 4;
                return;
            case 5:
                AppHost.menuState = 5;
                game.cheatInput = "";
                return;
            case 6:
                AppHost.menuState = 6;
                return;
            case 7:
                AppHost.menuState = 7;
                return;
            case 8:
                AppHost.menuState = 1;
                return;
            case 9:
                AppHost.menuState = 8;
                return;
            // Every type 10 item moves to state 9, and its flag picks how the level is set. 98 and
            // 99 start at level 1 in game mode 0 or 1, store level 1 in buffer[10] and raise
            // buffer[8] to at least 1; 100 stores the current level.
            case 10:
                AppHost.menuState = 9;
                if (ListMenu.itemFlags[ListMenu.selectedIndex] == 98) {
                    AppHost.currentLevel = 1;
                    ResourceLoader.buffer[10] = 1;
                    if (ResourceLoader.buffer[8] == 0) {
                        ResourceLoader.buffer[8] = 1;
                    }
                    AppHost.gameMode = 0;
                }
                if (ListMenu.itemFlags[ListMenu.selectedIndex] == 99) {
                    AppHost.currentLevel = 1;
                    ResourceLoader.buffer[10] = 1;
                    if (ResourceLoader.buffer[8] == 0) {
                        ResourceLoader.buffer[8] = 1;
                    }
                    AppHost.gameMode = 1;
                }
                if (ListMenu.itemFlags[ListMenu.selectedIndex] == 100) {
                    ResourceLoader.buffer[10] = AppHost.currentLevel;
                }
                // flags above 100 pick a level from the level list
                if (ListMenu.itemFlags[ListMenu.selectedIndex] > 100) {                    
                    // Picking a level clears buffer[2], buffer[3] and the level score and saves
                    // before the level is set: flag 103 selects level 3.
                    ResourceLoader.buffer[2] = 0;
                    ResourceLoader.buffer[3] = 0;
                    game.levelScore = 0;
                    ResourceLoader.needsSave = true;
                    ResourceLoader.save();
                    AppHost.currentLevel = (byte) (ListMenu.itemFlags[ListMenu.selectedIndex] - 100);
                    ResourceLoader.buffer[10] = AppHost.currentLevel;
                    return;
                }
                // Flags 81..94 come from loadMainMenu's buffer[10] + 80, which carries the stored
                // level back: 83 gives level 3.
                if (ListMenu.itemFlags[ListMenu.selectedIndex] > 80 &&
                        ListMenu.itemFlags[ListMenu.selectedIndex] < 95) {
                    AppHost.currentLevel = (byte) (ListMenu.itemFlags[ListMenu.selectedIndex] - 80);                    
                    ResourceLoader.buffer[10] = AppHost.currentLevel;
                }
                return;
            case 11:
                AppHost.menuState = 11;
                return;
            case 12:
                AppHost.menuState = 12;
                return;
            case 13:
                AppHost.menuState = 3;
                return;
            case 14:
                // Clears every saved byte, saves, resets the game and shows state 16, with
                // AppHost.dataReset set.
                AppHost.menuState = 16;
                AppHost.dataReset = true;
                for (int i = 0; i < ResourceLoader.buffer.length; i++) {
                    ResourceLoader.buffer[i] = 0;
                }
                ResourceLoader.needsSave = true;
                ResourceLoader.save();
                game.reset(false);
                return;
            case 15:
                AppHost.menuState = 13;
                return;    
            case 16:
                AppHost.menuState = 1;
                return;    
            case 17:
                AppHost.menuState = 14;
                return;    
            case 18:
                AppHost.menuState = 15;
                return;    
            case 19:
                AppHost.menuState = 2;
                return;    
            case 20:
                // Types 20 and 21 hand over to the host without changing menuState, although the
                // transition has already started.
                game.resumeGame();
                return;
            case 21:
                game.loadSavedGame();
                return;    
            case 50:
                // Starts a transition with no state change, only clearing game.promptActive.
                game.promptActive = false;
                break;
            default:
                break;
        }
    }
    
    /**
     * Two type 10 items whose flags 98 and 99 start a new game at level 1 in mode 0 or 1.
     */
    private static void loadDifficultyMenu() {
        menuId = 21;
        appendItem(19, 10, 98);
        appendItem(20, 10, 99);
    }
    
    /**
     * Text-only screen from the decoded resource "h", titled by string 8.
     */
    private static void loadHelpMenu() {
        menuId = 8;
        labels = loadLabels("h");
        itemCount = labels.length;
        textOnly = true;
    }
    
    /**
     * The first item returns to state 2; the second goes to state 9 with flag 100, which keeps the
     * current level.
     */
    private static void loadReloadMenu() {
        menuId = 46;
        appendItem(0, 19, 0);
        appendItem(1, 10, 100);
    }
    
    /**
     * Moves to the parent state with a transition and marks the step as backward, so the next
     * buildMenu restores the cursor handleSelect saved. Ignored while a transition runs. States
     * with no case here, such as 9, 10, 11 and 16, still start a transition but keep their state.
     */
    static void goBack() {
        scrollDir = -1;
        if (transition != 0) {
            return;
        }
        ListMenu.prevScreen = AppHost.menuState;
        transition = TRANS_DURATION;
        switch (AppHost.menuState) {
            case 0:
                // Backing out of the sound choice turns sound off.
                AppHost.menuState = 1;
                AppHost.soundOn = false;                
                return;
            case 1:
                // Back from the main menu leads to state 13, which buildMenu fills with
                // loadExitMenu.
                AppHost.menuState = 13;
                return;
            case 2:
                // Back from state 2 leads to state 11, whose first idle frame in render clears the
                // host's menu flags.
                AppHost.menuState = 11;
                return;
            case 3:
                // Same result as the settings menu's last item: state 1 and unpaused.
                AppHost.menuState = 1;
                game.setPaused(false);
                return;
            case 4:
                AppHost.menuState = 1;
                return;
            case 5:
                AppHost.menuState = 1;
                return;
            case 6:
                AppHost.menuState = 1;
                return;
            case 7:
                AppHost.menuState = 1;
                return;
            case 8:
                AppHost.menuState = 1;
                return;
            case 12:
                AppHost.menuState = 3;
                return;
            case 13:
                AppHost.menuState = 1;
                return;
            case 14:
                AppHost.menuState = 2;
                return;
            case 15:
                AppHost.menuState = 2;
                break;
            default:
                break;
        }
    }    
    
    /**
     * Run by buildMenu for states 9, 10 and 11, which have no items. A pending restart request
     * calls restartLevel in any of them. Otherwise only state 10 starts the game, passing true
     * unless AppHost.simpleGraphics is set.
     */
    private static void handleAction() {
        ListMenu.menuId = 13;
        if (!game.restartRequested) {
            if (AppHost.menuState == 10) {
                if (!AppHost.simpleGraphics) {                    
                    game.startGame(true);
                    return;
                }
                game.startGame(false);
            }
            return;
        }
        game.restartLevel();
    }
    
    /**
     * Sets no menuId, since state 2 draws no title. The items lead to state 11, a restart (flag
     * -100 into state 9), the volume setting, and states 14 and 15.
     */
    private static void loadGameMenu() {
        appendItem(3, 11, 0);
        appendItem(23, 10, -100);
        appendItem(16, 0, 1);
        appendItem(24, 17, 0);   
        appendItem(10, 18, 0);
    }
    
    /**
     * Builds the main list from host and saved state. Continue appears only while a game is in
     * progress and the saved game entry only when a name exists. Resuming the stored level
     * buffer[10] appears only without a running game, and level select once buffer[8] is nonzero
     * or all levels are unlocked.
     */
    private static void loadMainMenu() {
        menuId = 14;
        appendItem(2, 9, 0);
        if (AppHost.gameInProgress) {
            appendItem(4, 20, 0);
        }
        if (game.savedGameName != null) {
            appendItem(5, 21, 0);
        }
        if (!AppHost.gameInProgress && ResourceLoader.buffer[10] > 0) {
            appendItem(3, 10, ResourceLoader.buffer[10] + 80);
        }
        if (ResourceLoader.buffer[8] > 0 || AppHost.allLevelsUnlocked) {
            appendItem(6, 7, 0);
        }
        appendItem(7, 2, 0);
        appendItem(8, 4, 0);
        appendItem(9, 5, 0);
        appendItem(10, 15, 0);
    }
    
    /**
     * Moves the cursor down a row, scrolling when it passes the bottom row and wrapping to the
     * first item after the last. On text screens it moves the window instead and stops at the last
     * full page.
     */
    final static void scrollDown() {
        // key repeat: first step, then wait until the delay counts down to 10
        if (AppHost.keyRepeatDelay > 0) {
            // A held key steps once, then three calls only count the delay 13, 12, 11 down to 10,
            // and from then on every call steps.
            if (AppHost.keyRepeatDelay == 10) {
                AppHost.keyRepeatDelay = 10;				
            } else {
                AppHost.keyRepeatDelay--;
                return;
            }
        } else {			
            AppHost.keyRepeatDelay = 13;
        }
        // Nudges the down arrow for one frame.
        AppHost.downArrowOffset = 1;		
        if (!textOnly) {
            if (ListMenu.itemFlags.length == 0) {
                return;
            }            
            ListMenu.selectedIndex++;
        } else {            
            ListMenu.scrollTop++;
            // With 20 lines and 13 visible the window stops at scrollTop 7.
            if (ListMenu.scrollTop + ListMenu.visibleRows >= ListMenu.itemCount) {
                ListMenu.scrollTop = ListMenu.itemCount - ListMenu.visibleRows; 
            }
            return;
        }
        // With 5 visible rows, moving from row 4 to row 5 at scrollTop 0 scrolls the window to 1.
        if (ListMenu.selectedIndex >= ListMenu.visibleRows + ListMenu.scrollTop) {		
            ListMenu.scrollTop++;				
        }
        // The window wraps with the cursor, so the first page shows again.
        if (ListMenu.selectedIndex >= ListMenu.itemCount) {
            ListMenu.selectedIndex = 0;		
            ListMenu.scrollTop = 0;						
        }
    }
    
    /**
     * Acts only when the selected item is the volume setting, flag 1. Steps down by 10, and
     * reaching 0 turns sound off and stops music; a press at 0 wraps to 100 and starts music.
     */
    static void lowerVolume() {
        // Text screens have null itemFlags, so this guards the index below.
        if (ListMenu.itemFlags == null || ListMenu.itemFlags.length == 0) {
            return;
        }
       
        if (ListMenu.itemFlags[ListMenu.selectedIndex] == 1) {
            if (MusicPlayer.volumeLevel != 0) {
                MusicPlayer.volumeLevel -= 10;
                if (MusicPlayer.volumeLevel == 0) {
                    AppHost.soundOn = false;
                    AppHost.stopMusic();
                }
                MusicPlayer.applyVolume();
            } else {
                AppHost.soundOn = true;
                AppHost.startMusic();
                MusicPlayer.volumeLevel = 100;
                MusicPlayer.applyVolume();
            }
        }
    }
    
    /**
     * Steps up by 10, starting music on the step from 0 to 10, and wraps from 100 to 0 with music
     * stopped; like lowerVolume it acts only on flag 1.
     */
    static void raiseVolume() {
        if (ListMenu.itemFlags == null || ListMenu.itemFlags.length == 0) {
            return;
        }        
        if (ListMenu.itemFlags[ListMenu.selectedIndex] == 1) {
            if (MusicPlayer.volumeLevel != 100) {
                MusicPlayer.volumeLevel += 10;
                if (MusicPlayer.volumeLevel == 10) {
                    AppHost.soundOn = true;
                    AppHost.startMusic();
                }                
                MusicPlayer.applyVolume();
            } else {
                AppHost.soundOn = false;
                MusicPlayer.volumeLevel = 0;
                MusicPlayer.applyVolume();
                AppHost.stopMusic();                
            }
        }
    }
    
    /**
     * Mirror of scrollDown with the same key repeat timing: the cursor wraps from the first item
     * to the last with the final page shown, and text screens stop at scrollTop 0.
     */
    final static void scrollUp() {
        if (AppHost.keyRepeatDelay > 0) {
            if (AppHost.keyRepeatDelay == 10) {
                AppHost.keyRepeatDelay = 10;				
            } else {
                AppHost.keyRepeatDelay--;
                return;
            }
        } else {			
            AppHost.keyRepeatDelay = 13;
        }        		
        AppHost.upArrowOffset = 1;
        if (!textOnly) {
            if (ListMenu.itemFlags.length == 0) {
                return;
            }    
            ListMenu.selectedIndex--;
        } else {            
            ListMenu.scrollTop--;
            if (ListMenu.scrollTop < 0) {
                ListMenu.scrollTop = 0; 
            }
            return;
        }
        if (ListMenu.selectedIndex < ListMenu.scrollTop) 			
            ListMenu.scrollTop--;
        if (ListMenu.selectedIndex < 0) {		
            ListMenu.selectedIndex = ListMenu.itemCount - 1;
            // With 10 items and 5 rows the wrap gives selectedIndex 9 and scrollTop 5.
            ListMenu.scrollTop = ListMenu.itemCount - ListMenu.visibleRows;		
        }
    }
    
    /**
     * Lists one type 10 item per level, flag 101 + i for level i + 1. All ten appear when
     * unlocked, otherwise the first buffer[8]; buffer[8] = 3 offers flags 101 to 103.
     */
    private static void loadLevelMenu() {
        menuId = 6;
        if (AppHost.allLevelsUnlocked) {
            appendItem(30, 10, 101);
            appendItem(31, 10, 102);
            appendItem(32, 10, 103);
            appendItem(33, 10, 104);
            appendItem(34, 10, 105);
            appendItem(35, 10, 106);
            appendItem(36, 10, 107);
            appendItem(37, 10, 108);
            appendItem(38, 10, 109);
            appendItem(39, 10, 110);
            return;
        }
        for (int i = 0; i < ResourceLoader.buffer[8]; i++) {
            appendItem(30 + i, 10, 101 + i);  
        }
    }
    
    /**
     * Four items change in place: flags 1, 4, 2 and 3 for volume, inverted controls, vibration and
     * speed. A reset entry (state 12) appears only when buffer[8] is nonzero, and the last item,
     * type 3, returns to state 1 and unpauses.
     */
    private static void loadSettingsMenu() {
        menuId = 7;
        appendItem(16, 0, 1);
        appendItem(43, 0, 4);
        appendItem(17, 0, 2);
        appendItem(40, 0, 3);             
        if (ResourceLoader.buffer[8] != 0) {
           appendItem(41, 12, 0);    
        }             
        appendItem(22, 3, 0);
    }
    
    /**
     * A single item leading back to state 3.
     */
    private static void loadResetDoneMenu() {
        menuId = 47;
        appendItem(22, 13, 0);
    }
    
    /**
     * The first item returns to state 3; the second, type 14, wipes the saved data.
     */
    private static void loadResetMenu() {
        menuId = 42;
        appendItem(0, 13, 0);
        appendItem(1, 14, 0);
    }
    
    /**
     * Both items lead to state 1; flag -1 turns sound off at volume 0 and flag -2 turns it on and
     * starts music.
     */
    private static void loadSoundMenu() {
        menuId = 15;
        appendItem(0, 8, -1);
        appendItem(1, 8, -2);    
    }
    
    /**
     * Wraps a decoded resource string to the same width as the saved game menu:
     * 240 - (240/14*2) - 1 = 205.
     */
    private final static String[] loadLabels(String id) {
        return ResourceLoader.instance.wrapTextDefault(
              ResourceLoader.instance.decodeString(id), font, 
              screenWidth - (screenWidth / GRID_WIDTH << 1) - 1, 
              true);
    }    

    /**
     * Draws the top bar as a shallow part layout[0] wide and layout[1] tall, a 45-degree step of
     * layout[2] - layout[1] and a deeper part to the right, black with white lower edges. Mirrored
     * copies on both sides fill what a horizontal shift uncovers.
     */
    static void drawTopFrame(Graphics g, int x, int y) {
        short BW   = layout[0];
        short BH   = layout[1];
        int   S    = layout[2] - BH;        
        g.setColor(0x000000);        
        // A lowered bar uncovers the top y rows, which are filled black.
        if (y > 0) {
            g.fillRect(0, 0, screenWidth, y);
        }
        // Mirror copy one screen to the right: deep part first, then the step and the shallow part
        // at its right end.
        g.fillRect(screenWidth - BW + x + screenWidth, y, BW, BH);
        g.fillTriangle(screenWidth - BW + x + screenWidth, BH + y,
                screenWidth - (BW + S) + x + screenWidth, BH + y,
                screenWidth - (BW + S) + x + screenWidth, BH + S + y);
        g.fillRect(x + screenWidth, y, screenWidth - BW - S, BH + S);
        g.fillRect(screenWidth - S - BW + x + screenWidth, y, S, BH);
        g.setColor(0xffffff);        
        g.drawLine(screenWidth + x + screenWidth, BH + y,
                screenWidth - BW + x + screenWidth, BH + y);
        g.drawLine(screenWidth - (BW + S) + x + screenWidth, BH + S + y,
                x + screenWidth, BH + S + y);
        g.drawLine(screenWidth - BW + x + screenWidth, BH + y,
                screenWidth - (BW + S) + x + screenWidth, BH + S + y);
        g.setColor(0x000000);
        g.fillRect(x, y, BW, BH);
        g.fillTriangle(BW + x, BH + y, BW + S + x, BH + y, BW + S + x, BH + S + y);
        g.fillRect(BW + S + x, y, screenWidth - BW - S, BH + S);
        g.fillRect(BW + x, y, S, BH);
        g.setColor(0xffffff);
        g.drawLine(x, BH + y, BW + x, BH + y);
        g.drawLine(BW + S + x, BH + S + y, screenWidth + x, BH + S + y);
        g.drawLine(BW + x, BH + y, BW + S + x, BH + S + y);
        // The left copy starts at x + 132 - 240 = x - 108. With the 108 shift several states use
        // it begins exactly at 0, so the deep part shows on the left and the shallow part on the
        // right.
        int offsetX = x + (layout[0] - screenWidth);
        g.setColor(0x000000);
        g.fillTriangle(screenWidth - BW + offsetX, BH + y,
                       screenWidth - (BW + S) + offsetX, BH + y,
                       screenWidth - (BW + S) + offsetX, BH + S + y);
        g.fillRect(offsetX, y, screenWidth - BW - S, BH + S);
        g.fillRect(screenWidth - (BW + S) + offsetX, y, S, BH);
        g.setColor(0xffffff);
        g.drawLine(offsetX, BH + S + y, screenWidth - (BW + S) + offsetX, BH + S + y);
        g.drawLine(screenWidth - BW + offsetX, BH + y, 
                screenWidth - (BW + S) + offsetX, BH + S + y);
    }  
}
