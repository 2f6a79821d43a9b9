import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener
{
  int flags;
  public GameUtil levelData;
  public int offsetX, offsetY;
  int depth;
  int state;
  private Thread gameThread;
  private long lastTime;
  private int animStep;
  /** Bit mask for each entry of keyCodes, by index. */
  private static final int[] keyMasks = new int[]
{
  /* 0 */ 1, /* 1 */ 2, /* 2 */ 4, /* 3 */ 8, /* 4 */ 16, /* 5 */ 32, /* 6 */ 64, /* 7 */ 128, /* 8 */ 256, /* 9 */ 512,
  /* a */ 1024, /* b */ 2048, /* c */ 4096, /* d */ 8192, /* e */ 16384, /* f */ 32768, /* g */ 65536, /* h */ 131072,
  /* i */ 262144, /* j */ 524288, /* k */ 1048576, /* l */ 2097152, /* m */ 4194304, /* n */ 8388608, /* o */ 16777216,
  /* p */ 33554432
};
  private int keyCodes[] = new int[]
{
/*0*/     48, 49, 50, 51, 52, 53, 54, 55, 56, 57,
/*10*/    42, 35, 0, -11, -7, -6, -3, -4,-1, -2,
/*20*/    -5, -8,
          42, 48, 35, -11
};
  private int animFrame;
  private int[] codeSequence;
  private int animTick;
  public int score;
  protected int level2;
  boolean active;
  static final String[] FILE_EXTENSIONS;
  static final String[] MIME_TYPES;
  private Player[] players;
  private InputStream[] resourceStreams;
  private int[] playerFormats;
  private short[] playerSounds;
  private short[] playerUsage;
  private boolean[] keyHeld;
  private int cursor;
  private int flagsHigh;
  private int volume;
  private int lastKey;
  public int[] currentRecord;
  public int selectedIndex;
  public int currentId;
  public int[] cellFlags;
  public int[] historyArgs;
  public int recordCount;
  public int[] keyBuffer;
  public int[] buttonIds;
  static final Image[] iconImages;
  static final int[] scoreTable;
  static final int[] contentHeights;
  static final int[] lineWidths;
  static final int[] lineHeights;
  static char[][] textLines;
  static int[][] lineStarts;
  static int[][] lineEnds;
  static Image fontImage;
  static Image bannerImage;
  static String fontChars;
  static byte[] packedData;
  static int fontHeight;
  static int lineSpacing;
  static int charSpacing;
  public static boolean paused2;
  public static int messageId;
  static boolean busy;
  static boolean gameOver2;
  static boolean showingBars;
  static long elapsedMillis;
  static long idleTime;
  static long bonusTimer;
  static int phase;
  static int baseIndex;
  static int frameCounter2;
  static int coins;
  static int activeCount;
  static int delayCounter;
  static int ammo;
  static int bestLevel;
  static int power;
  static int buttonSet;
  static int bonus;
  static int burstCount;
  static int health;
  static int timer;
  static int panelSize;
  static int itemWidth;
  static int focusIndex;
  static int columnCount;
  static int boardLimit;
  static int lives;
  static int rowLimit;
  static int maxRow;
  static int maxCol;
  static int minCol;
  static int scrollOffset;
  static int scrollSpeed;
  static int scrollLimit;
  static int cursorValue;
  static final int[] bitMasks;
  static int progress;
  static int pendingSpawns;
  static int boardTop;
  static int bonusBase;
  static int bonusRange;
  static int dirtyFlags;
  static final char[] charBuffer;
  static final char[] glyphs;
  static int[] dotOffsets;
  static int[] markOffsets;
  static final int[] backupState;
  static final int[] activeBlock;
  static final int[] cameraFlags;
  static final int[] angleTable;
  static final int[] blockPattern;
  static int[] boardData;
  static int[] decayTimers;
  public static int[] boardCells;
  public static int[] stateFlags;
  public static int[][] cellGroups;
  static int[] entityStates;
  static int[] collisionGrid;
  static int[][] pathTable;
  static int[] flagGrid;
  static int[] gridCells;
  static int[][] spawnTable;
  static int[][] waveTable;
  static int[] healthBars;
  static int[][] animFrames;
  static int[] imageIds;
  static int[][] frameOffsets;
  static final Image[] frameImages;
  static int[] spriteIndexes;
  public static Image[] blockImages;
  static final int[] menuIcons;
  static final int[] menuIconsSelected;
  public static int[] effects;
  public static final int[] titleFrames;
  static byte[] bestBytes;
  static int[] layers;
  static int[] barColors;
  static int[] frameTable;
  static int[] edgeTable;
  static int[] tileIds;
  static int[] tileColors;
  static int[] rowOffsets;
  static int[] columnOffsets;
  static final int[] shapeCycleA;
  static final int[] shapeCycleB;
  static final int[] shapeCycleC;
  static final int[] shapeCycleD;
  static final int[] shapeCycleE;
  static final int[] shapeCycleF;
  static final int[] shapeCycleG;
  public static int[] iconIndexes;
  public static int[] palette;
  public static int[] altColors;
  public static int[] bonusData;
  public static int[] effectPool;
  public static int[] listTable;
  public static int[] tileFlags;
  public static int[] groupSizes;
  public static int[] endTable;
  public static int[] conditionResults;
  public static int[] operands;
  public static int[] cellSizes;
  public static int[] pieceTable;
  public static int[][] menuTables;
  public static int[] activeSprites;
  static Graphics screenGraphics;
  public static int[] cursorPos;
  static final int[] diagonalSigns;
  public static int[] spriteX;
  public static int[] spriteY;
  public static int[] scrollPos;
  public static int[] scores;
  public static int effectOriginX;
  public static int effectOriginY;
  public static boolean effectActive;
  public static Image[] menuImages;
  public static Image cursorImage;
  public static final String[] languageCodes;
  public static int[] highScores;
  public static String message;
  public static byte[] saveData;
  public static boolean dataLoaded;
  public static int pendingCommand;
  public static int nextAction;
  public static int currentLevel;
  static Image[] uiImages;
  static int[] renderedTiles;
  static byte[] slotBufferA;
  static boolean scrolling;
  static int highlightColor;
  static int inputMaskLow;
  static int inputMaskHigh;
  static int doneMaskLow;
  static int doneMaskHigh;
  static int menuData;
  static byte frameFlags;
  static int pageValues;
  static byte cellCodes;
  static int selectedRow;
  static int selectedColumn;
  static int hazardSeq;
  static int inputAccumulator;
  static int barColor;
  static int[] frameIndexes;
  static byte[] cellValues;
  static byte[] cellStates;
  static byte[] bitsA;
  static int[] rowStarts;
  static int[] rowEnds;
  static int[] rowWidths;
  static byte[] changeFlags;
  static byte bitsB;
  static char[] charBuffer2;
  static byte frameCounter3;
  static byte[] slotBufferB;
  static byte[] barHeights;
  public static int[] colorTable;
  public static Image background;

  static
  {
    byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0,
            0, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
    // Index-aligned with MIME_TYPES; the last entry has no MIME type and is played as a tone
    // sequence.
    FILE_EXTENSIONS = new String[]
    {
      "mid", "wav", "amr", "mmf", "spf", "mp3", "bin"
    };
    MIME_TYPES = new String[]
    {
      "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg"
    };
    iconImages = new Image[3];
    scoreTable = new int[16];
    contentHeights = new int[16];
    lineWidths = new int[16];
    lineHeights = new int[16];
    textLines = new char[16][];
    lineStarts = new int[16][];
    lineEnds = new int[16][];
    bitMasks = new int[6];
    charBuffer = new char[7];
    glyphs = new char[8];
    backupState = new int[9];
    activeBlock = new int[9];
    cameraFlags = new int[9];
    angleTable = new int[9];
    blockPattern = new int[9];
    boardData = new int[808];
    frameImages = new Image[14];
    spriteIndexes = new int[]
    {
      159, 160, 146, 152, 153, 154, 155, -1, 147, 148, 149, 150, 151, 161, 162, 163, 164, 165, 166,
      167, 157, 158, -1, -1, -1, -1, -1, -1
    };
    blockImages = new Image[28];
    menuIcons = new int[]
    {
      136, 137, 138, 139, 140
    };
    menuIconsSelected = new int[]
    {
      141, 142, 143, 144, 145
    };
    titleFrames = new int[]
    {
      129, 130, 131, 132, 133
    };
    shapeCycleA = new int[]
    {
      2
    };
    shapeCycleB = new int[]
    {
      0, 1
    };
    shapeCycleC = new int[]
    {
      1, 2
    };
    shapeCycleD = new int[]
    {
      0, 1
    };
    shapeCycleE = new int[]
    {
      0, 2
    };
    shapeCycleF = new int[]
    {
      2, 3, 4, 5
    };
    shapeCycleG = new int[]
    {
      0, 1
    };
    int[] defaultSize = {5, 4};
    (new int[1])[0] = 0;
    int[] levelRange = {1, 2};
    int[] indexRange = {0, 1};
    cursorPos = new int[2];
    diagonalSigns = new int[]
    {
      1, 1, 1, -1, -1, -1, -1, 1
    };
    spriteX = new int[16];
    spriteY = new int[16];
    scrollPos = new int[2];
    languageCodes = new String[]
    {
      "en","fr","it","de","es"
    };
    uiImages = new Image[39];
    highlightColor = 14417920;
    doneMaskLow = -1;
    doneMaskHigh = -1;
    selectedRow = -1;
    selectedColumn = -1;
    barColor = -65536;
    charBuffer2 = new char[1];
  }

  public final int getHeight()
  {
    return 220;
  }

  private void initScreen()
  {
    setFullScreenMode(true);
    setViewSize(0, 0, 176, 220);
  }

  public final void setFullScreenMode(boolean mode)
  {
    super.setFullScreenMode(mode);
  }

  private void refresh()
  {
    repaint();
    // serviceRepaints blocks until paint has run, so the game thread never gets ahead of drawing.
    serviceRepaints();
  }

  public final void paint(Graphics g)
  {
    // A drawing exception is dropped here and does not reach the UI thread; that frame stays as
    // far as it was drawn.
    try
    {
      paintState(g, flags);
    }
    catch (Exception e)
    {
    }
  }

  private void setViewSize(int x, int y, int w, int h)
  {
    offsetX = w;
    offsetY = h;
  }

  private void initCheatCodes()
  {
    initScreen();
    GameUtil.initialize(1);
    animTick = 0;
    // animTick ends at 10 and bounds the search in keyPressed.
    codeSequence = new int[10];
    // each code is a digit sequence, one key per hex nibble
    codeSequence[animTick++] = 0x783830;
    codeSequence[animTick++] = 0x783831;
    codeSequence[animTick++] = 0x783832;
    codeSequence[animTick++] = 0x783833;
    codeSequence[animTick++] = 0x783834;
    codeSequence[animTick++] = 0x783835;
    codeSequence[animTick++] = 0x783836;
    codeSequence[animTick++] = 0x783837;
    codeSequence[animTick++] = 0x783838;
    codeSequence[animTick++] = 0x783839;
  }

  final void startThread()
  {
    // Prevents a second loop thread from starting.
    if (gameThread == null)
    {
      gameThread = new Thread(this);
      // 1 is Thread.MIN_PRIORITY; load threads use 5, Thread.NORM_PRIORITY.
      gameThread.setPriority(1);
      gameThread.start();
    }
  }

  public final void stopThread()
  {
    // The loop checks gameThread on each pass, so it ends after the current frame.
    gameThread = null;
  }

  public final void run()
  {
    // The same Runnable serves the game loop and each thread started by startLoadThread; only the
    // thread stored in gameThread runs the loop.
    if (Thread.currentThread() == gameThread)
    {
      gameLoop();
    }
    else
    {
      dirty = false;
      try
      {
        handleState(animStep);
      }
      catch (IOException e)
      {
      }
      // level2 is 0 from startLoadThread until here, and resetState2 moves the mode nibble from
      // 0x1, set by startLoadThread, to 0x2.
      level2 = 101;
      animStep = 0;
      resetState2();
    }
  }

  private boolean handleSoftKeys(long mask)
  {
    if ((mask&16384) != 0 && active)
    {
      return triggerSlot(0);
    }
    if ((mask&32768) != 0 && active)
    {
      return triggerSlot(1);
    }
    return false;
  }

  protected long animTime;
  private final void gameLoop()
  {
    lastTime = System.currentTimeMillis();
    while (gameThread != null)
    {
      long now = System.currentTimeMillis();
      long elapsed = (int) (now - lastTime);
      lastTime = now;
      animTime += elapsed;
      // Drop keys released since the last frame before reading held keys. A key pressed and
      // released within one frame is then missing from heldKeys but still present in pressedKeys,
      // so a quick tap is not lost.
      elapsedTicks = (elapsedTicks & (~lastFrameTime));
      lastFrameTime = 0;
      if (dirty)
      {
        if (handleBack())
        {
          dirty = false;
          continue;
        }
      }

      // A negative step, or one of half a second or more, skips the input tick. Pressed keys then
      // stay in lastTick for the next frame.
      if (elapsed >= 0 && elapsed < 500)
      {
        try
        {
          long heldKeys = elapsedTicks;
          long pressedKeys = lastTick;
          lastTick = 0;
          // 16384 and 32768 are the masks for key codes -7 and -6. When a soft key is taken, this
          // frame skips both input handling and the repaint.
          if (!handleSoftKeys(pressedKeys))
          {
            if (!dirty2)
            {
              tickInput(elapsed, flags, heldKeys, pressedKeys);
            }
          }
          else
          {
            continue;
          }
        }
        catch (Exception e)
        {
          continue;
        }
      }

      if (!dirty2)
      {
        refresh();
      }
    }

  }

  private static void sleepMillis(long ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch (Exception e)
    {
    }
  }

  private void resetFrameTimer()
  {
    lastTime = System.currentTimeMillis();
  }

  private void setActiveFlag(int flag)
  {
    // the top nibble carries the mode; 0x2 means input is active
    if ((flag & 0xf0000000) != 0)
    {
      active = (flag & 0xf0000000) == 0x20000000;
    }
  }

  public final void setState(int flags)
  {
    prepareState();
    state = this.flags;
    // Only the low 28 bits are kept, so the new state starts with no mode nibble; state keeps the
    // previous value including its nibble.
    this.flags = flags & 0xfffffff;
    onCommand(state, this.flags);
  }

  private void setLowBits(int lowBits)
  {
    // Replaces bits 0-11 and keeps bits 12-27; e.g. flags 0x1002 with lowBits 0x4 gives 0x1004.
    setState((flags& ~0xfff) | lowBits);
  }

  private final void setHighBits(int highMask)
  {
    state = this.flags;
    // E.g. flags 0x1000 with 0x20000000 gives 0x20001000, the form tested by the first two case
    // labels of handleCommand.
    flags = (flags & 0xfffffff) | highMask;
    onCommand(state, flags);
  }

  private void resetState2()
  {
    clearKeys();
    setHighBits(0x20000000);
  }

  private void handleCommand(int cmd)
  {
    switch (cmd)
    {
                                // These values carry mode nibble 0x2, as resetState2 leaves them
                                // once a load thread finishes; plain values such as 0x1002 start a
                                // load.
                                case 0x20001000:
                                        {
                                                setState(0x1002);
                                        }
                                        break;
                                case 0x20001002:
                                        {
                                                setState(0x1004);
                                        }
                                        break;
      case 0x1002:
        startLoadThread(-5);
        animTime = 0;
        break;
      case 0x4000:
        return;
      case 0x1004:
        startLoadThread(-2);
        break;
      case 0x1000:
        startLoadThread(-1);
        break;
    }
  }

  private int keyMask(int key)
  {
    int mask = 0;
    int[] keys = this.keyCodes;
    int[] masks = keyMasks;
    // keyCodes lists 42, 48, 35 and -11 twice, so one key can yield two bits; e.g. 48 gives
    // masks[0] | masks[23] = 1 | 8388608. An unlisted key gives 0. keyCodes and keyMasks must stay
    // the same length.
    for (int i = keys.length - 1; i >= 0; i--)
    {
      if (key == keys[i])
      {
        mask |= masks[i];
      }
    }
    return mask;
  }

  public final void keyPressed(int key)
  {
    int cheat = 0;
    switch (key)
    {
      case 48:
        cheat = 0;
        break;
      case 49:
        cheat = 1;
        break;
      case 50:
        cheat = 2;
        break;
      case 51:
        cheat = 3;
        break;
      case 52:
        cheat = 4;
        break;
      case 53:
        cheat = 5;
        break;
      case 54:
        cheat = 6;
        break;
      case 55:
        cheat = 7;
        break;
      case 56:
        cheat = 8;
        break;
      case 57:
        cheat = 9;
        break;
      case 42:
        cheat = 0xa;
        break;
      case 35:
        cheat = 0xb;
        break;
      default:
        animFrame = 0;
        break;
    }
    // Each mapped key shifts in one nibble: digits give 0-9, '*' gives 0xa and '#' gives 0xb, so
    // pressing 1 then 2 from a cleared state gives 0x12. Any other key clears the history first
    // and then adds a 0 nibble. Only the last eight keys fit in the int.
    animFrame = (animFrame << 4) | cheat;
    int keys = animFrame;
    // A code matches only when every earlier nibble is 0, so it must follow a clear, an unmapped
    // key or a previous match; leading 0 keys don't hurt. A match sets bit j of score, one bit per
    // code, and starts over.
    for (int j = 0; j < animTick; j++)
    {
      if (codeSequence[j] == keys)
      {
        score |= 1 << j;
        animFrame = 0;
        break;
      }
    }
    int mask = keyMask(key);
    elapsedTicks |= mask;
    lastTick |= mask;
    // A press after a release in the same frame keeps the key held.
    lastFrameTime &= ~mask;
  }

  protected final void keyRepeated(int key)
  {
    super.keyRepeated(key);
  }

  public final void keyReleased(int key)
  {
    long mask = keyMask(key);
    lastFrameTime |= mask;
  }

  long elapsedTicks;
  private void clearKeys()
  {
    // Clears the held, pressed and released masks so no key carries over into a new state.
    lastTick = elapsedTicks = lastFrameTime = 0;
  }
  long lastFrameTime, lastTick;

  protected final void pointerPressed(int x, int y)
  {
  }

  protected final void pointerReleased(int x, int y)
  {
  }

  protected final void pointerDragged(int x, int y)
  {
  }

  private void shutdown()
  {
    paused = active = false;
    levelData.destroyApp(true);
  }
  boolean paused;
  boolean dirty;
  boolean dirty2;

  public final void showNotify()
  {
    // dirty is left set so the game loop still handles the earlier hide through handleBack.
    dirty2 = false;
  }

  public final void hideNotify()
  {
    // Repeated calls do nothing until showNotify clears dirty2.
    if (dirty2)
    {
      return;
    }
    dirty2 = true;
    stopSounds();
    dirty = true;
  }

  private void startLoadThread(int loadStep)
  {
    animStep = loadStep;
    level2 = 0;
    setHighBits(0x10000000);
    Thread t = new Thread(this);
    t.setPriority(5);
    t.start();
  }

  private String getText(int index)
  {
    return levelData.getString(index);
  }

  private void stopRunning()
  {
    paused = false;
  }

  private void setResources(GameUtil gameUtil)
  {
    levelData = gameUtil;
    levelData = gameUtil;
    int maxSounds = 5;
    players = new Player[maxSounds];
    playerSounds = new short[maxSounds];
    keyHeld = new boolean[maxSounds];
    // Loops over the slots use a fixed 5, so this size must stay 5.
    playerUsage = new short[maxSounds];
    resourceStreams = new InputStream[maxSounds];
    playerFormats = new int[maxSounds];
  }

  private void playSound(int id, int soundId)
  {
    playSoundWithVolume(id, soundId, 1, false);
  }

  private void playSoundWithVolume(int id, int soundId, int loops, boolean exclusive)
  {
    playSoundFull(id, soundId, loops, exclusive, volume);
  }

  private void playSoundFull(int id, int soundId, int loops, boolean exclusive, int volume)
  {
    // Slot id 0 is gated by musicEnabled, ids 1 and up by soundEnabled. Nothing plays while
    // hidden, at volume 0 or below, or with both switches off.
    if (id == 0 && !levelData.musicEnabled || id >= 1 && !levelData.soundEnabled || !levelData.musicEnabled && !levelData.soundEnabled || dirty2 || volume <= 0)
    {
      return;
    }
    try
    {
      // Only one sound plays at a time, which is why lastKey can be a single field shared by all
      // slots.
      stopSounds();
      int index = preparePlayer(soundId);
      keyHeld[index] = exclusive;
      // Remaining plays, counted down in playerUpdate; -1 loops forever.
      lastKey = loops;
      players[index].setLoopCount(loops);
      if (volume < 100)
      {
        try
        {
          VolumeControl vc = (VolumeControl) ((Controllable) players[index]).getControl("VolumeControl");
          vc.setLevel(volume);
        }
        catch (Exception e2) {}
      }
      try
      {
        // Rewind so a reused player starts from the beginning; not every player supports this, so
        // failure is ignored.
        players[index].setMediaTime(0);
      }
      catch (Exception e2) {}
      players[index].start();
      // The usage count picks the eviction victim in prefetchPlayer.
      playerUsage[index]++;
    }
    catch (Exception e)
    {
    }
  }

  public final void stopAllSounds()
  {
    // Clearing lastKey first lets the resulting "stopped" events release exclusive players.
    lastKey = 0;
    for (int i = 0; i < 5; i++)
    {
      if (players[i] != null)
      {
        try
        {
          players[i].stop();
        }
        catch (MediaException e)
        {
        }
      }
    }
  }

  public final void stopSounds()
  {
    stopAllSounds();
  }

  public final void setVolume(int volume)
  {
    this.volume = volume;
  }

  public final void playerUpdate(Player player, String event, Object data)
  {
    int index;
    if ((index = findPlayerIndex(player)) != -1)
    {
      if (event.equals("started"))
      {
      }
    }

    // Only players started with exclusive set are released here. With a loop count of -1,
    // endOfMedia never releases; otherwise the player is deallocated once the count reaches 0.
    // stopAllSounds sets lastKey to 0, so the following "stopped" event releases at once.
    if ((event.equals("endOfMedia") || event.equals("stopped") || event.equals("deviceUnavailable") || event.equals("closed")) && index != -1 && keyHeld[index])
    {
      if (event.equals("endOfMedia") && lastKey == -1)
      {
        return;
      }
      if (--lastKey > 0)
      {
        return;
      }
      keyHeld[index] = false;
      releasePlayerSound(playerSounds[index]);
    }
  }

  private int preparePlayer(int soundId) throws IOException
  {
    int index;
    // A player already holding this sound is reused; otherwise the first slot with sound id 0 is
    // taken, so 0 marks a free slot and cannot name a sound.
    if ((index = findSoundIndex(soundId)) == -1)
    {
      index = findFreeSlot();
    }
    if (players[index] == null)
    {
      byte[] data = null;
      InputStream instream = resourceStreams[index];
      if (instream == null)
      {
        int fmt;
        if ((data = GameUtil.loadPackedResource(soundId)) != null)
        {
          fmt = GameUtil.lastResourceType() - 3;
        }
        else
        {
          // try each known extension until a file is found
          fmt = 0;
          // FILE_EXTENSIONS and MIME_TYPES are aligned by index, and fmt ends as that index.
          while (fmt < FILE_EXTENSIONS.length)
          {
            if ((data = GameUtil.readResource(GameUtil.resourceName(soundId, FILE_EXTENSIONS[fmt]))) != null)
            {
              break;
            }
            fmt++;
          }
          if (data == null)
          {
            throw new IOException();
          }
        }
        int len = data.length;
        instream = new ByteArrayInputStream(data);
        playerFormats[index] = fmt;
        // Running total of loaded sound bytes, checked against the 90 KiB limit in prefetchPlayer.
        flagsHigh += len;
      }
      // A ByteArrayInputStream resets to position 0 unless marked, so the data is read from the
      // start each time.
      instream.reset();
      try
      {
        // Format 6 ("bin") has no MIME type; its bytes are a tone sequence played through the
        // device tone player.
        if (playerFormats[index] == 6)
        {
          ByteArrayOutputStream bout = new ByteArrayOutputStream();
          int byteRead;
          while ((byteRead = instream.read()) != -1)
          {
            bout.write(byteRead);
          }
          players[index] = Manager.createPlayer("device://tone");
          players[index].realize();
          ToneControl toneControl = (ToneControl) ((Controllable) players[index]).getControl("ToneControl");
          byte[] sequence = bout.toByteArray();
          toneControl.setSequence(sequence);
        }
        else
        {
          players[index] = Manager.createPlayer(instream, MIME_TYPES[playerFormats[index]]);
        }
      }
      catch (MediaException e)
      {
        // Wrapped so callers handle a single exception type.
        throw new IOException(e.toString());
      }
      resourceStreams[index] = instream;
      players[index].addPlayerListener(this);
    }
    playerSounds[index] = (short) soundId;
    // Usage restarts at 0 on every prepare; playSoundFull then raises it to 1.
    playerUsage[index] = 0;
    prefetchPlayer(index);
    resetFrameTimer();
    return index;
  }

  private void releasePlayerSound(int soundId)
  {
    int index;
    if ((index = findSoundIndex(soundId)) != -1)
    {
      try
      {
        releasePlayer(index);
      }
      catch (Exception e)
      {
      }
    }
  }

  private void releasePlayer(int index)
  {
    deallocatePlayer(index);
  }

  public final void resumeSounds()
  {
    for (int i = 0; i < playerSounds.length; i++)
    {
      // Every slot holding a sound is deallocated; the sound id stays, so the slot is reused for
      // the same sound.
      if (playerSounds[i] != 0)
      {
        releasePlayerSound(playerSounds[i]);
      }
    }
  }

  private final int findPlayerIndex(Player player)
  {
    for (int i = 0; i < 5; i++)
    {
      if (players[i] == player)
      {
        return i;
      }
    }
    return -1;
  }

  private final int findSoundIndex(int soundId)
  {
    for (int i = 0; i < 5; i++)
    {
      if (playerSounds[i] == soundId)
      {
        return i;
      }
    }
    return -1;
  }

  private final int findFreeSlot()
  {
    return findSoundIndex(0);
  }

  private static boolean isPlayingState(int state)
  {
    // 300 and 400 are Player.PREFETCHED and Player.STARTED, so this is also true for a prefetched
    // player that is not playing.
    if (state != 300 && state != 400)
    {
      return false;
    }
    return true;
  }

  private void prefetchPlayer(int index)
  {
    if (isPlayingState(players[index].getState()))
    {
      return;
    }
    // free the least used players while too many are prefetched or too much data is loaded
    while (cursor >= 16 || flagsHigh > 90 * 1024)
    {
      int selected = -1;
      int minUsage = Integer.MAX_VALUE;
      for (int i = 0; i < 5; i++)
      {
        if (index != i && players[i] != null)
        {
          int state;
          // Candidates are other loaded players that are prefetched or started, or any loaded
          // player while over the byte limit; the least used one wins.
          if (((state = players[i].getState()) == 300 || state == 400 || flagsHigh > 90 * 1024) && playerUsage[i] < minUsage)
          {
            minUsage = playerUsage[selected = i];
          }
        }
      }
      if (selected == -1)
      {
        break;
      }
      releasePlayer(selected);
    }
    try
    {
      players[index].prefetch();
      // cursor counts prefetched players; a failed prefetch leaves it unchanged.
      cursor++;
    }
    catch (Exception e)
    {
    }
  }

  private void deallocatePlayer(int index)
  {
    Player player;
    if ((player = players[index]) != null)
    {
      try
      {
        player.stop();
      }
      catch (Exception e)
      {
      }
      try
      {
        boolean prefetched = isPlayingState(player.getState());
        player.deallocate();
        // Decrement only when deallocate actually moved the player out of the prefetched states,
        // so a failed or no-op deallocate does not lower cursor.
        if (prefetched && !isPlayingState(player.getState()))
        {
          cursor--;
        }
      }
      catch (Exception e)
      {
      }
    }
  }

  private void initSession(GameUtil gameUtil)
  {
    setResources(gameUtil);
    cellFlags = new int[8];
    historyArgs = new int[8];
  }

  private void initGame()
  {
    initCheatCodes();
    keyBuffer = GameUtil.loadIntArray(225);
    prepareState();
    active = true;
  }

  private void recordEvent(int a, int b, int c, int d)
  {
    int idx = 4;
    // buttonIds holds two four-value records at 4-7 and 8-11 and a counter at 2, so it needs at
    // least 12 entries. A nonzero second value in the first record sends the new event to the
    // second record.
    if (buttonIds[5] != 0)
    {
      idx += 4;
    }
    buttonIds[idx++] = a;
    buttonIds[idx++] = b;
    buttonIds[idx++] = c;
    buttonIds[idx] = d;
    buttonIds[2]++;
    // Indexes 9 and 5 are the second values of the two records.
    if (buttonIds[9] == 1 || buttonIds[5] == 2)
    {
      // swap the two four-value records
      int[] temp = new int[4];
      System.arraycopy(buttonIds, 4, temp, 0, 4);
      System.arraycopy(buttonIds, 8, buttonIds, 4, 4);
      System.arraycopy(temp, 0, buttonIds, 8, 4);
    }
  }
}
