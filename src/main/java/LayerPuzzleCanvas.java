/*
 * Runs a falling-block game in a 3D well of boardCols by boardRows by boardLayers cells, drawn in
 * perspective, together with its intro, menus, message pages, score tables and name entry. The
 * single state byte decides what keyPressed does with a key, what paint draws and what run
 * advances. run starts with repaint, and every paint hands the canvas back to callSerially, so
 * logic steps and frames alternate for as long as running is true. The board is a flat boolean
 * grid shared through the static getCell and setCell by the renderers, tick and clearLayer.
 * drawStaticScene caches the frame and grid in backgroundImage, renderFrame lays blocks and HUD
 * over it into offscreenImage, and paint copies that image and draws the moving piece on top;
 * resetBoard must run before any projection because it sets the cell sizes, origin and layerScale.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is its own Runnable: the constructor calls run once, and paint then passes the canvas
 * to callSerially to keep the loop going.
 */
public final class LayerPuzzleCanvas extends Canvas implements Runnable {
  /**
   * When false, drawButtons swaps its labels, so the left argument is drawn at the right edge and
   * the right argument at the left edge.
   */
  public static boolean mirrorText = false;

  /**
   * The intro counter climbs to this value and stops there to wait for the sound prompt;
   * keyPressed then sets it one higher, and run takes that value as the signal to open the menu.
   */
  public static byte introSteps = 11;
  /**
   * Intro steps 1 up to logoFrames-1 show the logo images on a fade colour; at logoFrames the
   * title images load, and at logoFrames+1 the game resources load.
   */
  public static byte logoFrames = 5;

  /**
   * Indexed by introStep-1 while introStep runs from 1 to logoFrames-1, so with logoFrames at 5
   * only the first four entries are read.
   */
  public static int[] fadeColors = {
    0xFFFFFF,
    0xFFFFFF,
    0xFFFFFF,
    0xFFFFFF,
    0xFFFFFF
  };

  // set once the canvas is initialised; paint and run do nothing before that
  public static boolean running = false;

  // timing variables
  private static long frameStartTime = 0;
  /**
   * Time of the last tick; run ticks again once more than tickIntervals[level-1] ms have passed
   * since this value.
   */
  private static long lastTickTime = 0;
  /**
   * Set by returnToMenu; when the game is resumed, the time spent in the menu is added to
   * lastTickTime so that the pause does not count toward the next tick.
   */
  private static long menuEnterTime = 0;
  /**
   * Target length of one game loop in ms; run sleeps for frameDelay minus the time since the last
   * game frame started, for example 40-12 = 28 ms.
   */
  private static short frameDelay;
  // delay between ticks for levels 1..9
  private static int[] tickIntervals = {
    4500,
    3500,
    2500,
    2000,
    1700,
    1300,
    900,
    650,
    300
  };
  /**
   * Once set, run stops calling tick and moves to the game-over screen after the next painted
   * frame; it also makes the intro open saveMenuItems and suppresses the piece-set change notice.
   */
  public static boolean gameOver = false;


  /**
   * Each value is a string id: paint shows it through GameData.getString, and keyPressed matches
   * it to pick an action. This list has no resume entry and is used after a game has ended.
   */
  public final byte[] saveMenuItems =
    {
      1, // new game (level select)
      5, // info text
      4, // about
      3, // high scores
      11  // options
    };
  /**
   * Item 2 resumes the running game when menuMode is 1 and loads the saved game otherwise.
   */
  public byte[] mainMenuItems =
    {
      2, // resume / load
      1, // new game (level select)
      5, // info text
      4, // about
      3, // high scores
      11  // options
    };
  /**
   * Pressing fire on one of these items cycles or toggles its setting, and paint adds the current
   * setting's text after the label.
   */
  public byte[] optionsMenuItems =
    {
      30, // piece set size
      19, // next piece preview
      12, // sound
      37,  // render mode
      40,  // theme
    };
  /**
   * A single entry: up and down change level here instead of moving the cursor, which always wraps
   * back to 0.
   */
  public byte[] levelMenuItems =
    {
      14 // level
    };
  public byte[] currentMenu; // items shown in the menu
  public byte[] previousMenu; // menu to return to
  /**
   * Selects the right soft-key label in paint and what the back key does in keyPressed.
   */
  public byte menuMode = 0;
  // menuMode==0 - top menu
  // menuMode==1 - menu opened from a running game
  // menuMode==2 - options menu
  // menuMode==3 - level selection

  long blinkTime = 0;
  /**
   * Milliseconds between blink toggles of the selected letter on the name-entry screen; paint
   * flips cursorVisible whenever at least this much time has passed.
   */
  long blinkInterval = 350;
  boolean cursorVisible = false;

  /**
   * paint colours the visible rows from this list starting at menuItemColors.length/2 - mult. With
   * mult 2 the five rows get indices 0 to 4, and the cursor row gets the middle entry; with mult 1
   * the three rows get indices 1 to 3.
   */
  public final static int[] menuItemColors =
    {
      0x343C4F,
      0x737A98,
      0xFFFFFF,
      0x737A98,
      0x343C4F
    };

  private static int backgroundColor = 0x0;
  private static int normalTextColor =  menuItemColors[2];
  private static int highlightTextColor = menuItemColors[2];
  private static int blinkTextColor = menuItemColors[1];
  private static int lightTextColor = 0xFFFFFF;
  private static int shadowColor = 0x000000;
  /**
   * Indexed by themeIndex (0 to 2) for the well's grid lines.
   */
  private static int[] gridColors = {0xC000, 0xFF, 0x808080};
  /**
   * Indexed by themeIndex for the tile tint, the play-area frame and the layer bar outline.
   */
  private static int[] frameColors = {0xCCFF00, 0x99FF, 0xFF6600};

  /**
   * Left x passed to the text drawers; the intro text is also drawn one pixel either side of it to
   * build a shadow.
   */
  private static int textColumn = 3;
  private static int textY = 90;
  /**
   * Maximum number of lines per message or score page; the wrapper stops after this many and
   * returns the index where it stopped.
   */
  private static byte wrapLines = 5;
  /**
   * Wrap width for text, set by the constructor to contentWidth-10.
   */
  private static short textWidth;


  /**
   * Menu mode to return to when the back key leaves the options or level menu.
   */
  public byte savedMenuMode = 0;

  /**
   * Top y of the first menu row; paint adds menuLineHeight per row, plus one extra line when only
   * three rows are shown.
   */
  private static short menuBaseY = 119;
  private short menuLineHeight = 25;
  private byte menuPadding = 5;
  private static short menuTextX = 10;

  /**
   * Set by a hard drop so that further drop presses are ignored until the next tick clears it.
   */
  static boolean dropping = false;

  /**
   * Index of the letter being edited in nameLetters; left and right wrap it around the five slots.
   */
  public static byte nameCursor = 0;
  /**
   * Each entry is an index into GameData.ALPHABET; up and down wrap it between 0 and the
   * alphabet's last index.
   */
  public static byte[] nameLetters =
    {
      1, 0, 0, 0, 0
    };

  public byte menuCursor = 0;
  /**
   * Constant codes for the state field; they are compared with state on every key press, paint and
   * run step.
   */
  public byte stateGame = 0;
  public byte stateIntro = 1;
  public byte stateMenu = 2;
  public byte statePause = 3;
  public byte stateStarting = 4;
  public byte stateScores = 5;
  public byte stateMessage = 6;
  public byte stateNameEntry = 7;
  public byte stateLoading = 8;
  public byte stateGameOver = 9;


  /**
   * Intro progress counter; run advances it by one per pass up to introSteps, and keyPressed moves
   * it past that.
   */
  public byte introStep =0;
  /**
   * paint sets this after drawing a game frame or a transition screen. run waits for it before it
   * starts, loads or ends a game, so that screen is shown at least once, and a hard drop clears it
   * so the drop tick waits until the dropped piece has been painted.
   */
  boolean frameReady =false;

  /**
   * Current screen; holds one of the state codes above.
   */
  public byte state = 0;

  /**
   * Any key pressed during statePause clears pausePending, and run then resumes the game.
   */
  private boolean pausePending, pauseFlag;

  // GAME COMMON VARIABLES
  public static int contentWidth, hudHeight;
  /**
   * Ranges from 1 to 9: advanceLevel stops at 9 and the menu clamps it, because level-1 indexes
   * the nine tickIntervals.
   */
  public static byte level = 1;
  /**
   * How many shape numbers the random picker chooses from; selectedSize and sizeIndex index this
   * array.
   */
  public static byte[] pieceSetSizes = {8, 12, 16};

  public static byte selectedSize = 0; // for scores
  public static byte sizeIndex = 0; // for selection
  /**
   * Also cycles from 0 to 2 to pick the score table shown.
   */
  public static byte selectedOption = 0; // score table shown
  /**
   * Smallest layer index that holds a filled cell, found by the block renderers, or boardLayers
   * when the board is empty. Layer 0 is the opening and higher indices lie toward the floor, so a
   * smaller value means a taller stack.
   */
  public static int heightLevel;
  /**
   * When heightLevel is at or below this value, tick and advanceLevel switch to song 1.
   */
  public static int heightThreshold = 3;
  /**
   * Chooses drawSolidBlocks (true) or drawRowBlocks (false) in renderFrame.
   */
  public static boolean solidMode = true;
  /**
   * Shows the next-shape preview in the HUD and adds 1 point to each landing.
   */
  public static boolean showPreview = true;

  /**
   * Ranges from 0 to 2; it selects frameColors and gridColors, the image files ending in
   * themeIndex+1 and the theme name string 41+themeIndex.
   */
  public static byte themeIndex = 0;

  /**
   * Indexed by cellsZ-1-z, so the floor layer (z=9) gets entry 0 and the opening layer (z=0) gets
   * entry 9; with boardLayers at 10, entries 10 and 11 are not reached.
   */
  public static final int[] pieceColors = {
    0x66FF,
    0xFFFF00,
    0xFF0000,
    0x33FF00,
    0xCC33FF,
    0xFF9900,
    0x99FFFF,
    0xFF66CC,
    0xFFCC00,
    0x3333CC,
    0xCC66,
    0xCCCCCC
  };
  public static int score ;
  /**
   * A cleared layer z earns scorePerRow*(boardLayers-z): 50 for the floor layer 9 and 500 for
   * layer 0.
   */
  public static int scorePerRow = 50;
  /**
   * Running total of cells landed over the whole game; run raises the level once it reaches
   * level*123.
   */
  public static int blocksLanded;

  // GAME VARIABLES
  public static int canvasWidth;
  /**
   * Fixed at 299 by the constructor, whatever the screen height; every layout value below is
   * derived from it.
   */
  public static int canvasHeight;


  private static Font font = Font.getFont(Font.FACE_MONOSPACE,
                                          Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  /**
   * Vertical step between wrapped text lines; drawButtons also uses it to place the soft-key
   * labels above the bottom edge.
   */
  private static int lineHeight = font.getHeight() + 2;

  /**
   * Index in message where the page shown now begins.
   */
  private static int textPos;

  /**
   * Index where the last paint of the message stopped; keyPressed turns it into the next page's
   * start.
   */
  private static int textEnd;

  String message;

  /**
   * A 4-pixel strip along the bottom of the canvas; the resource loaders receive it during the
   * intro.
   */
  private static ProgressBar progressBar = null;

  /**
   * The order matters: the layout sizes must be set before playWidth and playHeight are derived,
   * running must be true before run is called, and both images must exist before resetBoard and
   * the first render.
   */
  public LayerPuzzleCanvas() {
    super();
    setFullScreenMode(true);

    frameDelay = 40;

    hudHeight = 20;

    canvasWidth = getWidth();
    canvasHeight = 299;

    borderWidth = 1;
    playTop = 40;
    sideBarWidth = 15;
    borderTop = 1;

    contentWidth = canvasWidth;
    // With a 240-pixel-wide screen this is 240-15-1-1 = 223; playHeight becomes 299-1-40-1 = 257.
    playWidth = contentWidth - sideBarWidth - borderWidth - 1;
    playHeight = canvasHeight - borderTop - playTop - 1;

    textWidth = (short) (contentWidth - 10);

    // paint and run do nothing until this is true, so it must be set before the direct call to run
    // below.
    running = true;

    state = stateIntro;
    introStep = 0;

    progressBar =
      new ProgressBar(
        0,
        canvasHeight - 4,
        canvasWidth,
        4);


    // offscreenImage holds the composed board frame and backgroundImage the static scene under it;
    // both are full-canvas size.
    offscreenImage = Image.createImage(canvasWidth, canvasHeight);
    backgroundImage = Image.createImage(canvasWidth, canvasHeight);
    offscreenGraphics = offscreenImage.getGraphics();
    backgroundGraphics = backgroundImage.getGraphics();

    // board size
    resetBoard();
    // logic cycle
    run();

    GameData.resetSong();
  }

  public static int borderWidth;
  public static int playTop;
  public static int sideBarWidth;
  public static int borderTop;
  /**
   * Distance of the level box image from the right edge; drawHud uses it again to centre the level
   * digits in that box.
   */
  public static int levelBoxOffset = 45;

  /**
   * numImage is read as a strip of glyphs digitWidth apart; drawDigits clips to one glyph.
   */
  public static int digitWidth = 20;
  public static int digitHeight = 26;

  /**
   * These set the grid array size and the bounds checked in getCell.
   */
  public static int boardCols = 5;
  public static int boardRows = 5;
  public static int boardLayers = 10;
  /**
   * Copied when the class is initialised, so changing boardCols later would not change cellsX.
   */
  public static int cellsX = boardCols;
  public static int cellsY = boardRows;
  public static int cellsZ = boardLayers;
  /**
   * Integer pixel size of one cell at scale 1.0, for example 223/5 = 44 by 257/5 = 51.
   */
  public static int cellWidth, cellHeight;
  /**
   * Fixed-point offsets subtracted from cell indices before scaling, so projected positions are
   * measured from the middle of the board.
   */
  public static long originX, originY;
  /**
   * Pixel centre of the play area that the projection shrinks toward, for example 223/2 = 111.
   */
  public static int centerX, centerY;
  /**
   * Cell (r,c,z) is stored at r + boardCols*c + boardCols*boardRows*z.
   */
  public static boolean[] grid;
  // Game variables

  public static Piece currentPiece;

  /**
   * -1 until the first createPiece; after that it holds a shape number from 1 to the set size.
   */
  public static int nextShape = -1;

  public static Image offscreenImage;

  public static Image backgroundImage;

  public static Graphics offscreenGraphics;
  public static Graphics backgroundGraphics;

  /**
   * Set by a hard drop; run ticks at once after the next painted frame instead of waiting for the
   * interval.
   */
  boolean dropRequested = false;

////////////////////////////////////////////////////////////////////////////////
//                BASE METHODS
////////////////////////////////////////////////////////////////////////////////
  // grid manipulation routines

  public static final boolean getCell(int r, int c, int z)
  {
    // Only r and c are checked here, but a z outside 0..boardLayers-1 also lands outside the
    // array, so every off-board lookup throws ArrayIndexOutOfBoundsException. The renderers catch
    // that to treat the board edge as a covering neighbour.
    if (r < 0 || r >= boardCols || c < 0 || c >= boardRows)
      throw new ArrayIndexOutOfBoundsException();
    // Example: (2,3,1) maps to 2 + 15 + 25 = 42.
    return grid[(r+boardCols*c) + (boardCols*boardRows)*z];
  }

  public static final void setCell(int r, int c, int z, boolean v)
  {
    // There is no bounds check: callers must pass r and c in range, because r=5, c=0 would land on
    // cell (0,1) of the same layer.
    grid[(r+boardCols*c) + (boardCols*boardRows)*z] = v;
  }

  // board reset and initialisation

  public static final void resetBoard()
  {
    // The existing array is cleared and reused; a new one is made only on the first call.
    if (grid != null)
    {
      // Clear the board
      for(int z=0; z<cellsZ; z++)
        for(int c=0; c<cellsY; c++)
          for(int r=0; r<cellsX; r++)
          {
            setCell(r, c, z, false);
          }
    }
    else
      grid = new boolean[boardCols*boardRows*boardLayers];

    cellWidth = playWidth/cellsX;
    cellHeight = playHeight/cellsY;
    // the offsets that keep the projection centered (fixed point, 1.0 = 1000000)
    originX = FixedMath.fixedDiv(cellsX * 1000000L, 2000000L);
    originY = FixedMath.fixedDiv(cellsY * 1000000L, 2000000L);
    centerX = (playWidth)/2;
    centerY = (playHeight)/2;

    // per-layer perspective scale factor
    layerScale = FixedMath.fixedPow(FixedMath.fixedDiv(floorScale * 1000000L, topScale * 1000000L), FixedMath.fixedDiv(1000000L, boardLayers * 1000000L));

    // An empty board reads as height boardLayers until a renderer recomputes the value.
    heightLevel = boardLayers;

    // Restarts the tick timer, so the first drop of a new game waits a full interval.
    lastTickTime = System.currentTimeMillis();
  }

  /**
   * Each digit character d is drawn by shifting numImage left by d*digitWidth inside a one-glyph
   * clip. For "42", '4' is drawn at x-80 and '2' at x+20-40. The clip is reset to the full canvas
   * at the end, and other drawing code relies on that.
   */
  public static final void drawDigits(Graphics g, String num, int x, int y)
  {
    byte[] digits = num.getBytes();

    for (byte i = 0; i < digits.length; i++)
    {
      g.setClip(x,y,digitWidth,digitHeight);
      g.drawImage(GameData.numImage,x-(digits[i]-'0')*digitWidth,y,Graphics.TOP|Graphics.LEFT);
      x+= digitWidth;
    }
    g.setClip(0,0,canvasWidth,canvasHeight);

  }

  // Generates static backdrop for main renderer
  public static final void drawStaticScene()
  {
    // Must run after resetBoard and after the images are loaded; it is called again on a theme
    // change because the tint colours and images depend on themeIndex.
    backgroundGraphics.setColor(0);
    backgroundGraphics.fillRect(0, 0, canvasWidth, canvasHeight);

    // The grid goes in first; the tiles that follow cover only the strip above the well and the
    // column to its right, leaving the well visible.
    drawGridFrame(backgroundGraphics);

    // TOP AND SIDE TILES
    backgroundGraphics.setColor(frameColors[themeIndex]);
    for(int i = 0; i< canvasWidth; i+=4)
      for (int j=0; j<playTop; j+= 4)
        backgroundGraphics.drawImage(GameData.backgroundImage, i, j, Graphics.TOP|Graphics.LEFT);

    // Tiles the side column from the right of the play area down to the bottom edge in 4-pixel
    // steps.
    for(int i = borderWidth + playWidth; i< canvasWidth; i+=4)
      for (int j = playTop; j<canvasHeight; j+= 4)
        backgroundGraphics.drawImage(GameData.backgroundImage, i, j, Graphics.TOP|Graphics.LEFT);


    backgroundGraphics.drawRect(0, playTop, playWidth+1, playHeight+1);

    // Level and Score boxes
    backgroundGraphics.drawImage(GameData.upImage, canvasWidth -GameData.upImage.getWidth() - levelBoxOffset, 0, Graphics.TOP|Graphics.LEFT);
    // TEXT COLORS
    backgroundGraphics.setFont(font);
    backgroundGraphics.setColor(0x00FF00);

    // Z-HEIGHT
    backgroundGraphics.setColor(frameColors[themeIndex]);
    // Height of one slot in the layer bar, for example (257-2)/10 = 25; drawHud and paint use the
    // same formula so their marks line up.
    int layerHeight = (playHeight-2)/boardLayers;
    backgroundGraphics.drawRect(playWidth+borderWidth, playTop, sideBarWidth, layerHeight*boardLayers);

    // One outlined slot per layer; slot i sits i slots below playTop, so the floor layer is at the
    // bottom.
    for(int i=boardLayers-1;i>=0;i--){
      backgroundGraphics.setColor(frameColors[themeIndex]);
      backgroundGraphics.drawRect(playWidth+borderWidth,playTop+i*layerHeight, sideBarWidth,layerHeight);
    }
    backgroundGraphics.setColor(frameColors[themeIndex]);
    // Fills the sidebar strip left over below the last slot.
    backgroundGraphics.fillRect(playWidth+borderWidth,playTop+1+boardLayers*layerHeight, sideBarWidth+1,canvasHeight - (playTop+1+boardLayers*layerHeight));
  }

  /**
   * Must be called after every board, option or theme change, because paint only copies
   * offscreenImage and draws the falling piece over it.
   */
  public static final void renderFrame()
  {
    // Background
    offscreenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);

    if (solidMode)
      drawSolidBlocks(offscreenGraphics);
    else
      drawRowBlocks(offscreenGraphics);

    // Scores, level, layer bar, preview
    drawHud(offscreenGraphics);
  }

  /**
   * Loads the files "/up" and "/num" with suffix themeIndex+1; if a load fails the exception is
   * swallowed and the images already held stay in use. The static scene and the frame are then
   * rebuilt in the new theme colours.
   */
  public static final void reloadImages()
  {
    try
    {
      GameData.upImage = Image.createImage("/up"+String.valueOf(themeIndex+1)+".png");
      GameData.numImage = Image.createImage("/num"+String.valueOf(themeIndex+1)+".png");
    }
    catch  (Exception e) {}

    drawStaticScene();
    renderFrame();
  }

  /**
   * Works as a one-slot queue: it returns the shape held in nextShape, or a random one on the
   * first call, and draws a fresh nextShape for the preview.
   */
  public static final Piece createPiece(){
    int shapeType = 0;
    if (nextShape !=-1)
      shapeType = nextShape;
    else //random shape from the selected set
      shapeType = Math.abs(GameData.random.nextInt() % pieceSetSizes[selectedSize]) + 1;

    // The absolute value of nextInt() % n lies in 0..n-1, so adding 1 gives 1..n; for example n=8
    // and nextInt -13 gives -5, then 5, then shape 6.
    nextShape = Math.abs(GameData.random.nextInt() % pieceSetSizes[selectedSize]) + 1;
    return new Piece(shapeType);
  }

  /* == base render functions ======================================= */
  /*
    Calculate the projected screen x and y
    i,j,k = Grid index
  */
  public static final int[] toScreenPoint(int i,int j,int k)
  {
    // Computes x = (i - originX) * cellWidth * layerScale^k + centerX + borderWidth, and y the
    // same way with j, cellHeight and playTop, all in fixed point, then rounds. Larger k shrinks
    // the offset toward the centre, which gives the depth. For example, at scale 1.0 with i=0, an
    // origin of 2.5 cells, cellWidth 44 and centerX 111, x is -110+111+1 = 2.
    int[] ret = new int[2];
    long dz = FixedMath.fixedPow(layerScale, k * 1000000L);
    int rPx = FixedMath.fixedRound(FixedMath.fixedMul(FixedMath.fixedMul(i * 1000000L - originX, cellWidth * 1000000L), dz) + centerX * 1000000L + borderWidth * 1000000L);
    int rPy = FixedMath.fixedRound(FixedMath.fixedMul(FixedMath.fixedMul(j * 1000000L - originY, cellHeight * 1000000L), dz) + centerY * 1000000L + playTop * 1000000L);
    ret[0] = rPx;
    ret[1] = rPy;

    return ret;
  }

  public static final Vector3 toScreenRect(int i,int j,int k)
  {
    // Same projection as toScreenPoint, returned as a Vector3; drawGridFrame uses this form.
    long dz = FixedMath.fixedPow(layerScale, k * 1000000L);
    int rPx = FixedMath.fixedRound(FixedMath.fixedMul(FixedMath.fixedMul(i * 1000000L - originX, cellWidth * 1000000L), dz) + centerX * 1000000L + borderWidth * 1000000L);
    int rPy = FixedMath.fixedRound(FixedMath.fixedMul(FixedMath.fixedMul(j * 1000000L - originY, cellHeight * 1000000L), dz) + centerY * 1000000L + playTop * 1000000L);

    return new Vector3(rPx,rPy);
  }

  /**
   * selectedSize is taken from sizeIndex here, so a piece-set change made in the options applies
   * only from the next new game, and the score table used is the one for that size.
   */
  public static final void newGame(){
    score = 0;
    blocksLanded = 0;
    selectedSize=sizeIndex;
    resetBoard();
    gameOver = false;
    GameData.resetSong();
    try
    {
      currentPiece = createPiece();
    }
    catch (Exception ex) {}
    renderFrame();
  }


  /**
   * Level stops at 9, the last tickIntervals entry. If the stack is already high, song 1 stays
   * selected; otherwise the normal song is restored.
   */
  private void advanceLevel()
    {
      if (level < 9)
      {
        level++;
        if(heightLevel <= heightThreshold){
          GameData.currentSong = 1;
          return;
        }
        GameData.resetSong();
      }

    }

  /**
   * The argument is true when the player leaves a running game with a soft key, which switches to
   * the menu music; hideNotify passes false because it has already stopped the sound. currentMenu
   * is left unchanged, and after a game starts it is mainMenuItems with menuMode 1, which offers
   * resume.
   */
  public final void returnToMenu(boolean showContinueMenu)
  {
    if(showContinueMenu){
      GameData.stopAll();
      GameData.playSong(2);
    }
    state = stateMenu;
    menuCursor = 0;
    menuEnterTime = System.currentTimeMillis();
  }

  /**
   * Synchronized like paint so that a key never changes state in the middle of a frame. Negative
   * key codes other than the three soft keys -20, -21 and -22 are turned into game actions first,
   * so the arrow keys match the Canvas.UP-style cases.
   */
  public final synchronized void keyPressed(int keyCode) {

    try {
      // soft keys (-21, -22) and -20 are handled as raw codes
      if (keyCode < 0 &&
          keyCode != -21 &&
          keyCode != -22 &&
          keyCode != -20)
        keyCode = getGameAction(keyCode);

      if (state == stateGame) {
        switch (keyCode) {
          case -22:
          case -21:
            returnToMenu(true);
            break;
          case -20:
          case Canvas.FIRE:
          case Canvas.KEY_NUM5:
            // A hard drop moves the piece with code 4 until it is blocked, then marks it red.
            // Clearing frameReady makes run wait until the landed position has been painted before
            // it ticks.
            if (!dropping)
            {
              dropping = true;
              while(currentPiece.tryMove(4, 1));
              currentPiece.color = Piece.redColor;
              dropRequested = true;
              frameReady = false;
            }
            break;
          case Canvas.UP:
          case Canvas.KEY_NUM2:
            currentPiece.tryMove(-1, 1);
            break;
          case Canvas.LEFT:
          case Canvas.KEY_NUM4:
            currentPiece.tryMove(-2, 1);
            break;
          case Canvas.RIGHT:
          case Canvas.KEY_NUM6:
            currentPiece.tryMove(2, 1);
            break;
          case Canvas.DOWN:
          case Canvas.KEY_NUM8:
            currentPiece.tryMove(1, 1);
            break;
          case Canvas.KEY_POUND:
            currentPiece.rotateZ(false);
            break;
          case Canvas.KEY_STAR:
            currentPiece.rotateZ(true);
            break;
          case Canvas.KEY_NUM1:
            currentPiece.rotateX(false);
            break;
          case Canvas.KEY_NUM3:
            currentPiece.rotateX(true);
            break;
          case Canvas.KEY_NUM7:
            currentPiece.rotateY(true);
            break;
          case Canvas.KEY_NUM9:
            currentPiece.rotateY(false);
            break;
          default:
            break;
        }
      }
      else if (state == stateMenu) {
        switch (keyCode) {
          case -22:
          case -20:
          case Canvas.FIRE:
          case Canvas.KEY_NUM5:
            // Item 1 opens the level picker, remembering the current menu for the back key and
            // starting the picker at level 1.
            if(currentMenu[menuCursor] == 1){
              savedMenuMode = menuMode;
              previousMenu = currentMenu;
              currentMenu = levelMenuItems;
              menuMode = 3;
              menuCursor = 0;
              level = 1;
            }
            else if (currentMenu[menuCursor] == 14)
            {
              savedMenuMode = menuMode;
              previousMenu = currentMenu;
              state = stateStarting;
              currentMenu = mainMenuItems;
              menuMode = 1;
            }
            else if(currentMenu[menuCursor] == 2){ // resume or load
              if (GameData.currentSong==-1)
                GameData.resetSong();
              if(menuMode == 1){
                state = stateGame;
                GameData.stopAll();
                GameData.playSong(GameData.currentSong);
                menuMode =1;
                sizeIndex = selectedSize;
                lastTickTime += System.currentTimeMillis()-menuEnterTime;
              }
              else{ // load the saved game
                state = stateLoading;
                frameReady = false;
                currentMenu = mainMenuItems;
                menuMode=1;
                GameData.stopAll();
                GameData.playSong(GameData.currentSong);
              }
            }
            else if (currentMenu[menuCursor] == 11)
            {
              savedMenuMode = menuMode;
              previousMenu = currentMenu;
              currentMenu = optionsMenuItems;
              menuMode = 2;
              menuCursor = 0;
            }
            else if (currentMenu[menuCursor] == 12)
            {
              // XOR with true flips the flag; the menu music restarts only when sound was just
              // turned on.
              GameData.soundEnabled ^= true;
              GameData.stopAll();

              if (GameData.soundEnabled)
                GameData.playSong(2);
            }
            else if (currentMenu[menuCursor] ==30)
            {
              // Cycles 0, 1, 2, 0 over the three piece-set sizes.
              sizeIndex++;
              if (sizeIndex>=pieceSetSizes.length)
                sizeIndex=0;
            }
            else if (currentMenu[menuCursor] ==40)
            {
              // Cycles the theme 0 to 2 and rebuilds the cached scene in its colours.
              themeIndex++;
              if (themeIndex>=3)
                themeIndex=0;
              reloadImages();
            }
            else if (currentMenu[menuCursor] ==37)
            {
              // Re-renders at once so that a resumed game shows the new block style.
              solidMode = !solidMode;
              renderFrame();
            }
            else if (currentMenu[menuCursor] ==19)
            {
              showPreview = !showPreview;
              renderFrame();
            }
            else if (currentMenu[menuCursor] == 5)
            {
              setMessage(GameData.getString((short) 29));
              state=stateMessage;
            }
            else if (currentMenu[menuCursor] == 4)
            {
              setMessage(GameData.getString((short) 0)+"\n"+GameData.getString((short) 20)+
                         GameData.version+"\n"+
                         GameData.getString((short) 26)+"\n"+
                         GameData.getString((short) 28)+"\n"+
                         GameData.getString((short) 27)
                         );
              state=stateMessage;
            }
            else if (currentMenu[menuCursor] ==3) // Scores
            {
              selectedOption = 0;
              setMessage(GameData.getScoresText(selectedOption));
              state=stateScores;
            }
            break;

          // In the top or in-game menu this quits. In the options or level menu it goes back to
          // the saved menu; if the piece-set size was changed during a game, a notice page opens
          // first, and the menu is still restored beneath it for when that page is closed.
          case -21:
            if (menuMode==1 || menuMode==0){
              GameData.stopAll();
              Game.instance.quit();
            }
            else if (menuMode==3 || menuMode==2) {
              if(menuMode==2 && sizeIndex!=selectedSize && !gameOver)
              {
                setMessage(GameData.getString((short) 44));
                state=stateMessage;
              }

              menuMode= savedMenuMode;
              currentMenu=previousMenu;
              menuCursor=0;
            }
            break;
          // The cursor wraps to the last item. In the level picker, up also raises the level, up
          // to 9, while down lowers it, down to 1.
          case Canvas.UP:
          case Canvas.KEY_NUM2:
            menuCursor--;
            if (menuCursor < 0) menuCursor = (byte) (currentMenu.length - 1);
            if(currentMenu==levelMenuItems)
            {
              level++;
              if (level>9)
                level=9;
            }
            break;

          case Canvas.DOWN:
          case Canvas.KEY_NUM8:
            menuCursor++;
            if (menuCursor > currentMenu.length - 1) menuCursor=0;
            if(currentMenu==levelMenuItems)
            {
              level--;
              if (level<=0)
                level=1;
            }
            break;
          default:
            break;
        }
      }
      else if (state == stateMessage || state == stateScores) {
        switch (keyCode) {
          case -22:
          case Canvas.DOWN:
          case Canvas.FIRE:
          case Canvas.KEY_NUM5:
          case Canvas.KEY_NUM8:
            // Paging: the next page starts at textEnd; when nothing more was shown or the text
            // ended, it wraps back to 0. For example, a 300-character message whose first page
            // ends at 120 goes to 120 next, and back to 0 once a page ends at 300.
            if(state == stateMessage){
              if (textPos == textEnd || textEnd == message.length())
                textPos=0;
              else textPos = textEnd;
            }

            // On the score screen the same keys step through the three tables 0, 1, 2.
            if(state == stateScores){
              selectedOption++;
              if (selectedOption>2)
                selectedOption=0;
            }
            break;
          case -21:
          case -20:
            state = stateMenu;
            break;
          case Canvas.LEFT:
          case Canvas.KEY_NUM4:
            selectedOption--;
            if (selectedOption<0)
              selectedOption=2;
            break;
          case Canvas.RIGHT:
          case Canvas.KEY_NUM6:
            selectedOption++;
            if (selectedOption>2)
              selectedOption=0;
            break;
          default:
            break;
        }
      }
      else if (state == stateNameEntry) {
        switch (keyCode) {
          case -22:
          case -20:
          case Canvas.FIRE:
          case Canvas.KEY_NUM5:
          {  // OK - store the score
            // Builds the name from the alphabet indexes, writing '_' as a space, stores the score
            // under the piece-set size played and shows that table. The menu is set to the
            // post-game list for when the table is closed.
            String name = "";

            for (byte i = 0; i < nameLetters.length; i++)
              if (GameData.ALPHABET[nameLetters[i]] == '_') {
                name+= " ";
              } else
                name += GameData.ALPHABET[nameLetters[i]];

            GameData.addScore(score,name, selectedSize);
            selectedOption = selectedSize;
            setMessage(GameData.getScoresText(selectedOption));
            state=stateScores;

            selectedOption = selectedSize;
            currentMenu = saveMenuItems;
            menuMode = 0;
          }
          break;
          // Leaves name entry without storing the score, going straight to that size's score
          // table.
          case -21:
            selectedOption = selectedSize;
            setMessage(GameData.getScoresText(selectedOption));
            state=stateScores;

            selectedOption = selectedSize;
            currentMenu = saveMenuItems;
            menuMode = 0;
            break;

          case Canvas.UP:
          case Canvas.KEY_NUM2:
            // Steps the selected letter forward, wrapping from the last alphabet entry to the
            // first.
            nameLetters[nameCursor]++;
            if (nameLetters[nameCursor] >
                GameData.ALPHABET.length - 1)
              nameLetters[nameCursor] = 0;
            break;

          case Canvas.LEFT:
          case Canvas.KEY_NUM4:
            nameCursor--;
            if (nameCursor < 0)
              nameCursor = (byte) (nameLetters.length - 1);
            break;

          case Canvas.RIGHT:
          case Canvas.KEY_NUM6:
            nameCursor++;
            if (nameCursor > nameLetters.length - 1)
              nameCursor = 0;
            break;

          case Canvas.DOWN:
          case Canvas.KEY_NUM8:
            // Steps the selected letter backward, wrapping to the last alphabet entry.
            nameLetters[nameCursor]--;
            if (nameLetters[nameCursor] <
                0) nameLetters[nameCursor] =
                (byte) (GameData.ALPHABET.length - 1);
            break;
          default:
            break;
        }
      }
      else if (state == statePause)
        pausePending = false;
      else if (state == stateIntro && introStep==introSteps) {
        if(keyCode==-21){ // sound off
          GameData.soundEnabled = false;
          introStep = (byte) (introSteps+1);
        }
        if(keyCode==-22 ||
           keyCode==Canvas.KEY_NUM5 ||
           keyCode==Canvas.FIRE) // sound on
        {
          GameData.soundEnabled = true;
          introStep = (byte) (introSteps+1);
        }
      }
    }
    catch (Exception exc) {

      // Any failure in key handling is printed and dropped, so input keeps working for the next
      // key.
      exc.printStackTrace();
      Thread.yield();

    }

  }

  public final void keyReleased(int keyCode) {

  }

  /**
   * Both labels sit one lineHeight above the bottom edge; the right one is right-aligned with a
   * 4-pixel margin using the font's string width.
   */
  public static final void drawButtons(Graphics g, String left, String right){
    g.setColor(normalTextColor);
    String r, l;

    if(mirrorText){
      l = left;
      r = right;
    }
    else{
      r = left;
      l = right;
    }

    int wd = font.stringWidth(r);
    g.drawString(r, canvasWidth-wd-4, canvasHeight - lineHeight, Graphics.TOP | Graphics.LEFT);
    g.drawString(l, 4,canvasHeight -lineHeight,Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws the score at (3,7) and centres the level digits over the level box image.
   */
  public static final void drawHud(Graphics g){
    g.setFont(font);
    g.setColor(0x00FF00);

    drawDigits(g, String.valueOf(score), 3,7);
    drawDigits(g, String.valueOf(level), canvasWidth - GameData.upImage.getWidth() - levelBoxOffset + GameData.upImage.getWidth()/2 - digitWidth/2+3,7);

    // fill the layer bar down from the highest occupied layer
    int layerHeight = (playHeight-2)/boardLayers;

    // Fills the slots from heightLevel down to the floor in their layer colours; for example, with
    // heightLevel 7, slots 7, 8 and 9 are filled.
    for(int i=boardLayers-1;i>=0 ;i--){
      if(i>=heightLevel){
        g.setColor(0);
        g.drawRect(playWidth+borderWidth+1,playTop+1+i*layerHeight,sideBarWidth-2,layerHeight-2);

        g.setColor(pieceColors[cellsZ-1 - i]);
        g.fillRect(playWidth+borderWidth+2,playTop+2+i*layerHeight,sideBarWidth-3,layerHeight-3);
      }
    }

    // next piece preview, 36x36 cells in a two-row strip
    if (nextShape != -1 && showPreview) {
      // objectImage is read as a sheet of 36-pixel cells: shapes 1 to 8 on the first row and 9 to
      // 16 on the second. Shape 11, for example, is column 2 of row 1, drawn at offsets -72 and
      // -36 inside the clip.
      int xd = canvasWidth - 36 - 5;
      int yd = playTop/2 - GameData.objectImage.getHeight()/4;
      g.setClip(xd,yd,36,36);
      g.drawImage(GameData.objectImage, xd-(nextShape-1-(nextShape>=9?8:0))*36,yd-(nextShape>=9?36:0), Graphics.TOP |Graphics.LEFT);
      g.setClip(0,0,canvasWidth,canvasHeight);
    }
  }

  /**
   * Draws the empty well into the given graphics: a black play area, the floor outline at depth
   * cellsZ, one ring per layer depth, then wall and floor lines.
   */
  public static final void drawGridFrame(Graphics g){
    g.setColor(0);
    g.fillRect(0, 0, playWidth+1, playHeight+1);

    Vector3 topLeft = toScreenRect(0,0,cellsZ);
    Vector3 bottomRight = toScreenRect(cellsX,cellsY,cellsZ);

    //Draw bottom outline
    g.drawRect(topLeft.xPos,topLeft.yPos,bottomRight.xPos-topLeft.xPos, bottomRight.yPos-topLeft.yPos);
    g.setColor(gridColors[themeIndex]);


    // One rectangle per layer depth 0 to cellsZ-1 marks the ring where each layer meets the walls.
    for(int k=0;k< cellsZ; k++){
      topLeft = toScreenRect(0, 0,k);
      bottomRight = toScreenRect(cellsX, cellsY, k);

      //Draw next layer
      g.drawRect(topLeft.xPos,topLeft.yPos,bottomRight.xPos-topLeft.xPos, bottomRight.yPos-topLeft.yPos);
    }

    int col, row;
    //Draw lines connecting them
    for( col =0; col <= cellsX; col++)
    {
      topLeft = toScreenRect(col, 0, 0);
      bottomRight = toScreenRect(col,0,cellsZ);
      g.drawLine(topLeft.xPos, topLeft.yPos, bottomRight.xPos, bottomRight.yPos);

      topLeft = toScreenRect(col,cellsY, 0);
      bottomRight = toScreenRect(col,cellsY,cellsZ);
      g.drawLine(topLeft.xPos, topLeft.yPos, bottomRight.xPos, bottomRight.yPos);

      // across the bottom
      topLeft = toScreenRect(col,0,cellsZ);
      bottomRight = toScreenRect(col,cellsY,cellsZ);
      g.drawLine(topLeft.xPos, topLeft.yPos, bottomRight.xPos, bottomRight.yPos);

    }


    // The same three lines for each row boundary, on the x=0 and x=cellsX walls and across the
    // floor.
    for( row =0; row <= cellsY; row++)
    {
      topLeft = toScreenRect(0, row, 0);
      bottomRight = toScreenRect(0,row,cellsZ);
      g.drawLine(topLeft.xPos, topLeft.yPos, bottomRight.xPos, bottomRight.yPos);

      topLeft = toScreenRect(cellsX,row, 0);
      bottomRight = toScreenRect(cellsX,row,cellsZ);
      g.drawLine(topLeft.xPos, topLeft.yPos, bottomRight.xPos, bottomRight.yPos);

      // across the bottom
      topLeft = toScreenRect(0,row, cellsZ);
      bottomRight = toScreenRect(cellsX,row,cellsZ);
      g.drawLine(topLeft.xPos, topLeft.yPos, bottomRight.xPos, bottomRight.yPos);
    }

  }
  /**
   * Draw 3D blocks cell by cell, from the deepest layer up
   */
  public static final void drawSolidBlocks(Graphics g){
    // Layers are drawn from the floor (z=cellsZ-1) up to layer 0, so layers nearer the opening
    // overdraw deeper ones. Each filled cube first gets its far face at depth z+1 and its four
    // depth edges, then, in a second pass, its near face at depth z.
    int z = 0;

    Vector3 topLeft = new Vector3(0,0);
    Vector3 topRight = new Vector3(0,0);
    Vector3 bottomLeft = new Vector3(0,0);
    Vector3 bottomRight = new Vector3(0,0);
    int[] point = null;

    // Starts at cellsZ, and each filled cell lowers it; because z falls, the final value is the
    // smallest occupied layer.
    heightLevel = cellsZ;
    int layer;

    // project 3d to 2d, draw back to front
    for(z=cellsZ-1; z>=0; z--)
    {
      int layerColor = pieceColors[cellsZ-1 - z];

      for(int y=0; y<cellsY; y++)
        for(int x=0; x<cellsX; x++)
        {
          if(getCell(x,y,z))
          {
            heightLevel = z;

            point = toScreenPoint(x,y,z+1);
            topLeft.xPos = point[0]; topLeft.yPos = point[1];

            point = toScreenPoint(x+1,y+1,z+1);
            topRight.xPos = point[0]; topRight.yPos = point[1];

            point = toScreenPoint(x,y,z);
            bottomLeft.xPos = point[0]; bottomLeft.yPos = point[1];

            point = toScreenPoint(x+1,y+1,z);
            bottomRight.xPos = point[0]; bottomRight.yPos = point[1];

            // the cube is hidden only when all four sides are covered
            boolean leftCovered = false;
            boolean frontCovered = false;
            boolean rightCovered= false;
            boolean backCovered = false;
            for(layer = z; (!backCovered || !leftCovered || !rightCovered || !frontCovered); layer--){
              try{
                if(!backCovered) backCovered = getCell(x, y-1, layer);
              }catch (Exception e) { backCovered = true; }

              try{
                if(!frontCovered) frontCovered = getCell(x, y+1, layer);
              }catch (Exception e) { frontCovered = true; }

              try{
                if(!leftCovered) leftCovered = getCell(x-1, y, layer);
              }catch (Exception e) { leftCovered = true; }

              try{
                if(!rightCovered) rightCovered = getCell(x+1, y, layer);
              }catch (Exception e) { rightCovered = true; }

              //Stop after the top layer
              if (layer-1 < 0)
                break;
            }

            if(!(backCovered && leftCovered && rightCovered && frontCovered)) {
              g.setColor(layerColor);
              g.fillRect(topLeft.xPos,topLeft.yPos,topRight.xPos-topLeft.xPos, topRight.yPos-topLeft.yPos);
            }

            // Only the far-face corners topLeft and topRight are stored, so the other two far
            // corners are rebuilt by pairing one point's x with the other's y, and the same is
            // done for the near corners.
            if(!(backCovered && leftCovered && rightCovered && frontCovered)){
              g.setColor(0);
              g.drawLine(topLeft.xPos, topLeft.yPos, bottomLeft.xPos, bottomLeft.yPos);
              g.drawLine(topRight.xPos, topLeft.yPos, bottomRight.xPos, bottomLeft.yPos);
              g.drawLine(topRight.xPos, topRight.yPos, bottomRight.xPos, bottomRight.yPos);
              g.drawLine(topLeft.xPos, topRight.yPos, bottomLeft.xPos, bottomRight.yPos);
            }
          }
        }


      for(int c=0; c<cellsY; c++)
      for(int r=0; r<cellsX; r++)
      {
        boolean below = false;
        try{
          // At z=0 the lookup throws and below stays false, so every filled cell in layer 0 goes
          // on to the near-face check.
          below = getCell(r, c, z-1);
        }catch (Exception e) {}


        // only for boxes with nothing right below them
        if(getCell(r,c,z) & !below)
        {
          boolean leftCovered = false;
          boolean rightCovered = false;
          boolean backCovered = false;
          boolean frontCovered = false;
          boolean baseCovered = false;
          layer = z-1;
          // Walks the layers from z-1 down to 1, checking the cell itself and its four neighbours.
          // If all five are found covered, nothing is drawn; once the walk passes layer 1 with any
          // of them open, the near face is filled and outlined. When z is 0 or 1 the walk ends at
          // once and the face is drawn.
          while (true) {
            if ((baseCovered && leftCovered && rightCovered && frontCovered && backCovered) || layer < 1) {
              if (baseCovered && leftCovered && rightCovered && frontCovered && backCovered)
                break;

              point = toScreenPoint(r,c,z);
              bottomLeft.xPos = point[0]; bottomLeft.yPos = point[1];

              point = toScreenPoint(r+1,c+1,z);
              bottomRight.xPos = point[0]; bottomRight.yPos = point[1];

              g.setColor(layerColor);
              g.fillRect(bottomLeft.xPos, bottomLeft.yPos, bottomRight.xPos-bottomLeft.xPos, bottomRight.yPos-bottomLeft.yPos);

              g.setColor(0);
              g.drawRect(bottomLeft.xPos, bottomLeft.yPos, bottomRight.xPos-bottomLeft.xPos, bottomRight.yPos-bottomLeft.yPos);
              break;
            }

            try{
              if(!baseCovered) baseCovered = getCell(r, c, layer);
            }catch (Exception e) { baseCovered = true; }

            try{
              if(!backCovered) backCovered = getCell(r, c-1, layer);
            }catch (Exception e) { backCovered = true; }

            try{
              if(!frontCovered) frontCovered = getCell(r, c+1, layer);
            }catch (Exception e) { frontCovered = true; }

            try{
              if(!leftCovered) leftCovered = getCell(r-1, c, layer);
            }catch (Exception e) { leftCovered = true; }

            try{
              if(!rightCovered) rightCovered = getCell(r+1, c, layer);
            }catch (Exception e) { rightCovered = true; }

            layer--;
          }
        }
      }
    }
  }


  /**
   * Draw blocks joining runs of filled cells in a row into single rectangles
   */
  public static final void drawRowBlocks(Graphics g){
    // Works like drawSolidBlocks, but merges each run of filled cells along x in a row into one
    // far-face rectangle and one near-face rectangle, and draws no edges.
    int z = 0;

    Vector3 topLeft = new Vector3(0,0);
    Vector3 topRight = new Vector3(0,0);
    Vector3 bottomLeft = new Vector3(0,0);
    Vector3 bottomRight = new Vector3(0,0);
    int[] point = null;

    heightLevel = cellsZ;

    // project 3d to 2d, draw back to front
    for(z=cellsZ-1; z>=0; z--)
    {
      int layerColor = pieceColors[cellsZ-1 - z];

      for(int y=0; y<cellsY; y++)
      {
        int x = 0;
        while (x < cellsX)
        {
          // number of filled cells joined to the right of this one
          int joinedCells = 0;

          if(getCell(x,y,z))
          {
            heightLevel = z;

            point = toScreenPoint(x,y,z+1);
            topLeft.xPos = point[0]; topLeft.yPos = point[1];

            point = toScreenPoint(x+1,y+1,z+1);
            topRight.xPos = point[0]; topRight.yPos = point[1];

            point = toScreenPoint(x,y,z);
            bottomLeft.xPos = point[0]; bottomLeft.yPos = point[1];

            point = toScreenPoint(x+1,y+1,z);
            bottomRight.xPos = point[0]; bottomRight.yPos = point[1];

            // find the end of the run
            int runEnd = x + 1;
            int bottomEdge = bottomRight.xPos;
            int topEdge = topRight.xPos;
            // Extends the run while cells stay filled. For example, with cells 1, 2 and 3 filled,
            // x=1 gives runEnd 4 and joinedCells 2, and the rectangles then reach to the
            // projection of x=4.
            while (runEnd < cellsX && getCell(runEnd, y, z))
            {
              runEnd++;
              joinedCells++;
            }
            try{
              bottomEdge = toScreenPoint(runEnd, y+1, z)[0];
            }catch (Exception e) {}
            try{
              topEdge = toScreenPoint(runEnd, y+1, z+1)[0];
            }catch (Exception e) {}

            // the run is hidden only when all four sides are covered
            boolean leftCovered = false;
            boolean rightCovered = false;
            boolean backCovered = false;
            boolean frontCovered = false;
            int layer = z;
            // Back and front count as covered only when every cell of the run has its neighbour
            // filled in the same layer; an off-board neighbour throws and is skipped, which leaves
            // that row covered. Left and right look just past the run's two ends.
            while (!backCovered || !leftCovered || !rightCovered || !frontCovered)
            {
              boolean rowBack = true;
              boolean rowFront = true;
              for (int col = x; col < runEnd; col++)
              {
                try{
                  rowBack &= getCell(col, y-1, layer);
                }catch (Exception e) {}
                try{
                  rowFront &= getCell(col, y+1, layer);
                }catch (Exception e) {}
              }
              if (!backCovered && rowBack)
                backCovered = true;
              if (!frontCovered && rowFront)
                frontCovered = true;

              try{
                if(!leftCovered) leftCovered = getCell(x-1, y, layer);
              }catch (Exception e) { leftCovered = true; }

              try{
                if(!rightCovered) rightCovered = getCell(x+joinedCells+1, y, layer);
              }catch (Exception e) { rightCovered = true; }

              if (--layer < 0)
                break;
            }

            if (!backCovered || !leftCovered || !rightCovered || !frontCovered) {
              g.setColor(layerColor);
              g.fillRect(topLeft.xPos, topLeft.yPos, topEdge - topLeft.xPos, topRight.yPos - topLeft.yPos);
            }

            // the base is skipped when the layer right below covers the whole run
            boolean covered = true;
            for (int col = x; col < runEnd; col++)
            {
              try{
                covered &= getCell(col, y, z-1);
              }catch (Exception e) {}
            }

            if (!covered)
            {
              boolean leftBelow = false;
              boolean rightBelow = false;
              boolean backBelow = false;
              boolean frontBelow = false;
              boolean baseBelow = false;
              int below = z-1;
              // Like the near-face walk in solid mode, this scans layers z-1 down to 1, and base,
              // back and front each need the whole run to be covered.
              while (!baseBelow || !leftBelow || !rightBelow || !frontBelow || !backBelow)
              {
                if (below < 1)
                  break;

                boolean rowBase = true;
                boolean rowBack = true;
                boolean rowFront = true;
                for (int col = x; col <= x+joinedCells; col++)
                {
                  try{
                    rowBase &= getCell(col, y, below);
                  }catch (Exception e) {}
                  try{
                    rowBack &= getCell(col, y-1, below);
                  }catch (Exception e) {}
                  try{
                    rowFront &= getCell(col, y+1, below);
                  }catch (Exception e) {}
                }
                if (!baseBelow && rowBase)
                  baseBelow = true;
                if (!backBelow && rowBack)
                  backBelow = true;
                if (!frontBelow && rowFront)
                  frontBelow = true;

                try{
                  if(!leftBelow) leftBelow = getCell(x-1, y, below);
                }catch (Exception e) { leftBelow = true; }

                try{
                  if(!rightBelow) rightBelow = getCell(x+joinedCells+1, y, below);
                }catch (Exception e) { rightBelow = true; }

                below--;
              }

              if (!baseBelow || !leftBelow || !rightBelow || !frontBelow || !backBelow) {
                g.setColor(layerColor);
                g.fillRect(bottomLeft.xPos, bottomLeft.yPos, bottomEdge - bottomLeft.xPos, bottomRight.yPos - bottomLeft.yPos);
              }
            }
          }

          // Jumps past the merged cells so they are not drawn again.
          if (joinedCells > 0)
          {
            x += joinedCells + 1; // skip the joined cells
            continue;
          }
          x++;
        }
      }
    }

  }


  /**
   * Synchronized with keyPressed. While running, every branch ends by handing the canvas back to
   * callSerially, which keeps run and paint alternating.
   */
  public final synchronized void paint(Graphics g) {

    g.setFont(font);


    if (running) {

        if (state == stateGame) { //-------- RENDER GAME ---------
          // Records the frame start that run uses to pace the next step.
          frameStartTime = System.currentTimeMillis();
          g.drawImage(offscreenImage, 0, 0, Graphics.TOP|Graphics.LEFT);
          currentPiece.draw(g);
          g.setColor(0xFFFFFF);
          int layerHeight = (playHeight-2)/boardLayers;
          // A 5-pixel white marker in the layer bar at the slot for the piece's bottom layer,
          // using the same slot height as drawStaticScene.
          g.fillRect(playWidth+borderWidth + sideBarWidth/2 - 2, playTop+layerHeight/2-2 + layerHeight*currentPiece.getBottom(), 5, 5);

          frameReady = true;
        }
        else if (state == stateIntro)
        {
          // Logo steps draw logo images on fadeColors. Steps after logoFrames show the title with
          // a progress bar and loading text, until introSteps, which shows the sound prompt and
          // its buttons. At exactly logoFrames nothing is drawn.
          if(introStep>0 && introStep <logoFrames)
          {
            g.setColor(fadeColors[introStep - 1]);
            g.fillRect(0,0,canvasWidth,canvasHeight);

            g.drawImage(GameData.logoImage, (canvasWidth>>1) - (GameData.logoImage.getWidth()>>1),canvasHeight/2 - GameData.logoImage.getHeight()/2, Graphics.TOP|Graphics.LEFT);
          }
          else if (introStep > logoFrames) {
            drawBackdrop(g);
            g.drawImage(GameData.titleImage, (canvasWidth >> 1) - (GameData.titleImage.getWidth() >> 1), canvasHeight, Graphics.BOTTOM | Graphics.LEFT);

            if (introStep > logoFrames && introStep <introSteps) {
              progressBar.paint(g);
              // The text is drawn four times in the shadow colour, one pixel left, right, up and
              // down, then once in the light colour, which outlines it.
              g.setColor(shadowColor);
              drawWrappedText(g,
                              GameData.getString((short) 22),
                              0,
                              2,
                              textWidth,
                              textColumn - 1, canvasHeight - 62,
                              Graphics.HCENTER);
              drawWrappedText(g,
                              GameData.getString((short) 22),
                              0,
                              2,
                              textWidth,
                              textColumn + 1, canvasHeight -62,
                              Graphics.HCENTER);
              drawWrappedText(g,
                              GameData.getString((short) 22),
                              0,
                              2,
                              textWidth,
                              textColumn, canvasHeight -63,
                              Graphics.HCENTER);
              drawWrappedText(g,
                              GameData.getString((short) 22),
                              0,
                              2,
                              textWidth,
                              textColumn, canvasHeight -61,
                              Graphics.HCENTER);
              g.setColor(lightTextColor);

              drawWrappedText(g,
                              GameData.getString((short) 22),
                              0,
                              2,
                              textWidth,
                              textColumn,
                              canvasHeight - 62,
                              Graphics.HCENTER);
            } else { //last intro frame
              g.setColor(shadowColor);
              drawWrappedText(g,
                              GameData.getString((short) 34),
                              0,
                              2,
                              textWidth,
                              textColumn - 1, canvasHeight - 62,
                              Graphics.HCENTER);
              drawWrappedText(g,
                              GameData.getString((short) 34),
                              0,
                              2,
                              textWidth,
                              textColumn + 1, canvasHeight -62,
                              Graphics.HCENTER);
              drawWrappedText(g,
                              GameData.getString((short) 34),
                              0,
                              2,
                              textWidth,
                              textColumn, canvasHeight -63,
                              Graphics.HCENTER);
              drawWrappedText(g,
                              GameData.getString((short) 34),
                              0,
                              2,
                              textWidth,
                              textColumn, canvasHeight -61,
                              Graphics.HCENTER);
              g.setColor(lightTextColor);

              drawWrappedText(g,
                              GameData.getString((short) 34),
                              0,
                              2,
                              textWidth,
                              textColumn,
                              canvasHeight - 62,
                              Graphics.HCENTER);
              drawButtons(g,GameData.getString((short) 35),GameData.getString((short) 36));
            }
          }
        }
        else if (state == stateMenu) {
          drawBackdrop(g);

          short shift = 0;
          int y = 0;
          int i = 0;
          // Menus with more than four items show the cursor row plus two rows on each side
          // (menuPadding/2); shorter ones show plus or minus one row, starting one line lower.
          byte mult = (byte) (currentMenu.length>4?(menuPadding/2):1);
          if(mult==1) shift = menuLineHeight;

          if (currentMenu == levelMenuItems)
          {
            String mStr = GameData.getString(currentMenu[0])+" "+String.valueOf(level);

            if (0 == menuCursor) //highlight current menu item
              g.setColor(highlightTextColor);
            else
              g.setColor(normalTextColor);
            g.drawString(mStr,
                        menuTextX, menuBaseY+shift,Graphics.TOP|Graphics.LEFT);

            drawButtons(g,GameData.getString((short) 46), GameData.getString((short) 17));
            g.setClip(canvasWidth/2 - 6,canvasHeight-28,14,24);
            g.drawImage(GameData.playerImage, canvasWidth/2 - 6,canvasHeight-28, Graphics.TOP|Graphics.LEFT);
            g.setClip(0,0,canvasWidth,canvasHeight);
          }
          else
          {
            int midInd = menuItemColors.length/2 - mult;
            if (midInd<0)
              midInd=0;

            // Row indexes wrap around the list once, so a menu reads as a circle; for example,
            // cursor 0 in a six-item list shows items 4, 5, 0, 1 and 2.
            for (i = menuCursor-mult; i<= menuCursor + mult; i++)
            {
              int index = i;
              String mStr = null;
              if(i<0) index = currentMenu.length + i;
              else if(i>currentMenu.length-1) index = i - currentMenu.length;

              mStr = GameData.getString(currentMenu[index]);
              // The sound, render-mode, preview, piece-set and theme items get the text for their
              // current value appended to the label.
              if (currentMenu[index] == 12)
              {
                if (GameData.soundEnabled)
                  mStr =
                      GameData.getString(currentMenu[index]) +
                      GameData.getString((short) 15);
                else
                  mStr =
                      GameData.getString(currentMenu[index]) +
                      GameData.getString((short) 16);
              }

              if (currentMenu[index] ==37)
              {
                if (solidMode)
                  mStr =
                      GameData.getString(currentMenu[index]) +
                      GameData.getString((short) 38);
                else
                  mStr =
                      GameData.getString(currentMenu[index]) +
                      GameData.getString((short) 39);
              }

              if (currentMenu[index] ==19)
              {
                if (showPreview)
                  mStr =
                      GameData.getString(currentMenu[index]) +
                      GameData.getString((short) 35);
                else
                  mStr =
                      GameData.getString(currentMenu[index]) +
                      GameData.getString((short) 36);
              }


              if (currentMenu[index] == 30)
              {
                if (pieceSetSizes[sizeIndex] == 8)
                  mStr =
                      GameData.getString(currentMenu[index]) +
                      GameData.getString((short) 31);
                else if (pieceSetSizes[sizeIndex] == 12)
                  mStr =
                      GameData.getString(currentMenu[index]) +
                      GameData.getString((short) 32);
                else if (pieceSetSizes[sizeIndex] == 16)
                  mStr =
                      GameData.getString(currentMenu[index]) +
                      GameData.getString((short) 33);
              }

              if (currentMenu[index] ==40)
              {
                mStr = GameData.getString(currentMenu[index])+GameData.getString((byte)(41+themeIndex));
              }

              g.setColor(menuItemColors[midInd]);
              g.drawString(mStr,
                          menuTextX, menuBaseY+shift,Graphics.TOP|Graphics.LEFT);
              shift+=menuLineHeight;
              midInd++;
            }

            String r=null;
            // The right soft key reads as quit in the top and in-game menus and as back in the
            // options and level menus, matching the -21 handling in keyPressed.
            if (menuMode==1 || menuMode==0)
              r = GameData.getString((short) 7);
            if (menuMode==3|| menuMode==2)
              r = GameData.getString((short) 17);

            drawButtons(g, GameData.getString((short) 18), r);
            g.setClip(canvasWidth/2 - 6,canvasHeight-28,14,24);
            g.drawImage(GameData.playerImage, canvasWidth/2 - 6,canvasHeight-28, Graphics.TOP|Graphics.LEFT);
            g.setClip(0,0,canvasWidth,canvasHeight);
          }

        }
        else if(state == stateStarting ||
                state == statePause ||
                state == stateLoading ||
                state == stateGameOver
                ) {
          // While a pause is pending only the backdrop is shown. Starting, loading and paused
          // screens show the loading text, and game over draws its text over whatever is already
          // on screen. Setting frameReady lets run go on once this has been drawn.
          if (state==statePause && pausePending){
            drawBackdrop(g);
          } else if (state != stateGameOver){
            drawBackdrop(g);
            g.setColor(shadowColor);
            g.drawString(GameData.getString((short) 22),(canvasWidth>>1)+1,(canvasHeight>>1)+1, Graphics.TOP|Graphics.HCENTER);
            g.setColor(lightTextColor);
            g.drawString(GameData.getString((short) 22),(canvasWidth>>1),(canvasHeight>>1), Graphics.TOP|Graphics.HCENTER);
          }
          else { // stateGameOver
            g.setColor(shadowColor);
            g.drawString(GameData.getString((short) 24),(canvasWidth>>1)+1,(canvasHeight>>1)-30+1, Graphics.TOP|Graphics.HCENTER);
            g.setColor(lightTextColor);
            g.drawString(GameData.getString((short) 24),(canvasWidth>>1),(canvasHeight>>1)-30, Graphics.TOP|Graphics.HCENTER);
          }

          frameReady =  true;

        }
        else if (state == stateMessage)
        {
          drawBackdrop(g);
          g.setColor(normalTextColor);
          // Keeps where this page stopped so the next key press can turn the page.
          textEnd = drawMessage(g, textPos, textColumn, textY);
          if(textEnd!=message.length() || textPos!=0){
            g.setClip((canvasWidth>>1)-2, canvasHeight-8,7,5);
            g.setClip(0,0,canvasWidth,canvasHeight);
          }

          drawButtons(g, GameData.getString((short) 45), GameData.getString((short) 17));
          // Only the lower 12 of the 24 rows shown on the other screens are let through here.
          g.setClip(canvasWidth/2 - 6,canvasHeight-28+12,14,12);
          g.drawImage(GameData.playerImage, canvasWidth/2 - 6,canvasHeight-28, Graphics.TOP|Graphics.LEFT);
          g.setClip(0,0,canvasWidth,canvasHeight);
        }
        else if (state == stateScores)
        {
          drawBackdrop(g);
          g.setColor(normalTextColor);
          g.drawString(GameData.getString((short) 3), canvasWidth>>1, textY - (menuLineHeight>>1), Graphics.TOP | Graphics.HCENTER);
          if (selectedOption==0)
            g.drawString(GameData.getString((short) 31), canvasWidth>>1, textY + (menuLineHeight>>1), Graphics.TOP | Graphics.HCENTER);
          else if (selectedOption==1)
            g.drawString(GameData.getString((short) 32), canvasWidth>>1, textY + (menuLineHeight>>1), Graphics.TOP | Graphics.HCENTER);
          else if (selectedOption==2)
            g.drawString(GameData.getString((short) 33), canvasWidth>>1, textY + (menuLineHeight>>1), Graphics.TOP | Graphics.HCENTER);

          // Scores are printed left-aligned at x=5 and names in a second column at half the width,
          // both starting two lines below the table title.
          drawTextAligned(g, GameData.getScoresText(selectedOption), 0, 5, textY +2*menuLineHeight);

          drawTextAligned(g, GameData.getNamesText(selectedOption), 0, (canvasWidth>>1), textY +2*menuLineHeight);

          drawButtons(g,GameData.getString((short) 45), GameData.getString((short) 17));
          g.setClip(canvasWidth/2 -16,canvasHeight-18,38,14);
          g.drawImage(GameData.playerImage, canvasWidth/2 -14-16,canvasHeight-18, Graphics.TOP|Graphics.LEFT);
          g.setClip(0,0,canvasWidth,canvasHeight);
        }
        else if (state == stateNameEntry)
        {
          drawBackdrop(g);
          g.setColor(highlightTextColor);
          g.drawString(GameData.getString((short) 3), canvasWidth>>1, textY, Graphics.TOP | Graphics.HCENTER);
          g.drawString(GameData.getString((short) 9), 10, textY+menuLineHeight+9, Graphics.TOP | Graphics.LEFT);

          g.drawString(String.valueOf(score), (canvasWidth>>1)+24, textY+menuLineHeight+9, Graphics.TOP | Graphics.LEFT);

          g.drawString(GameData.getString((short) 8), (canvasWidth>>1), textY+3*menuLineHeight, Graphics.TOP | Graphics.HCENTER);

          //Print name selection
          byte j;
          short x;
          // Letters are 15 pixels apart and centre-anchored; with five letters x starts 30 pixels
          // left of centre, giving -30, -15, 0, 15 and 30.
          for (x = (short)((canvasWidth>>1) - (nameLetters.length/2)*15), j = 0; j < nameLetters.length; j+=1)
          {
            if (j==nameCursor && cursorVisible)
              g.setColor(blinkTextColor);
            else
              g.setColor(highlightTextColor);

            g.drawChar(GameData.ALPHABET[nameLetters[j]],
                       x,
                       textY+4*menuLineHeight+4,  Graphics.TOP | Graphics.HCENTER);
            x+=15;
          }

          //blinking cursor
          if(System.currentTimeMillis() - blinkTime>=blinkInterval)
          {
            blinkTime = System.currentTimeMillis();
            cursorVisible = !cursorVisible;
          }

          drawButtons(g,GameData.getString((short) 6), GameData.getString((short) 47));
          g.setClip(canvasWidth/2 - 6,canvasHeight-28,14,24);
          g.drawImage(GameData.playerImage, canvasWidth/2 - 6,canvasHeight-28, Graphics.TOP|Graphics.LEFT);
          g.setClip(0,0,canvasWidth,canvasHeight);
        }
        // Queues run to follow this frame; run's repaint then requests the next frame, closing the
        // loop.
        Game.display.callSerially(this);
    }
  }

  private void drawBackdrop(Graphics g) {
    g.setColor(backgroundColor);
    g.fillRect(0, 0, canvasWidth, canvasHeight);
    g.drawImage(GameData.logoImage, (canvasWidth>>1) -
                (GameData.logoImage.getWidth()>>1),
                0,
                Graphics.TOP |
                Graphics.LEFT);
    // tileImage stays null during the intro until run loads it on the way to the menu, so this
    // check lets the intro screens use the same backdrop.
    if (GameData.tileImage != null) {
        g.drawImage(GameData.tileImage,
                    (canvasWidth >> 1) -
                    (GameData.tileImage.getWidth() >> 1),
                    canvasHeight,
                    Graphics.BOTTOM | Graphics.LEFT);
    }
  }

  /**
   * Draws up to the given number of wrapped lines starting at currPos;
   * control characters 1, 2 and 3 switch to left, centered and right alignment.
   * Returns the position where drawing stopped.
   */
  private int drawWrappedText(Graphics g, String str, int currPos,
                              int lines, int w, int x, int y,
                              int align) {
    // Walks the characters and adds up their widths. A line is drawn when the width reaches w
    // (breaking at the last space found at or after minBreak), at a newline, or when a control
    // character changes the alignment. Alignment sets the x anchor: x, x+w/2 or x+w. The return
    // value is where the next page should start, and equals str.length() once everything has been
    // drawn.
    int lineStart = currPos;
    int k = currPos;
    int currLine = 0;
    int ww = 0;
    int b = align;  // alignment of the line being drawn
    int a = align;  // alignment selected by the current character
    int lastSpace = currPos;
    int minBreak = currPos;

    while (k < str.length() && currLine < lines) {
      char currChar = str.charAt(k);
      ww += font.charWidth(currChar);
      b = a;
      lastSpace = currChar == ' ' ? k : lastSpace;
      a = (currChar == '\n' ? align :
                                       (currChar == '\03' ? Graphics.RIGHT :
                                        (currChar == '\02' ?
                                         Graphics.HCENTER :
                                         (currChar == '\01' ?
                                          Graphics.LEFT :
                                          a))));

      // Example with 10-pixel characters and w=100 on "aaaa bbbbbb cc": at index 9 the width
      // reaches 100, the last space is at 4, so "aaaa" is drawn and the next line begins at 4; its
      // leading space is skipped and the following break at 11 draws "bbbbbb".
      if (ww >= w) { // line is full, break at the last space if possible
        if (minBreak <= lastSpace)
          k = lastSpace;
        if (str.charAt(lineStart) == ' ')
          lineStart++;

        if (lineStart < k) {
          g.drawString(str.substring(lineStart, k),
                       x +
                       (b == Graphics.HCENTER ?
                        (w >> 1) : (b == Graphics.RIGHT ? w : 0)),
                       y,
                       Graphics.TOP |
                       b);
          int next;
          // The next line starts at the break index k, or one past it when the character that
          // overflowed was itself a space.
          if (ww >= w && currChar != ' ') {
            next = k;
          } else {
            k++;
            next = k;
          }
          lineStart = next;
          minBreak = next + 1;
          y += lineHeight;
          currLine++;
          ww = 0;
          continue;
        }

        g.drawString(str.substring(k, lineStart),
                     x +
                     (b==Graphics.HCENTER?(w >> 1):(b==Graphics.RIGHT?w:0)),
                     y,
                     Graphics.TOP | b);
        minBreak = lineStart + 1;
        k = lineStart;
        y += lineHeight;
        currLine++;
        ww = 0;
        continue;
      }

      // An ordinary character under an unchanged alignment simply extends the current line.
      if (currChar != '\n' && b == a) {
        k++;
        continue;
      }

      // line ends at a newline or an alignment change
      if (str.charAt(lineStart) == ' ')
        lineStart++;

      g.drawString(str.substring(lineStart, k),
                   x +
                   (b==Graphics.HCENTER?(w >> 1):(b==Graphics.RIGHT?w:0)),
                   y,
                   Graphics.TOP | b);

      int next;
      // Here the width is below w, so the newline or control character at k is skipped.
      if (ww >= w && currChar != ' ') {
        next = k;
      } else {
        k++;
        next = k;
      }
      lineStart = next;
      minBreak = next + 1;
      y += lineHeight;
      currLine++;
      ww = 0;
    }

    // Draws the unfinished last line when the text runs out before the line limit.
    if (k == str.length() && lineStart < k) { // rest of the text
      g.drawString(str.substring(lineStart, k),
                   x +
                   (b==Graphics.HCENTER?(w >> 1):(b==Graphics.RIGHT?w:0)),
                   y,
                   Graphics.TOP | b);
      lineStart = k;
    }

    return lineStart;
  }

  /**
   * Left-aligned, at most wrapLines lines; used for the score and name columns.
   */
  private int drawTextAligned(Graphics g, String message, int currPos,
                              int x, int y) {
    return drawWrappedText(g, message, currPos, wrapLines,
                           textWidth, x, y, Graphics.LEFT);
  }

  /**
   * Draws the current message centred within textWidth, at most wrapLines lines per page.
   */
  private int drawMessage(Graphics g, int currPos, int x, int y) {
    return drawWrappedText(g, message, currPos, wrapLines,
                           textWidth, x, y, Graphics.HCENTER);
  }

  /**
   * A new message always starts at its first page.
   */
  private void setMessage(String message) {
    this.message = message;
    textEnd = 0;
    textPos = 0;
  }

  /**
   * Outside the intro, song 2 is started whenever the canvas is shown again, whatever the state.
   */
  public final void showNotify() {
    if(state != stateIntro)
      GameData.playSong(2);
  }

  /**
   * Outside the intro, sound stops. Any state other than the intro or the menu remembers the menu
   * and returns to it, except name entry, which stays put so the name being entered is kept.
   */
  public final void hideNotify() {
    if (state != stateIntro)
      GameData.stopAll();

    if (state != stateIntro && state != stateMenu) {
      previousMenu = currentMenu;
      savedMenuMode = menuMode;
      if(state!= stateNameEntry)
        returnToMenu(false);
    }
  }

  /**
   * Interruptions are ignored; the step is just cut short.
   */
  private void sleepFor(int i) {
    try {
      Thread.sleep(i);
    }
    catch (Exception e) {
    }
  }

  /**
   * Returns false at the first empty cell; all boardCols*boardRows cells must be filled for true.
   */
  private boolean isLayerFull(int z)
  {
    for(int x=0; x<cellsX; x++)
      for(int y=0; y<cellsY; y++)
        if(!getCell(x, y, z))
          return false;
    return true;
  }

  // shifts every layer above the given one down by one and empties layer 0
  private void clearLayer(int layer)
  {
    // Copies each layer from the one nearer the opening, from the cleared layer up to layer 1,
    // then empties layer 0. Clearing layer 7, for example, moves 6 into 7, down to 0 into 1.
    for(int z=layer; z>0; z--)
      for(int x=0; x<cellsX; x++)
        for(int y=0; y<cellsY; y++)
          setCell(x, y, z, getCell(x, y, z-1));
    for(int x=0; x<cellsX; x++)
      for(int y=0; y<cellsY; y++)
        setCell(x, y, 0, false);
  }

  /**
   * Scans every cell; true only when none is filled.
   */
  public static final boolean isEmpty(){
    boolean nonEmpty = false;

    for(int z = boardLayers-1; z>=0; z--)
      for(int y=0; y<boardRows; y++)
        for(int x=0; x<boardCols; x++)
          nonEmpty |= getCell(x, y, z);

    return !nonEmpty;
  }


  /**
   * Creates a piece if there is none. Otherwise it tries to move the current piece one step with
   * code 4; if that fails, the piece lands, is scored, full layers are cleared, the next piece is
   * created and the frame is rebuilt.
   */
  protected final void tick() {

    if (currentPiece == null)
    {
      currentPiece = createPiece();
    }
    else {
      if(!currentPiece.tryMoveFlag(4, 1, false)) {
        currentPiece.erase();

        blocksLanded +=currentPiece.blocks.length;
        // A landing earns the piece's speedBonus plus the level, and 1 more with the preview on.
        score += currentPiece.speedBonus + level;
        if (showPreview)
          score+=1;
        //remove full layers, from the bottom up
        int layersDeleted = 0;
        // Scans from the floor up. After a clear, z++ makes the loop test the same index again,
        // because the layer above has moved into it. With layers 8 and 9 full, for example, index
        // 9 is cleared twice at 50 points each, and the bonus then adds 2*2 + level*level.
        for(int z=(cellsZ)-1; z>=0; z--){
          if(isLayerFull(z)){
            layersDeleted++;
            score+=scorePerRow*(boardLayers-z);
            clearLayer(z++);
          }
        }
        if (layersDeleted>0){
          score += layersDeleted*layersDeleted+level*level;
        }

        //bonus for an empty board
        if(isEmpty())
          score+=level*level+2*scorePerRow;


        frameReady = false;
        currentPiece = createPiece();

        // Must come before the music check below, because rendering is what recomputes
        // heightLevel.
        renderFrame();

        //switch to song 1 when the stack is high, back again when it drops
        if(heightLevel<=heightThreshold && GameData.currentSong!=1)
        {
          GameData.currentSong=1;
          GameData.stopAll();
          GameData.playSong(GameData.currentSong);
        }
        else
        if(heightLevel>heightThreshold && GameData.currentSong==1)
        {
          GameData.stopAll();
          GameData.resetSong();
          GameData.playSong(GameData.currentSong);
        }

      }

      // Each tick lowers the current piece's bonus by one; on a landing tick this already applies
      // to the newly created piece.
      currentPiece.speedBonus-=1;
    }
    // Allows the next hard drop.
    dropping = false;
  }

  /**
   * The logic step of the game, called again through callSerially after each paint.
   */
  public final void run() {
    // Requests a frame first; the paint that follows hands the canvas back to callSerially, so
    // this method runs again after it.
    repaint();
    try {
      if (running) {

          if (state==stateGame) {

            // Ticks when the level's interval has passed (for example 2500 ms at level 3) or right
            // after a hard drop once its frame has been painted.
            if ((System.currentTimeMillis() - lastTickTime >
                 tickIntervals[level - 1]) || (dropRequested && frameReady)) {

              if(!gameOver){
                tick();

                lastTickTime = System.currentTimeMillis();
                dropRequested =false;

                // The threshold grows with the level while blocksLanded keeps counting: level 2
                // comes after 123 cells in total, level 3 after 246.
                if (blocksLanded >= (level*(123)))
                  advanceLevel();
              }
            }

            // Moves to the game-over screen only after a frame has been painted.
            if(gameOver && frameReady){
              state = stateGameOver;
              frameReady = false;
            }

            // Sleeps away what is left of frameDelay since the last game frame began, or just
            // yields when the frame took longer.
            long t = System.currentTimeMillis() - frameStartTime;
            t = frameDelay - t;
            if (t > 0)
              sleepFor((int) t);
            else
              Thread.yield();

          }
          else if (state == stateIntro) {
            // Each logo step stays on screen for 1.5 seconds.
            if (introStep<=logoFrames && introStep>0)
              sleepFor(1500);

            // Loads the logo for the next step before introStep is raised; a missing image ends
            // the logo sequence by jumping to logoFrames.
            if(introStep < logoFrames)
              try{
                GameData.logoImage = Image.createImage("/logo"+String.valueOf(introStep+1)+".png");
              }
              catch (Exception e) { // no more logos
                introStep = logoFrames;
              }

            if(introStep == logoFrames) {
              GameData.titleImage = Image.createImage("/intro.png");
              GameData.logoImage = Image.createImage("/logo.png");
            }
            else if(introStep == logoFrames+1){
              try {
                GameData.initScores("tsbase",(byte) 4);

                GameData.loadImages(progressBar);
                GameData.loadMusic(progressBar);

                drawStaticScene();
                progressBar.add(5);

                renderFrame();

                progressBar.add(5);
              }
              catch (Exception e) {}
            }
            else if(introStep == introSteps +1){
              GameData.titleImage = null;
              GameData.tileImage = Image.createImage("/menu.png");

              if (gameOver)
                currentMenu = saveMenuItems;
              else
                currentMenu = mainMenuItems;
              menuMode = 0;
              state =stateMenu;
              GameData.playSong(2);
            }

            if(introStep < introSteps) introStep++;
          }
          else if (state==stateMenu) {
            // The menu needs no logic per pass; it only keeps repainting at about 20 steps a
            // second.
            sleepFor(50);
          }
          else if (state == stateStarting)
          {
            // Waits until the loading text has been painted, then starts a new game with the
            // chosen level and size.
            if(frameReady){
              sleepFor(100);
              newGame();

              state =stateGame;
              GameData.stopAll();
              GameData.playSong(GameData.currentSong);
            }
          }
          else if (state == statePause)
          {
            if (frameReady && !pauseFlag){
              advanceLevel();
              sleepFor( 400);
            }
            // Returns to the game once a key has cleared the pending flag.
            if (!pausePending){
              state = stateGame;
              GameData.playSong(GameData.currentSong);
            }
          }
          else if (state == stateLoading)
          {
            // newGame clears the board before GameData.loadGame fills it. A level of -1
            // afterwards, or any exception, opens the level picker instead.
            if(frameReady){
              newGame();
              //Load game
              try{
                GameData.loadGame();

                // no saved game
                if (level == -1){
                  state=stateMenu;
                  savedMenuMode=menuMode;
                  currentMenu = levelMenuItems;
                  menuMode = 3;
                  menuCursor = 0;
                  level = 1;
                  return;
                }
              }
              catch (Exception e) {
                state=stateMenu;
                savedMenuMode=menuMode;
                currentMenu = levelMenuItems;
                menuMode = 3;
                menuCursor = 0;
                level = 1;
                return;
              }

              // Rebuilds the frame so the loaded board is visible when play resumes.
              renderFrame();

              state=stateGame;
              GameData.stopAll();
              GameData.playSong(GameData.currentSong);
            }
          }
          else if (state == stateGameOver)
          {
            // After the game-over text has been painted and a 2.5-second pause, a score that earns
            // a table slot goes to name entry; otherwise the table for the piece-set size played
            // is shown. The menu and level are reset for the next game.
            if(frameReady){
              GameData.stopAll();
              sleepFor(2500);

              currentMenu = saveMenuItems;
              menuMode = 0;
              state = stateMenu;
              if (GameData.findScoreIndex(score,selectedSize) != -1){
                state = stateNameEntry;
                nameCursor = 0;
              }
              else
              {
                selectedOption = selectedSize;
                setMessage(GameData.getScoresText(selectedOption));
                state=stateScores;
              }

              currentMenu = saveMenuItems;
              menuMode = 0;
              level = 1;
              GameData.stopAll();
              GameData.playSong(2);
            }
          }
      }
    }
    catch (Exception e) {
      // Any failure in a step reloads the strings and restarts the intro from step 0.
      e.printStackTrace();

      try {
        GameData.loadStrings();
        // restart from the intro
        state = stateIntro;
        introStep = 0;
      } catch (Exception ex) { }
    }
  }

  /**
   * resetBoard raises floorScale/topScale to the power 1/boardLayers, so the boardLayers per-layer
   * factors together give the 500/1000 floor-to-opening size ratio.
   */
  static int floorScale = 500;
  /**
   * Per-layer fixed-point shrink factor; layer k is drawn at layerScale to the power k.
   */
  public static long layerScale;
  public static int playWidth, playHeight;

  public static int topScale = 1000;
}
