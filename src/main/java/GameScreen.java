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
import java.io.DataInputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import java.io.DataOutputStream;
import java.io.OutputStream;
import javax.microedition.rms.RecordStore;

/**
 * Primary game canvas: LCDUI CommandListener, PlayerListener for sound, implements Runnable
 * for the thread loop, extends GameCanvas.
 */
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener
{
  int flags;
  public GameUtil midlet;
  public int viewWidth, viewHeight;
  int depth;
  int state;
  private Thread gameThread;
  private long lastTime;
  private int loadStage;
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
  private int codeKeys;
  private int[] codeSequence;
  private int codeCount;
  public int enteredCodes;
  protected int loadProgress;
  boolean active;
  static final String[] FILE_EXTENSIONS;
  static final String[] MIME_TYPES;
  private Player[] players;
  private InputStream[] resourceStreams;
  private int[] playerFormats;
  private short[] playerSounds;
  private short[] playerUsage;
  private boolean[] playerExclusive;
  private int prefetchedCount;
  private int soundBytes;
  private int volume;
  private int playsLeft;
  public int[] currentRecord;
  public int selectedIndex;
  public int currentId;
  public int[] historyIds;
  public int[] historyArgs;
  public int historySize;
  public int[] menuRecords;
  /** Soft key records; the action of key n is at index 4 + n * 4 + 3. */
  public int[] buttonIds;
  static final Image[] arrowImages;
  static final int[] textBoxWidths;
  static final int[] contentHeights;
  static final int[] textBoxHeights;
  static final int[] scrollPos;
  static char[][] textLines;
  static int[][] lineBreaks;
  static int[][] lineWidths;
  static Image fontImage;
  static Image bannerImage;
  static String fontChars;
  static byte[] glyphData;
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
  static int updateCount;
  static int renderCount;
  static int floodShift;
  static int delayCounter;
  static int ammo;
  static int levelScore;
  static int stockStep;
  static int leftRepeat;
  static int rightRepeat;
  static int burstCount;
  static int stallCount;
  static int timer;
  static int panelSize;
  static int itemWidth;
  static int highestPieceY;
  static int scrollThreshold;
  static int boardLimit;
  static int slideTargetX;
  static int rowLimit;
  static int maxRow;
  static int maxCol;
  static int minCol;
  static int scrollOffset;
  static int scrollSpeed;
  static int scrollLimit;
  static int cursorValue;
  static final int[] uiMotion;
  static int slideOffset;
  static int searchMark;
  static int boardTop;
  static int bonusBase;
  static int bonusRange;
  static int searchTop;
  static final char[] charBuffer;
  static final char[] glyphs;
  static int[] dotOffsets;
  static int[] markOffsets;
  static final int[] landingPiece;
  static final int[] activeBlock;
  static final int[] currentPiece;
  static final int[] nextPiece;
  static final int[] rotatedPiece;
  static int[] groupShape;
  static int[] spriteRecords;
  public static int[] boardCells;
  public static int[] stateFlags;
  public static int[][] cellGroups;
  static int[] openHeap;
  static int[][] pathTable;
  static int[] nodeEstimate;
  static int[][] spawnTable;
  static int[][] waveTable;
  static int[] healthBars;
  static int[][] animFrames;
  static int[] imageIds;
  static int[][] frameOffsets;
  static final Image[] frameImages;
  public static Image[] pageImages;
  static final int[] backdropIds;
  static final int[] worldSpriteIds;
  public static int[] effects;
  public static final int[] musicIds;
  static byte[] scoreInitials;
  static int[] barColors;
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
  public static int[] groupSizes;
  public static int[] rotatedPoint;
  public static int[] conditionResults;
  public static int[] operands;
  public static int[] cellSizes;
  public static int[][] menuTables;
  public static int[] shapeOffsets;
  static Graphics screenGraphics;
  static final int[] directionTable;
  public static int[] conditionScratch;
  public static int[] scores;
  public static int effectOriginX;
  public static int effectOriginY;
  public static boolean effectActive;
  public static Image[] menuImages;
  public static Image cursorImage;
  public static final String[] languageCodes;
  public static int[] highScores;
  public static String storeName;
  public static byte[] saveData;
  public static boolean dataLoaded;
  public static int pendingCommand;
  public static int nextAction;
  public static int currentLevel;
  static Image[] uiImages;
  static int[] renderedTiles;
  static byte[] slotBufferA;
  static boolean scrolling;
  static int pendingKeys;
  static int pendingPressedKeys;
  static int doneMaskLow;
  static int doneMaskHigh;
  static int indicatorA;
  static int indicatorB;
  static int hazardSeq;
  static int inputAccumulator;
  static int effectState;
  static int[] frameIndexes;
  static byte[] cellValues;
  static byte[] cellStates;
  static int[] rowStarts;
  static int[] rowEnds;
  static int[] rowWidths;
  static byte initialsCursor;
  static char[] singleChar;
  static byte frameCounter3;
  static byte[] timeInitials;
  static byte[] barHeights;
  public static int[] pixelBuffer;
  public static Image waveMask;

  static
  {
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
    arrowImages = new Image[3];
    textBoxWidths = new int[16];
    contentHeights = new int[16];
    textBoxHeights = new int[16];
    scrollPos = new int[16];
    textLines = new char[16][];
    lineBreaks = new int[16][];
    lineWidths = new int[16][];
    uiMotion = new int[6];
    charBuffer = new char[7];
    glyphs = new char[8];
    landingPiece = new int[9];
    activeBlock = new int[9];
    currentPiece = new int[9];
    nextPiece = new int[9];
    rotatedPiece = new int[9];
    groupShape = new int[808];
    frameImages = new Image[14];
    imageIds = new int[]
    {
      159, 160, 146, 152, 153, 154, 155, -1, 147, 148, 149, 150, 151, 161, 162, 163, 164, 165, 166,
      167, 157, 158, -1, -1, -1, -1, -1, -1
    };
    pageImages = new Image[28];
    backdropIds = new int[]
    {
      136, 137, 138, 139, 140
    };
    worldSpriteIds = new int[]
    {
      141, 142, 143, 144, 145
    };
    musicIds = new int[]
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
    rotatedPoint = new int[2];
    directionTable = new int[]
    {
      1, 1, 1, -1, -1, -1, -1, 1
    };
    conditionResults = new int[16];
    conditionScratch = new int[16];
    operands = new int[2];
    languageCodes = new String[]
    {
      "en","fr","it","de","es"
    };
    uiImages = new Image[39];
    scrollOffset = 14417920;
    doneMaskLow = -1;
    doneMaskHigh = -1;
    indicatorA = -1;
    indicatorB = -1;
    effectState = -65536;
    singleChar = new char[1];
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
    viewWidth = w;
    viewHeight = h;
  }

  private void initCheatCodes()
  {
    initScreen();
    GameUtil.initialize(1);
    codeCount = 0;
    // codeCount ends at 10 and bounds the search in keyPressed.
    codeSequence = new int[10];
    // each code is a digit sequence, one key per hex nibble
    codeSequence[codeCount++] = 0x783830;
    codeSequence[codeCount++] = 0x783831;
    codeSequence[codeCount++] = 0x783832;
    codeSequence[codeCount++] = 0x783833;
    codeSequence[codeCount++] = 0x783834;
    codeSequence[codeCount++] = 0x783835;
    codeSequence[codeCount++] = 0x783836;
    codeSequence[codeCount++] = 0x783837;
    codeSequence[codeCount++] = 0x783838;
    codeSequence[codeCount++] = 0x783839;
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
      hidePending = false;
      try
      {
        handleState(loadStage);
      }
      catch (IOException e)
      {
      }
      // loadProgress is 0 from startLoadThread until here, and enterActiveMode moves the mode nibble from
      // 0x1, set by startLoadThread, to 0x2.
      loadProgress = 101;
      loadStage = 0;
      enterActiveMode();
    }
  }

  private boolean handleSoftKeys(long mask)
  {
    if ((mask&16384) != 0 && active)
    {
      return triggerSoftKey(0);
    }
    if ((mask&32768) != 0 && active)
    {
      return triggerSoftKey(1);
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
      heldKeyMask = (heldKeyMask & (~releasedKeyMask));
      releasedKeyMask = 0;
      if (hidePending)
      {
        if (handleBack())
        {
          hidePending = false;
          continue;
        }
      }

      // A negative step, or one of half a second or more, skips the input tick. Pressed keys then
      // stay in pressedKeyMask for the next frame.
      if (elapsed >= 0 && elapsed < 500)
      {
        try
        {
          long heldKeys = heldKeyMask;
          long pressedKeys = pressedKeyMask;
          pressedKeyMask = 0;
          // 16384 and 32768 are the masks for key codes -7 and -6. When a soft key is taken, this
          // frame skips both input handling and the repaint.
          if (!handleSoftKeys(pressedKeys))
          {
            if (!screenHidden)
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

      if (!screenHidden)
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
    clearIndicators();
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

  private void enterActiveMode()
  {
    clearKeys();
    setHighBits(0x20000000);
  }

  private void handleCommand(int cmd)
  {
    switch (cmd)
    {
                                // These values carry mode nibble 0x2, as enterActiveMode leaves them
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
        codeKeys = 0;
        break;
    }
    // Each mapped key shifts in one nibble: digits give 0-9, '*' gives 0xa and '#' gives 0xb, so
    // pressing 1 then 2 from a cleared state gives 0x12. Any other key clears the history first
    // and then adds a 0 nibble. Only the last eight keys fit in the int.
    codeKeys = (codeKeys << 4) | cheat;
    int keys = codeKeys;
    // A code matches only when every earlier nibble is 0, so it must follow a clear, an unmapped
    // key or a previous match; leading 0 keys don't hurt. A match sets bit j of enteredCodes, one bit per
    // code, and starts over.
    for (int j = 0; j < codeCount; j++)
    {
      if (codeSequence[j] == keys)
      {
        enteredCodes |= 1 << j;
        codeKeys = 0;
        break;
      }
    }
    int mask = keyMask(key);
    heldKeyMask |= mask;
    pressedKeyMask |= mask;
    // A press after a release in the same frame keeps the key held.
    releasedKeyMask &= ~mask;
  }

  protected final void keyRepeated(int key)
  {
    super.keyRepeated(key);
  }

  public final void keyReleased(int key)
  {
    long mask = keyMask(key);
    releasedKeyMask |= mask;
  }

  long heldKeyMask;
  private void clearKeys()
  {
    // Clears the held, pressed and released masks so no key carries over into a new state.
    pressedKeyMask = heldKeyMask = releasedKeyMask = 0;
  }
  long releasedKeyMask, pressedKeyMask;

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
    midlet.destroyApp(true);
  }
  boolean paused;
  boolean hidePending;
  boolean screenHidden;

  public final void showNotify()
  {
    // hidePending is left set so the game loop still handles the earlier hide through handleBack.
    screenHidden = false;
  }

  public final void hideNotify()
  {
    // Repeated calls do nothing until showNotify clears screenHidden.
    if (screenHidden)
    {
      return;
    }
    screenHidden = true;
    stopSounds();
    hidePending = true;
  }

  private void startLoadThread(int loadStep)
  {
    loadStage = loadStep;
    loadProgress = 0;
    setHighBits(0x10000000);
    Thread t = new Thread(this);
    t.setPriority(5);
    t.start();
  }

  private String getText(int index)
  {
    return midlet.getString(index);
  }

  private void stopRunning()
  {
    paused = false;
  }

  private void setResources(GameUtil gameUtil)
  {
    midlet = gameUtil;
    int maxSounds = 5;
    players = new Player[maxSounds];
    playerSounds = new short[maxSounds];
    playerExclusive = new boolean[maxSounds];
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
    if (id == 0 && !midlet.musicEnabled || id >= 1 && !midlet.soundEnabled || !midlet.musicEnabled && !midlet.soundEnabled || screenHidden || volume <= 0)
    {
      return;
    }
    try
    {
      // Only one sound plays at a time, which is why playsLeft can be a single field shared by all
      // slots.
      stopSounds();
      int index = preparePlayer(soundId);
      playerExclusive[index] = exclusive;
      // Remaining plays, counted down in playerUpdate; -1 loops forever.
      playsLeft = loops;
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
    // Clearing playsLeft first lets the resulting "stopped" events release exclusive players.
    playsLeft = 0;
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
    // stopAllSounds sets playsLeft to 0, so the following "stopped" event releases at once.
    if ((event.equals("endOfMedia") || event.equals("stopped") || event.equals("deviceUnavailable") || event.equals("closed")) && index != -1 && playerExclusive[index])
    {
      if (event.equals("endOfMedia") && playsLeft == -1)
      {
        return;
      }
      if (--playsLeft > 0)
      {
        return;
      }
      playerExclusive[index] = false;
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
    if (index == -1)
    {
      // With every slot holding a sound, the least used one is freed for this one.
      index = 0;
      for (int i = 1; i < 5; i++)
      {
        if (playerUsage[i] < playerUsage[index])
        {
          index = i;
        }
      }
      freeSlot(index);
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
        soundBytes += len;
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

  // Releases the player and drops its sound and data, so the slot is free and the byte total falls.
  private void freeSlot(int index)
  {
    releasePlayer(index);
    players[index] = null;
    playerSounds[index] = 0;
    ByteArrayInputStream data = (ByteArrayInputStream) resourceStreams[index];
    data.reset();
    soundBytes -= data.available();
    resourceStreams[index] = null;
  }

  public final void releaseAllSounds()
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
    while (prefetchedCount >= 16 || soundBytes > 90 * 1024)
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
          if (((state = players[i].getState()) == 300 || state == 400 || soundBytes > 90 * 1024) && playerUsage[i] < minUsage)
          {
            minUsage = playerUsage[selected = i];
          }
        }
      }
      if (selected == -1)
      {
        break;
      }
      freeSlot(selected);
    }
    try
    {
      players[index].prefetch();
      // prefetchedCount counts prefetched players; a failed prefetch leaves it unchanged.
      prefetchedCount++;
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
        // so a failed or no-op deallocate does not lower prefetchedCount.
        if (prefetched && !isPlayingState(player.getState()))
        {
          prefetchedCount--;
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
    historyIds = new int[8];
    historyArgs = new int[8];
  }

  private void initGame()
  {
    initCheatCodes();
    menuRecords = GameUtil.loadIntArray(225);
    clearIndicators();
    active = true;
  }

  private void addSoftKey(int textId, int side, int c, int action)
  {
    int idx = 4;
    // buttonIds holds two four-value records at 4-7 and 8-11 and a counter at 2, so it needs at
    // least 12 entries. A nonzero second value in the first record sends the new event to the
    // second record.
    if (buttonIds[5] != 0)
    {
      idx += 4;
    }
    buttonIds[idx++] = textId;
    buttonIds[idx++] = side;
    buttonIds[idx++] = c;
    buttonIds[idx] = action;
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

    int restoreState;
    int previousState;
    static int fontBaseline;
    public static int eventCount;
    static int slideDirection;
    static int currentBlock;
    static int currentY;
    static int[] indexBuffer;
    static int[] valueBuffer;
    public static int[] boxes;
    public static int[] floodRecord;
    public static int[] ballCells;
    public static int[] barTable;
    public static int[] blinkTable;
    public static int[] eventTable;
    public static int[] blockedAreas;
    public static int[][] levelBlocks;
    public static Image[] blockImages;

    private void resetSoftKeys() {
        if (buttonIds == null) {
            buttonIds = new int[12];
            return;
        }
        for (int i = 0; i < buttonIds.length; i++) {
            buttonIds[i] = 0;
        }
    }

    private boolean triggerSoftKey(int key) {
        // Soft keys act only while the top nibble of flags is 0x2. An action of 0 means the key is
        // unassigned.
        if ((flags & 0xf0000000) != 536870912) return false;
        int action;
        if ((action = buttonIds[4 + key * 4 + 3]) == 0) return false;
        handleInput(action);
        return true;
    }

    public final void commandAction(Command command, Displayable displayable) {}

    private int showMenu(int id, int selection) {
        showMenu(id);
        this.selectedIndex = selection;
        return id;
    }

    private int showMenu(int currentId) {
        heldKeyMask = 0L;
        pressedKeyMask = 0L;
        releasedKeyMask = 0L;
        // Entering a menu from outside menu flags starts a fresh history; moving between menus
        // keeps it.
        if ((flags & 0xf000) != 8192) {
            clearMenuHistory();
            setState(0x2000 | currentId);
        } else {
            clearIndicators();
            setState(0x2000 | currentId);
        }
        this.currentId = currentId;
        currentRecord = readRecord(currentId);
        this.selectedIndex = currentRecord[3];
        int menuFlags = currentRecord[1];
        int itemCount = currentRecord[2];
        // Flag 0x1000 keeps a menu out of the history, so back skips it.
        if ((menuFlags & 0x1000) == 0) {
            historyIds[historySize++] = currentId;
        }
        if ((menuFlags & 0xf00) == 256) {
            switch (menuFlags & 0xff) {
                case 3:
                    addSoftKey(1027, 2, 0, 524288);
                    break;
                default:
                    // A back key is offered only when there is an earlier menu to return to.
                    if (historySize > 1) {
                        addSoftKey(1029, 1, 0, 1048576);
                        addSoftKey(1027, 2, 0, 524288);
                        break;
                    }
                    addSoftKey(1029, 1, 0, 1048576);
                    break;
            }
        } else if ((menuFlags & 0xf00) == 512) {
            // Two soft key records follow the menu items
            int first;
            // Items take 4 ints each after a 4-int header, so with 3 items the key records start
            // at 16 and 20.
            int second = (first = 4 + itemCount * 4) + 4;
            addSoftKey(currentRecord[first + 0], currentRecord[first + 1], currentRecord[first + 2], currentRecord[first + 3]);
            addSoftKey(currentRecord[second + 0], currentRecord[second + 1], currentRecord[second + 2], currentRecord[second + 3]);
        }
        if ((this.flags & 0xf0000000) == 536870912) {
            screenHidden = true;
        }
        return currentId;
    }

    private void menuBack() {
        if (historySize > 1) {
            historySize--;
            // Two steps back: one drops the current menu, the next reaches the previous one, which
            // showMenu pushes again. With history [A, B, C] this reopens B at index 1 with the
            // selection saved in historyArgs[1].
            historySize--;
            showMenu(historyIds[historySize], historyArgs[historySize]);
        }
    }

    private void clearMenuHistory() {
        historySize = 0;
    }

    private void handleAction(int action) {
        // The high 16 bits pick the action kind and the low 16 bits carry its argument. A value
        // with two kind bits set matches no case and does nothing.
        switch (action & ~0xffff) {
            case 65536:
                setState(4098);
                return;
            case 131072:
                setState(action & 0xffff);
                return;
            case 262144:
                showMenu(action & 0xffff);
                return;
            case 524288:
                menuBack();
                return;
            case 1048576:
                // An argument of 0 keeps the current selection.
                if ((action & 0xffff) > 0) {
                    this.selectedIndex = action & 0xffff;
                }
                selectMenuItem(this.selectedIndex);
                return;
            case 2097152:
                // Unlike 0x400000, this clears restoreState before entering flags 0x3000.
                restoreState = 0;
                setState(12288);
                return;
            case 4194304:
                setState(12288);
                return;
            case 8388608:
                shutdown();
                return;
            case 16777216:
                // With no save and no running game, this turns into the new-game action.
                if (!hasSaveData() && !active) {
                    handleInput(2097152);
                    return;
                }
                handleInput(-1);
                return;
            case 33554432:
                if (active) {
                    stopRunning();
                }
                midlet.reset();
                clearMenuHistory();
                returnToTitle();
                return;
            case 67108864: {
                // Bits 8-15 name the option; each call steps it to its next value.
                int option = (action & 0xff00) >> 8;
                midlet.setOption(option, midlet.nextOptionValue(option));
                return;
            }
            default:
                return;
        }
    }

    private void selectMenuItem(int index) {
        if ((currentRecord[1] & 0x1000) == 0) {
            // The chosen index is saved in this menu's history slot so menuBack can restore it.
            historyArgs[historySize - 1] = index;
        }
        handleInput(currentRecord[4 + index * 4 + 3]);
    }

    private void updateState(long elapsed, int stateId, long keys, long keysPressed) {
        if (stateId == 4097) {
            showMenu(-1);
            resumeGame();
            return;
        }
        if (stateId == 536875012) {
            // Leaves only after 4 seconds of animation and a positive keysPressed mask.
            if (animTime > 4000L && keysPressed > 0L) {
                returnToTitle();
                return;
            }
        } else if ((stateId & 0xf000) == 8192 || stateId == 536875009) {
            switch (stateId & 0xf0000000) {
                case 0:
                    resumeGame();
                    break;
                default:
                    break;
            }
            return;
        }
        // Matches 0x3000 states whose top nibble is 0.
        if ((stateId & 0xf000f000) == 12288) {
            // 262284 is 0x4008C, the open-menu action for record 140.
            addSoftKey(43, 2, 0, 262284);
        }
        handleCommand(stateId);
    }

    private void prepareData(GameUtil data) {
        initSession(data);
    }

    private void loadData(GameUtil data) throws IOException {
        prepareData(data);
    }

    private void initData(GameUtil data) throws IOException {
        loadData(data);
    }

    private static void setArrowImages(Image up, Image down, Image side) {
        arrowImages[0] = up;
        arrowImages[1] = down;
        arrowImages[2] = side;
    }

    private void setTextFromId(int slot, int recordId, int width) {
        String text = getText(recordId);
        layoutText(slot, text, width);
    }

    private void layoutText(int slot, String text, int width) {
        textLines[slot] = text.toCharArray();
        int spaceWidth = measureChar(' ');

        // Pass 0 only counts lines so the arrays can be sized. Pass 1 repeats the same break
        // decisions to fill them, so both passes must break identically or line indexes run past
        // the arrays.
        for (int pass = 0; pass < 2; pass++) {
            int line = -1;
            int lineWidth = 0;
            int wordWidth = 0;
            for (int pos = 0; pos < textLines[slot].length; pos++) {
                if (textLines[slot][pos] != ' ' && textLines[slot][pos] != '\n')
                    wordWidth += measureChar(textLines[slot][pos]);
                // A word ends at a space, newline, '_' or the last character. '~' is not a break,
                // so it holds words together and only becomes a space after layout.
                if (pos == textLines[slot].length - 1
                        || textLines[slot][pos] == ' ' || textLines[slot][pos] == '\n'
                        || textLines[slot][pos] == '_') {
                    // The first word always opens a line. Later words join it only if the line
                    // width plus the word plus one space still fits.
                    if (line != -1
                            && (pass == 0 ? lineWidth : lineWidths[slot][line]) + wordWidth + spaceWidth <= width) {
                        if (pass == 1) lineWidths[slot][line] += spaceWidth;
                        else lineWidth += spaceWidth;
                    } else {
                        line++;
                        lineWidth = 0;
                    }
                    if (pass == 1) {
                        lineWidths[slot][line] += wordWidth;
                        // The break character itself is recorded as the last index of this line.
                        lineBreaks[slot][line + 1] = pos;
                    } else {
                        lineWidth += wordWidth;
                    }
                    if (textLines[slot][pos] == '\n') {
                        line++;
                        lineWidth = 0;
                    }
                    wordWidth = 0;
                }
            }
            if (pass == 0) {
                lineWidths[slot] = new int[line + 1];
                lineBreaks[slot] = new int[line + 2];
                // Each entry holds the index before a line, so line 0 starts at -1 + 1 = 0. For
                // "ab cd" broken after the space the table is {-1, 2, 4}: line 0 is chars 0..2 and
                // line 1 is chars 3..4.
                lineBreaks[slot][0] = -1;
            }
        }
        for (int i = 0; i < textLines[slot].length; i++) {
            if (textLines[slot][i] == '~') textLines[slot][i] = ' ';
        }
        for (int line = 0; line < lineWidths[slot].length; line++) {
            int length  = lineBreaks[slot][line + 1] - lineBreaks[slot][line];
            int startPos = lineBreaks[slot][line] + 1;
            // The '_' check runs before the space check. A line-ending '_' shows as '-', while a
            // line-ending space becomes '_' and then '|' below.
            if (textLines[slot][startPos + length - 1] == '_') textLines[slot][startPos + length - 1] = '-';
            if (textLines[slot][startPos + length - 1] == ' ') textLines[slot][startPos + length - 1] = '_';
        }
        for (int i = 0; i < textLines[slot].length; i++) {
            if (textLines[slot][i] == '_') textLines[slot][i] = '|';
        }
        textBoxWidths[slot] = width;
        // One font height per line: 3 lines at 12 px give 36.
        contentHeights[slot] = getFontHeight() * lineWidths[slot].length;
        resetScroll(slot);
    }

    private void drawTextBox(int slot, Graphics g, int px, int py, int height, int anchor,
                             boolean showArrows) {
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        // scrollDown and drawArrow read this height, so scrolling is limited by the last drawn box
        // height.
        textBoxHeights[slot] = height;
        g.clipRect(px, py, textBoxWidths[slot], height);
        int lineHeight = getFontHeight();
        // Shorter content is centred vertically: height 40 and content 20 give (40 - 20) >> 1 =
        // 10. Taller content starts at the top and scrolls.
        int drawY = py + max(height - contentHeights[slot] >> 1, 0) - scrollPos[slot];
        for (int line = 0; line < lineWidths[slot].length; line++) {
            // Lines wholly outside the box are skipped; partly visible ones are drawn and cut by
            // the clip.
            if (drawY > py - lineHeight && drawY < py + height) {
                int start  = lineBreaks[slot][line] + 1;
                int length = lineBreaks[slot][line + 1] - lineBreaks[slot][line];
                int lx = px;
                switch (anchor & 0xd) {
                    case 1: // HCENTER
                        // The shift binds looser than the minus, so this is (box width - line
                        // width) / 2.
                        lx += textBoxWidths[slot] - measureChars(textLines[slot], start, length) >> 1;
                        break;
                    case 8: // RIGHT
                        lx += textBoxWidths[slot] - measureChars(textLines[slot], start, length);
                        break;
                }
                drawCharsAligned(g, textLines[slot], start, length, lx, drawY, 20); // TOP | LEFT
            }
            drawY += lineHeight;
        }

        int arrowMargin = 1;
        if (showArrows) {
            int ah = arrowImages[2].getHeight(), aw = arrowImages[2].getWidth();
            // The upper half of the image sits above the box and its lower half below it, each
            // clipped to half the image height.
            g.setClip(px + (textBoxWidths[slot] >> 1) - (aw >> 1), py - (ah >> 1), aw, ah >> 1);
            g.drawImage(arrowImages[2], px + (textBoxWidths[slot] >> 1), py - (ah >> 1), 17);
            g.setClip(px + (textBoxWidths[slot] >> 1) - (aw >> 1), py + height, aw, ah >> 1);
            g.drawImage(arrowImages[2], px + (textBoxWidths[slot] >> 1), py + height - (ah >> 1), 17);
            arrowMargin = 6;
        }
        if (isOverflowing(slot, height)) {
            drawArrow(slot, g, px + (textBoxWidths[slot] >> 1), py - arrowMargin, 1); // top arrow
            drawArrow(slot, g, px + (textBoxWidths[slot] >> 1), py + height + arrowMargin, 0); // bottom arrow
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private static boolean isOverflowing(int slot, int height) {
        return height < contentHeights[slot];
    }

    private int arrowReserve(int slot, int height, boolean showArrows) {
        int reserve = 0;
        // Reserves room for the half images outside the box, or for the scroll arrows when content
        // overflows.
        if (showArrows) reserve = (arrowImages[2].getHeight() >> 1) + 3;
        else if (isOverflowing(slot, height)) reserve = arrowImages[0].getHeight() + 1;
        return reserve;
    }

    private static int lineCount(int slot) {
        // A slot never laid out counts as 0 lines.
        return lineWidths[slot] != null ? lineWidths[slot].length : 0;
    }

    private static void drawArrow(int slot, Graphics graphics, int x, int y, int direction) {
        // Direction 0 is the bottom arrow, hidden once the end is reached; direction 1 is the top
        // arrow, hidden at scroll 0. Both are hidden when all content fits.
        if (direction == 0 && (contentHeights[slot] < textBoxHeights[slot] || textBoxHeights[slot] + scrollPos[slot] == contentHeights[slot]))
            return;
        if (direction == 1 && (contentHeights[slot] < textBoxHeights[slot] || scrollPos[slot] == 0))
            return;
        int w = arrowImages[0].getWidth(), h = arrowImages[0].getHeight();
        // animation bit: 0 or 1 based on elapsed time
        int bit = ((int) System.currentTimeMillis() >> 9) & 1; // toggles every ~512 ms
        int cx = x - (w >> 2), cy = y - (direction == 1 ? h : 0);
        graphics.setClip(cx, cy, w >> 1, h);
        // The icon holds two frames side by side. The clip shows half the width and the offset
        // picks the frame.
        graphics.drawImage(arrowImages[0 + direction], cx - bit * (w >> 1), cy, 20); // TOP | LEFT
    }

    private static void resetScroll(int slot) {
        scrollPos[slot] = 0;
    }

    private static void scrollUp(int slot) {
        scrollPos[slot] -= 4;
        if (scrollPos[slot] < 0) scrollPos[slot] = 0;
    }

    private static void scrollDown(int slot) {
        scrollPos[slot] += 4;
        // With content 100 and height 40, scrolling stops at 60.
        if (scrollPos[slot] > max(0, contentHeights[slot] - textBoxHeights[slot])) {
            scrollPos[slot] = max(0, contentHeights[slot] - textBoxHeights[slot]);
        }
    }

    private void handleScrollKeys(int slot, long keyMask) {
        if ((keyMask & 0x40004L) != 0L) scrollUp(slot);
        if ((keyMask & 0x80100L) != 0L) scrollDown(slot);
    }

    private static void clearTextSlots() {
        for (int i = 0; i < 16; i++) {
            textLines[i] = null;
            lineBreaks[i] = null;
            lineWidths[i] = null;
        }
    }

    private void loadFont(int resourceId) {
        try {
            // Stream layout: int image resource id, byte baseline, byte height, UTF glyph
            // characters, then 4 bytes per glyph. An IOException is swallowed, and fields read
            // before it keep their new values.
            DataInputStream in = openDataStream(resourceId);
            int imgResId = in.readInt();
            fontBaseline = in.readByte();
            fontHeight = in.readByte();
            fontChars = in.readUTF();
            glyphData = new byte[fontChars.length() << 2];
            in.readFully(glyphData);
            fontImage = loadImage(imgResId);
            bannerImage = loadImage(222);
        } catch (IOException ignored) {
        }
    }

    private static char fontCharAt(int index) {
        return fontChars.charAt(index);
    }

    private void drawChars(Graphics g, char[] chars, int x, int y, int anchor) {
        drawCharsAligned(g, chars, 0, chars.length, x, y, anchor);
    }

    private void drawCharsAligned(Graphics g, char[] chars, int offset, int length,
                                  int x, int y, int anchor) {
        if (chars == null) return;
        if (anchor == 0) anchor = 20; // default TOP | LEFT
        // LCDUI anchors: 2 is VCENTER, 32 BOTTOM, 64 BASELINE. TOP needs no shift.
        switch (anchor & 0x72) {
            case 2: // VCENTER
                y -= getFontHeight() >> 1;
                break;
            case 32: // BOTTOM
                y -= getFontHeight();
                break;
            case 64: // BASELINE
                y -= getFontBaseline();
                break;
        }
        switch (anchor & 13) {
            case 1: // HCENTER
                x -= measureChars(chars, offset, length) >> 1;
                break;
            case 8: // RIGHT
                x -= measureChars(chars, offset, length);
                break;
        }

        if (fontImage == null) return;
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            int idx = fontChars.indexOf(chars[i]);
            // Characters missing from the font draw nothing and advance 0, the same as in
            // measureChars.
            if (idx != -1) {
                int gx = glyphData[(idx << 2) + 0] & 0xFF;
                int gy = glyphData[(idx << 2) + 1] & 0xFF;
                int gw = glyphData[(idx << 2) + 2] & 0xFF;
                int adv = glyphData[(idx << 2) + 3] & 0xFF;
                // Each glyph record is 4 bytes: x and y in the font image, drawn width and
                // advance. Clipping to the glyph box and shifting the whole image leaves only that
                // glyph visible.
                g.clipRect(x, y, gw, fontHeight);
                g.drawImage(fontImage, x - gx, y - gy, 20); // TOP | LEFT
                // The clip is restored after every glyph because clipRect only narrows it.
                g.setClip(clipX, clipY, clipW, clipH);
                if (chars[i] == 'A' || chars[i] == 'Q' || chars[i] == 'H' || chars[i] == 'R') {
                    g.drawImage(bannerImage, x + 3, y + 12, 20);
                } else if (chars[i] == 'M') {
                    g.drawImage(bannerImage, x + 6, y + 12, 20);
                }
                x += adv;
            }
        }
    }

    private void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s != null) drawChars(g, s.toCharArray(), x, y, anchor);
    }

    private static int measureChars(char[] chars, int offset, int length) {
        if (fontChars == null) return 0;
        int width = 0;
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            int idx = fontChars.indexOf(chars[i]);
            width += idx == -1 ? 0 : glyphData[(idx << 2) + 3];
        }
        return width;
    }

    private static int measureChar(char c) {
        int idx;
        // Unlike measureChars, this needs fontChars set by a loadFont call that got past readUTF.
        if ((idx = fontChars.indexOf(c)) == -1) return 0;
        return glyphData[(idx << 2) + 3];
    }

    private int measureString(String s) {
        char[] chars = s.toCharArray();
        return measureChars(chars, 0, chars.length);
    }

    private static int getFontHeight() {
        return fontHeight;
    }

    private static int getFontBaseline() {
        return fontBaseline;
    }

    private int loadDataBlock(final int resourceKey, int[] data, int offset) {
        int typeIndex = resourceKey >> 16 & 65535;
        int size = dataBlockSize(resourceKey, data, offset);
        int[] block = levelBlocks[typeIndex];
        // With a size of 0 the array is unchanged, and the post-processing below runs again on its
        // last record.
        if (size != 0) {
            // Each call copies into a fresh, longer array, so references to the old array miss
            // later blocks. The static fields below are reassigned to the new one.
            block = new int[levelBlocks[typeIndex].length + size];
            System.arraycopy(levelBlocks[typeIndex], 0, block, 0, levelBlocks[typeIndex].length);
            System.arraycopy(data, offset, block, levelBlocks[typeIndex].length, size);
            levelBlocks[typeIndex] = block;
        }

        switch (typeIndex) {
            case 1:
                ballCells = block;
                // In the appended 9-int record, [5] * 14 + [4] gives the index passed to
                // cellToPixelX and cellToPixelY.
                ballCells[ballCells.length - 9 + 1] = cellToPixelX(ballCells[ballCells.length - 9 + 5] * 14 + ballCells[ballCells.length - 9 + 4]);
                ballCells[ballCells.length - 9 + 2] = cellToPixelY(ballCells[ballCells.length - 9 + 5] * 14 + ballCells[ballCells.length - 9 + 4]);
                ballCells[ballCells.length - 9 + 3] = ballCells[ballCells.length - 9 + 2];
                ballCells[ballCells.length - 9 + 7] = this.sumBlockSizes(ballCells[ballCells.length - 9 + 6]);
                break;
            case 2:
                eventTable = block;
                break;
            case 5:
                bonusData = block;
                scalePosition(bonusData, bonusData.length - 7 + 1);
                break;
            case 6:
                boardCells = block;
                scalePosition(boardCells, boardCells.length - 4 + 1);
                break;
            case 7:
                boxes = block;
                scalePosition(boxes, boxes.length - 22 + 1);
                break;
            case 8:
                effects = block;
                scalePosition(effects, effects.length - 16 + 1);
                break;
            case 9:
                // Indices 4-6 count from the array start, so only the first record of this type is
                // scaled.
                block[4] = scaleY(block[4]);
                block[5] = scaleY(block[5]);
                block[6] = scaleY(block[6]);
                stateFlags = block;
                levelBlocks[typeIndex] = block;
                break;
            case 10:
                effectPool = block;
                scalePosition(effectPool, effectPool.length - 6 + 1);
                break;
            case 11:
                blockedAreas = block;
                blockedAreas[blockedAreas.length - 8 + 1] = cellToPixelX(blockedAreas[blockedAreas.length - 8 + 4] * 14 + blockedAreas[blockedAreas.length - 8 + 3]);
                blockedAreas[blockedAreas.length - 8 + 2] = cellToPixelY(blockedAreas[blockedAreas.length - 8 + 4] * 14 + blockedAreas[blockedAreas.length - 8 + 3]);
                break;
            case 12:
                barTable = block;
                // length - size is the start of the appended block.
                clearLowNibble(barTable, barTable.length - size);
                rotateSprite(barTable, barTable.length - size);
                buildRotations(barTable, barTable.length - size);
                break;
            case 13:
                blinkTable = block;
                break;
            case 14:
                listTable = block;
                break;
            case 15:
                floodRecord = block;
                scalePosition(floodRecord, floodRecord.length - 5 + 1);
                // * 307 >> 8 scales by about 1.2: 100 gives 119.
                floodRecord[floodRecord.length - 5 + 3] = floodRecord[floodRecord.length - 5 + 3] * 307 >> 8;
                break;
            default:
                break;
        }

        return size;
    }

    private static int dataBlockSize(int resourceKey, int[] data, int offset) {
        int typeIndex = resourceKey >> 16 & 65535;
        int size = groupSizes[typeIndex];
        switch (typeIndex) {
            case 2:
                // Sizes depend on counts inside the block: type 2 is 3 + 2n, type 12 is 24 + 4n²
                // (n = 3 gives 60), type 13 is 2 + 2n, type 14 is 3 plus two counts. Other types
                // use groupSizes.
                size = data[offset + 2] * 2 + 3;
                break;
            case 12:
                size = data[offset + 7] * data[offset + 7] * 4 + 24;
                break;
            case 13:
                size = data[offset + 1] * 2 + 2;
                break;
            case 14:
                size = data[offset + 1] + data[offset + 2] + 3;
        }

        return size;
    }

    private void scalePosition(int[] data, int index) {
        data[index] = scaleX(data[index]);
        data[index + 1] = scaleY(data[index + 1]);
    }

    private static int scaleX(int value) {
        // 3072 >> 8 is a factor of 12: 5 gives 60. Values above about 699,050 overflow the
        // multiplication.
        return value * 3072 >> 8;
    }

    private static int scaleY(int value) {
        return value * 3072 >> 8;
    }

    private static void scaleCell(int[] data, int index) {
        data[index] = 12 * data[index];
    }

    protected final int sumBlockSizes(int key) {
        int offset = 0;
        // The low 16 bits of key give the block number and the high 16 bits the type. Block sizes
        // vary, so the offset comes from walking every earlier block.
        for (int block = 0; block < (key & 0xffff); block++) {
            offset += dataBlockSize(key, levelBlocks[key >> 16 & 0xffff], offset);
        }
        return offset;
    }

    /** Moves the high nibble down into cells whose low nibble is empty. */
    private static void clearLowNibble(int[] data, int offset) {
        // Covers the n² grid ints from offset + 24, where n is the int at offset + 7.
        int count = data[offset + 7] * data[offset + 7];
        for (int i = offset + 24; i < offset + 24 + count; i++) {
            // A cell with only a high nibble gets it moved down; its other bits are dropped.
            if ((data[i] >> 4 & 0xf) != 0 && (data[i] & 0xf) == 0) {
                data[i] = data[i] >> 4 & 0xf;
            }
        }
    }

    private int[] readRecord(int recordOffset) {
        // Record layout: [1] flags, [2] item count, [3] initial selection, then 4 ints per item
        // with the action last.
        int rowCount = menuRecords[recordOffset + 2];
        int size = rowCount * 4 + 4;
        // Flag 0x200 adds two 4-int soft key records after the items. The copy stops at the end of
        // menuRecords and the rest of buf stays 0.
        if ((menuRecords[recordOffset + 1] & 512) != 0) size += 8;
        int[] buf = new int[size];
        System.arraycopy(menuRecords, recordOffset, buf, 0, Math.min(size, menuRecords.length - recordOffset));
        return buf;
    }

    private static int absolute(int value) {
        if (value < 0) value = -value;
        return value;
    }

    private static int min(final int first, final int second) {
        return first < second ? first : second;
    }

    private static int max(final int first, final int second) {
        return first > second ? first : second;
    }

    private void init(GameUtil data) throws IOException {
        initData(data);
        // The canvas is published only after data init succeeds. An IOException leaves
        // GameUtil.canvas unchanged.
        GameUtil.canvas = this;
    }

    public final void advanceLoadProgress() {
        ++loadProgress;
    }
    static int cameraX;
    static int cameraY;
    static int cameraMin;
    static int currentIndex;
    static int elapsed;
    static int level;
    static int[] boardGrid;
    static int[] cellVisited;
    static int[] bufferB;
    public static int[][] pieceTable;
    static int[][] markGrid;
    static int[] nodeX;
    static int[] nodeY;
    static int[][] parentX;
    static int[][] parentY;
    static int[] nodeScore;
    static int[][] costGrid;
    static int[][] creaturePaths;
    static byte[] blockData;
    static int[] tiltValues;
    static int[] mobEntities;
    static int[] towerEntities;
    static int[] flagTable;
    static int[] levelSizes;

    // Rotates each of the three square grids a quarter turn into the following block,
    // advancing the direction stored in each non-zero nibble (1..4).
    private static void rotateSprite(int[] data, int base) {
        int size = data[base + 7];
        int area = size * size;
        int srcBase = base + 24;
        int dstBase = srcBase + area;

        // Each pass reads the block the previous pass just wrote, so the grids are chained: one
        // call fills the three blocks after the first with the 90, 180 and 270 degree turns. Data
        // must hold four blocks from base + 24; for size 3 the blocks start at base + 24, 33, 42
        // and 51.
        for (int pass = 0; pass < 3; pass++) {
            for (int row = 0; row < size; row++) {
                for (int col = 0; col < size; col++) {
                    // Clockwise quarter turn: with size 3, the cell at row 0, col 0 lands at index
                    // 2, the top-right corner.
                    int dstIndex = col * size + (size - row - 1);
                    data[dstBase + dstIndex] = data[srcBase + (row * size + col)];

                    if ((data[dstBase + dstIndex] >> 4 & 0xf) > 0) {
                        int nibble = data[dstBase + dstIndex] >> 4 & 0xf;
                        // Non-zero directions cycle 1, 2, 3, 4, 1; a zero nibble stays zero.
                        if (++nibble > 4) nibble = 1;
                        data[dstBase + dstIndex] = nibble << 4 | data[dstBase + dstIndex] & 0xf;
                    }

                    if ((data[dstBase + dstIndex] & 0xf) > 0) {
                        int nibble = data[dstBase + dstIndex] & 0xf;
                        if (++nibble > 4) nibble = 1;
                        data[dstBase + dstIndex] = data[dstBase + dstIndex] & 0xf0 | nibble;
                    }
                }
            }
            srcBase += area;
            dstBase += area;
        }
    }

    private static int blockSize(int[] table, int index, int[] frames) {
        return frames[table[index + 7] + 7];
    }

    /**
     * The offset and tilt tables must be loaded before drawSprite uses them, and the level starts
     * last so that it finds the tables, images and counters already in place.
     */
    private void loadResources(int level) {
        markOffsets = GameUtil.loadArray(207); loadProgress++;
        dotOffsets  = GameUtil.loadArray(206); loadProgress++;
        tiltValues  = GameUtil.loadArray(205); loadProgress++;
        blockData = loadBytes(128);
        loadIcons();
        initStateCounts();
        AssetLoader.init();
        loadTables();
        initParticles();
        startLevel(level);
    }

    private void startLevel(int newPhase) {
        resetLevelState();  loadProgress++;
        // initCellGroups must run before initExtraGroup, because it allocates levelBlocks and
        // groupSizes, which initExtraGroup writes into.
        initCellGroups(); loadProgress++;
        initExtraGroup(); loadProgress++;
        resetHudSlides();
        loadProgress++;
        phase      = newPhase;
        baseIndex = 0;
        // spriteRecords is allocated by initStateCounts, which must run before this.
        spriteRecords[18] = 0;
        // Per-level arrays are dropped here and allocated again when the level is built.
        boardGrid = null;
        openHeap = null;
        markGrid = null;
        nodeX = null;
        nodeY = null;
        parentX = null;
        parentY = null;
        nodeScore = null;
        costGrid = null;
        nodeEstimate = null;
        creaturePaths = null;
    }

    private static void loadTables() {
        cellSizes  = GameUtil.loadArray(215);
        altColors  = GameUtil.loadArray(216);
        palette = GameUtil.loadArray(217);
        flagTable  = GameUtil.loadArray(219);
        levelSizes = GameUtil.loadArray(218);

        pieceTable = new int[3][24];
        for (int index = 0; index < 3; index++) {
            int value = cellSizes[index];

            // Every entry is either 0 or the cell size for that row, so cellSizes must hold at
            // least three values. The rows allocated above are replaced here.
            pieceTable[index] = new int[]{0, 0, value, value, 0, value, 0, 0, value, 0, 0, value, 0, 0, value, 0, value, value, value, 0, value, value, 0, value};
        }
    }

    private Image[] buildPageImages() {

        for (int index = 0; index < 28; index++) {
            // -1 marks a slot with no image; such slots keep their previous contents. imageIds and
            // pageImages must both hold at least 28 entries.
            if (imageIds[index] != -1) {
                pageImages[index] = loadImage(imageIds[index]);
                loadProgress++;
            }
        }

        return pageImages;
    }

    private void loadIcons() {
        pageImages = buildPageImages();

        // A failed load skips the rest of this block, so the slots from that one on keep their
        // previous contents.
        try {
            frameImages[8]  = loadImage(172); loadProgress++;
            frameImages[9]  = loadImage(168); loadProgress++;
            frameImages[10] = loadImage(169); loadProgress++;
            frameImages[11] = loadImage(171); loadProgress++;
            frameImages[12] = loadImage(170); loadProgress++;
            frameImages[13] = loadImage(173); loadProgress++;
        } catch (Exception e) {}

        // Colour values are ARGB ints; -16777216 is opaque black.
        frameImages[0] = createSolidImage(20, 20, 14548923);
        Graphics gfxPiece = frameImages[0].getGraphics();
        loadProgress++;
        drawBevelButton(gfxPiece, 0, 0, 20, 20, 0, -16777216);
        loadProgress++;
        frameImages[1] = createSolidImage(64, 20, 14548923);
        Graphics gfxScore = frameImages[1].getGraphics();
        drawBevelButton(gfxScore, 0, 0, 64, 20, 0, -12889709);
        loadProgress++;
        frameImages[2] = createSolidImage(30, 16, 14548923);
        Graphics gfxCount = frameImages[2].getGraphics();
        drawBevelButton(gfxCount, 0, 0, 30, 16, 0, -12889709);
        // Minus binds tighter than the shift, so the icon is centred vertically: an icon 10 high
        // is drawn at y = 3. Anchor 20 is TOP | LEFT.
        gfxCount.drawImage(frameImages[10], 2, 16 - frameImages[10].getHeight() >> 1, 20);
        frameImages[3] = createSolidImage(30, 16, 14548923);
        Graphics gfxCountRed = frameImages[3].getGraphics();
        drawBevelButton(gfxCountRed, 0, 0, 30, 16, 0, -65536);
        gfxCountRed.drawImage(frameImages[10], 2, 16 - frameImages[10].getHeight() >> 1, 20);
        loadProgress++;
        frameImages[4] = createSolidImage(30, 16, 14548923);
        Graphics gfxSheet = frameImages[4].getGraphics();
        drawBevelButton(gfxSheet, 0, 0, 30, 16, 0, -12889709);
        loadProgress++;
        frameImages[5] = createSolidImage(46, 20, 14548923);
        Graphics gfxTimer = frameImages[5].getGraphics();
        drawBevelButton(gfxTimer, 0, 0, 46, 20, 0, -12889709);
        loadProgress++;
        frameImages[6] = createSolidImage(38, 20, 14548923);
        Graphics gfxLevel = frameImages[6].getGraphics();
        drawBevelButton(gfxLevel, 0, 0, 38, 20, 0, -12889709);
        gfxLevel.drawImage(frameImages[11], 4, 20 - frameImages[11].getHeight() >> 1, 20);
        loadProgress++;
    }

    private void saveState(DataOutputStream stream) throws Exception {
        stream.writeLong(idleTime);
        stream.writeLong(elapsedMillis);
        stream.writeInt(phase);
        stream.writeInt(baseIndex);
        stream.writeInt(updateCount);
        stream.writeInt(renderCount);
        stream.writeInt(floodShift);
        stream.writeInt(delayCounter);
        stream.writeInt(ammo);
        stream.writeInt(levelScore);
        stream.writeInt(stockStep);
        stream.writeInt(stallCount);
        stream.writeInt(cameraX);
        stream.writeInt(cameraY);
        stream.writeInt(boardTop);
        stream.writeInt(currentBlock);
        stream.writeInt(cameraMin);
        stream.writeInt(currentIndex);
        stream.writeInt(elapsed);
        stream.writeInt(panelSize);
        stream.writeInt(itemWidth);
        stream.writeInt(highestPieceY);
        stream.writeInt(scrollThreshold);
        stream.writeInt(boardLimit);
        stream.writeInt(level);
        stream.writeInt(hazardSeq);
        stream.writeInt(slideTargetX);
        writeSparse(stream, uiMotion);
        writeSparse(stream, boardGrid);
        writeSparse(stream, currentPiece);
        writeSparse(stream, nextPiece);
        writeSparse(stream, landingPiece);
        writeSparse(stream, bufferB);
        writeSparse(stream, spriteRecords);
        writeSparse(stream, mobEntities);
        writeSparse(stream, towerEntities);

        for (int index = 0; index < levelBlocks.length; index++) {
            writeSparse(stream, levelBlocks[index]);
        }

    }

    // Writes the length, the number of non-zero entries, then an index/value pair for each of them.
    private static void writeSparse(DataOutputStream stream, int[] values) throws IOException {
        if (values == null || values.length == 0) {
            stream.writeInt(0);
            return;
        }
        // For {0, 5, 0, 7} this writes 4, 2, then 1, 5 and 3, 7. A null array and an empty one are
        // both written as a single 0.
        stream.writeInt(values.length);
        int count = 0;

        for (int index = 0; index < values.length; index++) {
            if (values[index] != 0) {
                count++;
            }
        }

        stream.writeInt(count);

        for (int index = 0; index < values.length; index++) {
            if (values[index] != 0) {
                stream.writeInt(index);
                stream.writeInt(values[index]);
            }
        }

    }

    private void loadState(DataInputStream stream) throws Exception {
        // The read order must match saveState field for field; any change to one must be made to
        // the other.
        idleTime = stream.readLong();
        elapsedMillis = stream.readLong();
        phase = stream.readInt();
        baseIndex   = stream.readInt();
        updateCount = stream.readInt();
        renderCount     = stream.readInt();
        floodShift = stream.readInt();
        delayCounter = stream.readInt();
        ammo       = stream.readInt();
        levelScore  = stream.readInt();
        stockStep      = stream.readInt();
        stallCount      = stream.readInt();
        cameraX     = stream.readInt();
        cameraY     = stream.readInt();
        boardTop         = stream.readInt();
        currentBlock       = stream.readInt();
        cameraMin        = stream.readInt();
        currentIndex    = stream.readInt();
        elapsed        = stream.readInt();
        panelSize          = stream.readInt();
        itemWidth    = stream.readInt();
        highestPieceY   = stream.readInt();
        scrollThreshold     = stream.readInt();
        boardLimit      = stream.readInt();
        level     = stream.readInt();
        hazardSeq    = stream.readInt();
        slideTargetX   = stream.readInt();
        // uiMotion, currentPiece, nextPiece and landingPiece are final, so the return value is
        // dropped. They load in place only when the stored length equals their current length;
        // otherwise the data goes into a new array that is discarded.
        readSparse(stream, uiMotion);
        // A stored length of 0 returns the argument unchanged, so a null or empty array saved by
        // writeSparse keeps the current value on load rather than becoming null.
        boardGrid = readSparse(stream, boardGrid);
        readSparse(stream, currentPiece);
        readSparse(stream, nextPiece);
        readSparse(stream, landingPiece);
        bufferB = readSparse(stream, bufferB);
        spriteRecords = readSparse(stream, spriteRecords);
        mobEntities = readSparse(stream, mobEntities);
        towerEntities = readSparse(stream, towerEntities);

        for (int index = 0; index < levelBlocks.length; index++) {
            levelBlocks[index] = readSparse(stream, levelBlocks[index]);
        }

        // readSparse may return a new array, so the named aliases are pointed back at the
        // levelBlocks entries after loading.
        boardCells = levelBlocks[6];
        boxes        = levelBlocks[7];
        stateFlags       = levelBlocks[9];
        floodRecord        = levelBlocks[15];
        ballCells        = levelBlocks[1];
        blinkTable     = levelBlocks[13];
        eventTable     = levelBlocks[2];
        blockedAreas  = levelBlocks[11];
        effects        = levelBlocks[8];
        effectPool   = levelBlocks[10];
        listTable = levelBlocks[14];
        bonusData        = levelBlocks[5];
        barTable = levelBlocks[12];
        // Labels and the menu are not part of the stream; they are rebuilt from the loaded phase
        // bits and baseIndex.
        if ((phase & 0x400) != 0) {
            addLabels(0, baseIndex, 136);
            addLabels(1, baseIndex, 144);
            addLabels(2, baseIndex, 144);
        }

        if ((phase & 0x40) != 0) {
            buildMenu();
        }

        showPauseText();
    }

    // Reads the format of writeSparse; the array is reallocated only when its length differs.
    private static int[] readSparse(DataInputStream stream, int[] values) throws IOException {
        int length = stream.readInt();

        if (length != 0) {
            if (values == null || values.length != length) {
                values = new int[length];
            }

            int pairs = stream.readInt();
            int index = 0;

            for (; pairs > 0; pairs--) {
                // The stored value is the absolute index of the next non-zero entry. Entries must
                // arrive in increasing order, and an index at or past the length throws
                // ArrayIndexOutOfBoundsException.
                int gap = stream.readInt();

                while (index < gap) {
                    values[index++] = 0;
                }

                values[index++] = stream.readInt();
            }

            // Zeros are written explicitly, so a reused array needs no clearing beforehand.
            while (index < values.length) {
                values[index++] = 0;
            }
        }

        return values;
    }

    public final void drawSprite(int spriteId, int col, int row, int offX, int offY, boolean flipped, int kind, int step) {
        int baseX = pixelXToScreen(col) + offX;
        int baseY = pixelYToScreen(row) + offY;
        drawThumbnail(screenGraphics, spriteId, baseX, baseY, flipped);
        int startX = -1;
        int startY = -1;
        int endX = -1;
        int endY = -1;

        if (kind == 55) {
            startX = baseX + 24;
            startY = baseY + 5;
            endX = startX;
            // The shift applies to the difference, so the line grows in eighths towards y = 220.
            // With startY = 60 and step 4, endY = 60 + 20 * 4 = 140.
            endY = startY + (220 - startY >> 3) * step;
        }
        else if (kind == 56) {
            startX = baseX + 2;
            startY = baseY + 5;
            endX = startX;
            endY = startY + (220 - startY >> 3) * step;
        }
        else if (kind == 57) {
            startX = baseX + 24;
            startY = baseY + 5;
            endX = startX;
            // The same eighths in reverse: step 0 reaches furthest, step 8 leaves a zero-length
            // line.
            endY = startY + (220 - startY >> 3) * (8 - step);
        }
        else if (kind == 58) {
            startX = baseX + 2;
            startY = baseY + 5;
            endX = startX;
            endY = startY + (220 - startY >> 3) * (8 - step);
        }
        else if (kind == 54) {
            startX = baseX + 24;
            startY = baseY + 5;
            endX = startX;
            // The line always ends at y = 220.
            endY = startY + (220 - startY);
        }
        else if (kind == 59) {
            startX = baseX + 2;
            startY = baseY + 5;
            endX = startX;
            endY = startY + (220 - startY);
        }
        else if (kind == 49) {
            // Offsets are stored as x, y pairs, so step n reads entries 2n and 2n + 1.
            startX = baseX + dotOffsets[step << 1];
            startY = baseY + dotOffsets[(step << 1) + 1];
            endX = startX;
            endY = startY + (220 - startY);
        }
        else if (kind == 61) {
            startX = baseX + markOffsets[step << 1];
            startY = baseY + markOffsets[(step << 1) + 1];
            endX = startX;
            endY = startY + (220 - startY);
        }
        else if (kind == 62) {
            startX = baseX + 27;
            startY = baseY + 5;
            endX = startX + step;
            endY = startY + (220 - startY);
        }
        else if (kind == 64) {
            startX = baseX + 2;
            startY = baseY + 5;
            endX = startX - step;
            endY = startY + (220 - startY);
        }
        else if (kind == 63) {
            startX = baseX + 27;
            startY = baseY + 5;
            // The tilt value is scaled by 10/256 and shifted by 10, so the end point sits to the
            // right of startX for tilt values above -256.
            endX = startX + ((tiltValues[step] * 10 >> 8) + 10);
            // With startY = 20 and step 5, endY = 20 + 10 * 15 = 170. The division truncates, so
            // at step 0 the line may stop short of y = 220.
            endY = startY + (220 - startY) / 20 * (20 - step);
            drawArrow(screenGraphics, endX, endY, tiltValues[step] > 0);
        }
        else if (kind == 65) {
            startX = baseX + 2;
            startY = baseY + 5;
            endX = startX - ((tiltValues[step] * 10 >> 8) + 10);
            endY = startY + (220 - startY) / 20 * (20 - step);
            drawArrow(screenGraphics, endX, endY, tiltValues[step] < 0);
        }

        // -1 marks an unmatched kind, for which only the image is drawn.
        if (startX != -1) {
            screenGraphics.setColor(-16777216);
            screenGraphics.drawLine(startX, startY, endX, endY);
        }
    }

    private static void fillBorderBox(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        // The clip is left set to the box; callers must reset it before drawing elsewhere.
        graphics.setClip(x, y, width, height);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(8635883);
        // Width and height less one keep the outline inside the filled area.
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    private static void drawBevelButton(Graphics graphics, int x, int y, int width, int height, int style, int color) {
        Image image = style == 0 ? frameImages[7] : frameImages[8];

        // Nothing is drawn while the corner image for the style is null, leaving whatever the
        // caller filled beforehand.
        if (image == null) {
            return;
        }

        // The corner image is split into four radius-sized quadrants; each corner below clips to
        // one quadrant and offsets the image so that quadrant shows.
        int radius = image.getWidth() >> 1;

        // Buttons no larger than the radius in either direction are left undrawn.
        if (width > radius && height > radius) {
            graphics.setClip(x, y, width, height);
            graphics.setColor(color);

            if (style == 0) {
                // Style 0 insets the fill by half the radius, or by 1 when the radius is 1, so the
                // fill does not show past the rounded corners.
                int inset = radius == 1 ? 1 : radius >> 1;
                graphics.fillRect(x + inset, y + inset, width - (inset << 1), height - (inset << 1));
            }
            else if (style == 1) {
                graphics.fillRect(x, y + radius, width, height - (radius << 1));
                graphics.fillRect(x + radius, y, width - (radius << 1), height);
            }

            graphics.setClip(x, y, radius, radius);
            graphics.drawImage(image, x, y, 20);
            graphics.setClip(x + width - radius, y, radius, radius);
            graphics.drawImage(image, x + width - (radius << 1), y, 20);
            graphics.setClip(x, y + height - radius, radius, radius);
            graphics.drawImage(image, x, y + height - (radius << 1), 20);
            graphics.setClip(x + width - radius, y + height - radius, radius, radius);
            graphics.drawImage(image, x + width - (radius << 1), y + height - (radius << 1), 20);
            // The clip is left set to the whole button when this returns.
            graphics.setClip(x, y, width, height);
            graphics.setColor(style == 0 ? -8139277 : -16050092);

            if (style == 0) {
                graphics.fillRect(x + radius, y, width - (radius << 1), radius >> 1);
                graphics.fillRect(x, y + radius, radius >> 1, height - (radius << 1));
                graphics.fillRect(x + width - (radius >> 1), y + radius, radius >> 1, height - (radius << 1));
                graphics.fillRect(x + radius, y + height - (radius >> 1), width - (radius << 1), radius >> 1);
                return;
            }

            if (style == 1) {
                graphics.drawLine(x + width - 1, y + radius, x + width - 1, y + height - radius);
                graphics.drawLine(x + radius, y + height - 1, x + width - radius, y + height - 1);
                graphics.setColor(-13218158);
                graphics.drawLine(x + radius, y, x + width - radius, y);
                graphics.drawLine(x, y + radius, x, y + height - radius);
                graphics.drawLine(x + width - 2, y + radius, x + width - 2, y + height - radius);
                graphics.drawLine(x + radius, y + height - 2, x + width - radius, y + height - 2);
                graphics.setColor(-8139277);
                graphics.drawLine(x + radius, y + 1, x + width - radius, y + 1);
                graphics.drawLine(x + 1, y + radius, x + 1, y + height - radius);
                graphics.drawLine(x + width - 3, y + radius, x + width - 3, y + height - radius);
                graphics.drawLine(x + radius, y + height - 3, x + width - radius, y + height - 3);
            }
        }
    }

    private static void initColumns() {
        // Requires stateFlags to hold at least one entry; the empty array set by initCellGroups
        // would throw here.
        int rows = (stateFlags[0] & 0x800) != 0 ? 38 : 84;
        boardGrid = new int[14 * rows];
        cellVisited = new int[14 * rows];
        // With 84 rows this is 63 * 3072 = 193536; with 38 rows it is 17 * 3072 = 52224.
        scrollThreshold = (rows - 18 - 3) * 3072;
    }

    private static void resetLevelState() {
        bufferB = new int[128];
        highestPieceY = -1;
        currentIndex = -1;
        searchMark = 10;
        cameraMin = -512;
        // Both camera X and fade level start at -512.
        cameraX = cameraMin;
        cameraY = -1;
        boardLimit = 0;
        eventCount = 0;
        delayCounter = 0;
        ammo = 0;
        levelScore = 0;
        elapsedMillis = 0L;
        level = 0;
        hazardSeq = 0;

        for (int index = 0; index < uiMotion.length; index++) {
            uiMotion[index] = 0;
        }

        clearArray(currentPiece);
        clearArray(nextPiece);
        clearArray(landingPiece);
        clearArray(groupShape);
        clearArray(activeBlock);
        busy = true;
        gameOver2 = false;
    }

    public static void clearArray(int[] values) {
        // A null array is ignored.
        if (values == null) {
            return;
        }

        for (int index = values.length - 1; index >= 0; index--) {
            values[index] = 0;
        }

    }

    private static void initCellGroups() {
        int[] empty = new int[0];
        // All groups share one zero-length array, which is never written to.
        bonusData = empty;
        listTable = empty;
        effectPool = empty;
        effects = empty;
        blockedAreas = empty;
        eventTable = empty;
        blinkTable = empty;
        ballCells = empty;
        floodRecord = empty;
        boxes = empty;
        boardCells = empty;
        stateFlags = empty;

        // An existing table is reused, so slots 0 and 4 keep whatever they held before.
        if (levelBlocks == null) {
            levelBlocks = new int[16][];
        }

        levelBlocks[6] = boardCells;
        levelBlocks[7] = boxes;
        levelBlocks[9]        = stateFlags;
        levelBlocks[15]       = floodRecord;
        levelBlocks[1]        = ballCells;
        levelBlocks[13]     = blinkTable;
        levelBlocks[2]     = eventTable;
        levelBlocks[11]  = blockedAreas;
        levelBlocks[8]        = effects;
        levelBlocks[10]  = effectPool;
        // Slot 3 is null, so writeSparse stores it as length 0 and readSparse leaves it null.
        levelBlocks[3]  = null;
        levelBlocks[14] = listTable;
        levelBlocks[5]        = bonusData;
        if (groupSizes == null) {
            groupSizes = new int[16];
        }

        groupSizes[6]  = 4;
        groupSizes[7]  = 22;
        groupSizes[9]  = 12;
        groupSizes[15] = 5;
        groupSizes[1]  = 9;
        groupSizes[13] = 2;
        groupSizes[2]  = 3;
        groupSizes[11] = 8;
        groupSizes[8]  = 16;
        groupSizes[10] = 6;
        groupSizes[3]  = 0;
        groupSizes[14] = 3;
        groupSizes[5]  = 7;
    }

    private static void initExtraGroup() {
        barTable = new int[0];
        levelBlocks[12] = barTable;
        groupSizes[12] = 24;
    }

    private void initStateCounts() {
        // Allocates the 44 counters that startLevel and the save stream rely on.
        spriteRecords = new int[44];
        setSpriteData(spriteRecords, 11, 1, 1, 2, 3, 15);
        loadProgress++;
        setSpriteData(spriteRecords, 22, 2, 1, 8, 8, 8);
        loadProgress++;
    }

    static int[] spriteTimers;

    private void setupLevel(boolean preview)
    {
        shapeOffsets = new int[countObjects()];
        for(int i = 0; i < shapeOffsets.length; i++)
        {
            shapeOffsets[i] = offsetOfObject(i);
            int offset = shapeOffsets[i];
            // Each object's cell block starts 24 ints past its offset and holds 4*n*n ints, where
            // n = barTable[offset + 7]; for n = 3 that is 36 entries.
            int cellEnd = 24 + offset + ((barTable[offset + 7] * barTable[offset + 7]) << 2);
            for(int cell = 24 + offset; cell < cellEnd; cell++)
            {
                // A cell with a nonzero low nibble is tagged with the object index from bit 24,
                // and one with a nonzero second nibble from bit 16.
                if((barTable[cell] & 0xf) != 0)
                    barTable[cell] |= i << 24;
                if((barTable[cell] & 0xf0) != 0)
                    barTable[cell] |= i << 16;
            }

        }

        initColumns();
        updateBoardLimit();
        cameraX = stateFlags[4];
        if(phase != 2)
            setMode(8, 0);
        if(!preview)
        {
            // Adds room for one 7-int record and keeps the old ones. levelBlocks[5] must be pointed
            // at the new array, or it keeps the old one.
            int[] grown = new int[7 + bonusData.length];
            System.arraycopy(bonusData, 0, grown, 0, bonusData.length);
            bonusData = grown;
            levelBlocks[5] = bonusData;
            stateFlags[0] |= 0x4000;
            spawnObject(nextPiece);
            // From level 50 on, the header index comes from stateFlags[1]; below that it is the
            // tens digit, so level 37 uses 3.
            if(currentLevel >= 50)
                loadThemeImages(stateFlags[1]);
            else
                loadThemeImages(currentLevel / 10);
            allocateGrids();
            // Effects are 16-int records; field 11 selects a 4-byte group in blockData.
            for(int effect = 0; effect < effects.length; effect += 16)
                setSpriteData(effects, effect, effects[effect + 11] + 8, blockData[(effects[effect + 11] << 2) + 0], blockData[(effects[effect + 11] << 2) + 1], blockData[(effects[effect + 11] << 2) + 2], blockData[(effects[effect + 11] << 2) + 3]);

            if(floodRecord != null && floodRecord.length != 0)
            {
                currentBlock = floodRecord[2];
                floodShift = 0;
            }
            // Bonus records are 7 ints long; only those with bit 0 set are activated.
            for(int record = 0; record < bonusData.length; record += 7)
            {
                if((bonusData[record + 0] & 1) != 0)
                    activateEntity(record);
            }
            if((stateFlags[0] & 0x2000) != 0)
            {
                // 78 ints hold 13 records of 6.
                effectPool = new int[78];
                levelBlocks[10] = effectPool;
                int column = GameUtil.random(10) + 2;
                int row = 1;
                int columnStep = 2;
                // column starts in 2..11; 6, 7 and 8 are moved down to 2, 3 and 4.
                if(column >= 6 && column <= 8)
                    column -= 4;
                int slot;
                // Zigzag the column between 2 and 12 while advancing the row by 4 per entry
                for(slot = 0; slot < effectPool.length; slot += 6)
                {
                    effectPool[slot + 0] |= 1;
                    effectPool[slot + 3] = 5;
                    effectPool[slot + 4] = -1;
                    // Starting from 11 the columns run 13→10, 8, 6, 4, 2, then 0→4.
                    if((column += columnStep) > 12)
                    {
                        column = 10;
                        columnStep = -2;
                    }
                    if(column < 2)
                    {
                        column = 4;
                        columnStep = 2;
                    }
                    effectPool[slot + 1] = toPixelX(column);
                    effectPool[slot + 2] = rowToPixelY(row);
                    row += 4;
                }

                boardCells[0] |= 1;
                // After the loop slot is one record past the end, so slot - 6 is the last record.
                boardCells[1] = effectPool[slot - 6 + 1];
                boardCells[2] += 0x27000;
                updateBoardLimit();
                // Both are set 6144 (24 pixels in 8-bit fixed point) behind boardCells[2].
                cameraX = boardCells[2] - 6144;
                stateFlags[4] = boardCells[2] - 6144;
            }
        }
        // AssetLoader keeps references, so this must follow every reallocation above, including
        // creaturePaths in allocateGrids.
        AssetLoader.boxes = boxes;
        AssetLoader.boardCells = boardCells;
        AssetLoader.stateFlags = stateFlags;
        AssetLoader.floodRecord = floodRecord;
        AssetLoader.effects = effects;
        AssetLoader.boardGrid = boardGrid;
        AssetLoader.creaturePaths = creaturePaths;
    }


    private void loadThemeImages(int theme)
    {
    	 pageImages[0x17] = loadImage(worldSpriteIds[theme]);
         pageImages[0x16] = loadImage(backdropIds[theme]);
         setSpriteData(spriteRecords,
                 0,
                 0x17,
                 1,
                 2,
                 pageImages[23].getWidth() >> 2,
                 pageImages[23].getHeight() + 1);
    }

    /**
     * Allocates the per-level grids and fills the edge table with -1.
     */
    private static void allocateGrids()
    {
    	openHeap = new int[282];
        markGrid  = new int[15][21];
        nodeX = new int[282];
        nodeY = new int[282];
        parentX   = new int[15][21];
        parentY = new int[15][21];
        nodeScore = new int[282];
        costGrid  = new int[15][21];
        nodeEstimate = new int[282];
        // One 84-entry row per 22 ints of boxes; -1 marks an unused slot.
        creaturePaths = new int[boxes.length / 22][84];
        for(int i = 0; i < creaturePaths.length; i++)
        {
            for(int j = 0; j < creaturePaths[i].length; j++)
                creaturePaths[i][j] = -1;

        }

    }

    private void resetState()
    {
        updateCount = 0;
        renderCount = 0;
        applyIndicators(1189,
            1073741836, 1189,
            1073741836);
        for(int i = 0; i < ballCells.length; i += 9)
            stampPiece(ballCells, i, barTable);

        if((stateFlags[0] & 0x800) != 0)
            updateSpawners(0L);
        updateInputFlag();
        findBlockPlacement();
        setMode(64, 1);
    }

    private void syncFlags()
    {
        updateInputFlag();
    }

    private void updateInputFlag()
    {
        if(isStoreOpen())
            stateFlags[0] |= 0x100;
        else
            stateFlags[0] &= -257;
    }

    // Fixed-point coordinates (8 fraction bits, 12-pixel cells) to an index in a 14-column grid
    static final int gridIndex(int y, int x)
    {
        // Example: y = boardLimit + 2*3072 and x = 5*3072 give 2*14 + 5 = 33.
        y = (y - boardLimit) / 12 >> 8;
        x = x / 12 >> 8;
        return y * 14 + x;
    }

    private static int gridIndexOf(int data[], int base)
    {
        return gridIndex(data[base + 2], data[base + 1]);
    }

    private static int toPixelX(int column)
    {
        return (column << 8) * 12;
    }

    private static int rowToPixelY(int row)
    {
        return (row << 8) * 12 + boardLimit;
    }

    private static int pixelYToRow(int y)
    {
        return (y - boardLimit) / 12 >> 8;
    }

    static final int pixelXToColumn(int x) { return x / 12 >> 8; }

    static final int pixelXToScreen(int x) { return 4 + (x >> 8); }

    private static int screenToPixelX(int screenX)
    {
        // Parsed as (screenX - 4) << 8, the inverse of pixelXToScreen.
        return screenX - 4 << 8;
    }

    /**
     * Parsed as (cameraX - y) >> 8, so the screen value falls as y grows.
     */
    static final int pixelYToScreen(int y) { return (cameraX - y >> 8) + 220 - 2; }

    private static int screenToPixelY(int screenY)
    {
        // Inverse of pixelYToScreen: pixelYToScreen(screenToPixelY(x)) returns x.
        return cameraX - (screenY + 2 - 220 << 8);
    }

    private static int screenXOf(int cell)
    {
        return pixelXToScreen(cellToPixelX(cell));
    }

    private static int screenYOf(int cell)
    {
        return pixelYToScreen(cellToPixelY(cell)) - 12;
    }

    static int cellToPixelX(int cell)
    {
        // Only -14..-1 wrap to 0..13; smaller values still give a negative remainder.
        if(cell < 0)
            cell += 14;
        return (cell % 14) * 12 << 8;
    }

    /**
     * Integer division by 14 yields the row.
     */
    final static int cellToPixelY(int cell) { return (cell/14 * 12 << 8) + boardLimit; }

    private static int pixelYFor(int row)
    {
        return (row * 12 << 8) + boardLimit;
    }

    private static int blockColor(int[] data, int offset, int[] bars)
    {
        return bars[data[offset + 7] + 3];
    }
	public static byte[] byteBuffer;

	static byte commandState;

	private void renderFrame(Graphics g)
	{
		// This is true for 8 of every 16 values of updateCount. Anything flagged 2 is skipped
		// while it is false, which makes it flash.
		boolean blink = (updateCount & 8) != 0;  // blink phase
		boolean hasConfig = (stateFlags[0] & 0x800) != 0;
		int fontH = getFontHeight();
		screenGraphics = g;
		// This counter rises once per render and drives the sheet animation and the
		// every-8th-frame effect steps below.
		renderCount++;
		g.setClip(0, 0, 176, 220);

		// Clearing bit 0 lets each odd phase draw exactly like the even one below it (3 as 2, 17
		// as 16). Bit 0 still matters further down, where only even phases advance effect frames.
		switch (phase & 0xFFFFFFFE)
		{
			case 2:
			case 4:
				cameraX = 0;
				for (int i = 0; i < ballCells.length; i += 9)
				{
					if ((ballCells[i + 0] & 1) != 0 && (ballCells[i + 0] & 0x100) == 0)
					{
						drawBlock(g, ballCells, i, barTable);
						// setColor ignores the top byte, so -16777216 (0xFF000000) draws black,
						// and -65536 below draws red.
						g.setColor(-16777216);
						drawBlockOutline(g, ballCells, i, barTable);
						// Bit 0x100 marks a cell as drawn, so later frames in this phase skip it.
						// Nothing here clears the bit.
						ballCells[i + 0] |= 0x100;
					}
				}
				break;

			case 8: // '\b'
			case 16: // '\020'
			case 32: // ' '
			case 64: // '@'
			case 128: // '\200'
			case 256: // 'Ā'
			case 512:
			case 1024:
			case 2048:
			{
				// cameraX keeps 8 fraction bits, and this drops 3 more, so 204800 gives waterY =
				// 100.
				int waterY = cameraX >> 11;
				if (waterY < 220)
				{
					g.setClip(0, waterY, 176, 220 - waterY);
					// Anchor 20 is TOP|LEFT, 24 is TOP|RIGHT, 17 is TOP|HCENTER and 3 is
					// HCENTER|VCENTER.
					g.drawImage(pageImages[22],
						176 - pageImages[22].getWidth() >> 1,
						waterY, 20);
					g.setClip(0, 0, 176, 220);
				}
				// The clamp keeps the fill below inside the 220 px screen.
				if (waterY > 220)
					waterY = 220;
				// Levels 0 to 49 take their colour from currentLevel / 10 (indices 0 to 4). From
				// level 50 on, the colour comes from stateFlags[1].
				if (currentLevel >= 50)
					g.setColor(palette[stateFlags[1]]);
				else
					g.setColor(palette[currentLevel / 10]);
				g.fillRect(0, 0, 176, waterY);
				g.setClip(0, 0, 176, 220);
				for (int i = 0; i < boardCells.length; i += 4)
				{
					if ((boardCells[i + 0] & 1) == 0)
						continue;
					if ((boardCells[i + 0] & 2) != 0 && !blink)
						continue;
					int loc = gridIndex(boardCells[i + 2], boardCells[i + 1]);
					int gx = screenXOf(loc);
					int gy = screenYOf(loc);
					g.drawImage(pageImages[20],
						gx, gy + 6, 3);
				}
				// Board rows are 12 px tall with 14 cells each (x = 4..160 in 12 px steps). For
				// example, if (cameraX - boardLimit) >> 8 is 30, rows start at y = 218 + 6 = 224
				// and rowIndex = 2 * 14 - 14 = 14, so one extra row is drawn below the screen
				// edge. Rows are then drawn upward.
				int rowPixels = 220 - 2 + (cameraX - boardLimit >> 8) % 12;
				int rowIndex = ((cameraX - boardLimit >> 8) / 12 * 14) - 14;//places a row above
				for (; rowPixels > -12; rowPixels -= 12)
				{
					for (int x = 4; x < 172; x += 12, rowIndex++)
					{
						if (rowIndex >= 0 && boardGrid[rowIndex] != 0)
							drawCell(g, -1, barTable, boardGrid[rowIndex], x, rowPixels, 2);
					}
				}
				g.setColor(-16777216);
				// Both values are recomputed because the fill loop above used them up, and the
				// edge pass has to start from the same row.
				rowPixels = 220 - 2 + (cameraX - boardLimit >> 8) % 12;
				rowIndex = ((cameraX - boardLimit >> 8) / 12 * 14) - 14;
				drawTileGridOutline(g, boardGrid, rowIndex, 14, rowPixels, -12, -12, 4, 172, 12);
				for(int i=0;i<blockedAreas.length;i+=8)
				{
				  if((blockedAreas[i+0]&1)==0)
				   continue;
				  int x = pixelXToScreen(blockedAreas[i+1]);
				  int y = pixelYToScreen(blockedAreas[i+2]);
				  if((blockedAreas[i+0]&4)!=0)
				   x+=(((65536-blockedAreas[i+7])*176)>>16)*(x<=88 ? -1:1);
				  if((blockedAreas[i+0]&2)!=0&&(!blink))
				   continue;
				  int tiles = blockedAreas[i+5], tileX=x;
				  // pageImages[13] is cut into slices through clip windows. It is drawn right to
				  // left: the right cap, then tiles - 2 middle pieces, then the left cap. With two
				  // tiles, no middle pieces are drawn and the left cap lands at x - 2.
				  if((blockedAreas[i+0]&8)!=0)
				   {
				     if(tiles==1)
				     {
				     g.setClip(x-2, y, 17, 13);
	                 g.drawImage(pageImages[13], x-2, y, 20);
				     }
				     else
				     {
				     g.setClip(x+(tiles-1)*12, y, 17, 13);
	                 g.drawImage(pageImages[13], x+(tiles-1)*12-2, y, 20);
				    tileX = x + (tiles-1)*12 - 12;
				    for(int ti=0;ti<tiles-2;ti++)
				    {
				     g.setClip(tileX, y, 12, 13);
	                 g.drawImage(pageImages[13], tileX-2, y, 20);
					 tileX-=12;
					} 
					g.setClip(tileX-2, y, 14, 13);
	                g.drawImage(pageImages[13], tileX-2, y, 20);
				   }
					  continue;
					}
				  else
				   {
				       // pageImages[14] is used as three 12 px segments (left, middle, right),
				       // picked by drawing the image 0, 12 or 24 px left of the clip window. A
				       // single tile instead shows its left 6 px plus its right 7 px, anchored
				       // TOP|RIGHT at x + 13.
				       if(tiles==1)
				        {
				         g.setClip(x, y, 6, 12);
	                     g.drawImage(pageImages[14], x, y, 20);
						 g.setClip(x+6, y, 7, 12);
	                     g.drawImage(pageImages[14], x+6+6+1, y, 24);
					    }  
					  else
					    {
					     g.setClip(x, y, 12, 12);
                         g.drawImage(pageImages[14], x, y, 20);
				         tileX = x + 12;
				         for(int ti=0;ti<tiles-2;ti++)
				          {
				           g.setClip(tileX, y, 12, 12);
	                       g.drawImage(pageImages[14], tileX-12, y, 20);
						   tileX+=12;
					      } 
					      g.setClip(tileX, y, 12, 12);
	                      g.drawImage(pageImages[14], tileX-12*2, y, 20);
					    }
					}
				}
				for (int i = 0; i < boardCells.length; i += 4)
				{
					if ((boardCells[i + 0] & 1) == 0)
						continue;
					int gx = pixelXToScreen(boardCells[i + 1]);
					int gy = pixelYToScreen(boardCells[i + 2]);
					int anim = boardCells[i + 3];
					if ((boardCells[i + 0] & 2) != 0 && !blink)
						continue;
					drawSprite(g, spriteRecords, 0, gx, gy, anim);
					// This gives 3,2,1,0,1,2 as updateCount rises, so the side arrows sway back
					// and forth by up to 3 px.
					int jitter = absolute((updateCount >> 1) % 6 - 3);
					if((boardCells[i+0]&0x20)!=0)
					{
					// The image is drawn 7 px left of its clip, so this shows the second 7 px
					// frame of pageImages[21]. The right arrow below shows the first frame.
					g.setClip(gx+jitter-12-7-4, gy+2, 7, 8);
					g.drawImage(pageImages[21], gx+jitter-12-7-4-7, gy+2, 20);
					}
					if((boardCells[i+0]&0x40)!=0)
					{
					g.setClip(gx-jitter+12+5, gy+2, 7, 8);
					g.drawImage(pageImages[21], gx-jitter+12+5, gy+2, 20);
					}
					if((boardCells[i+0]&0x10)!=0)
					{
                    drawSpriteFrame(g, spriteRecords, 11, gx+11, gy-28);
					}
					// This draws a marker for flagged objects whose board y lies beyond cameraX
					// plus (220 - half the sprite height), in 8 fraction bit units.
					if((boardCells[i+0]&8)!=0&&boardCells[i+2]>=cameraX+((220-(getSpriteHeight(spriteRecords, 0)>>1))<<8))
					{
					 g.setClip(0, 0, 176, 220);
					 int markerY = isSpriteVisible(spriteRecords, 0, gx, gy) ? gy+12+34 : 34;
					 g.drawImage(pageImages[0], gx, markerY, 17);
					}
				}
				if (phase != 16)
				{
				g.setClip(0, 0, 176, 220);
				Image pieceBox = frameImages[0];
                // In this HUD, an element whose bit is set in bonusData[currentIndex] is drawn
                // only in the blink phase, so it flashes. All other elements are drawn every
                // frame.
                boolean flashPiece = !busy && currentIndex != -1 && (bonusData[currentIndex+0] & 0x80000) != 0;
  				if(!flashPiece||(flashPiece&&blink))
				{
				 g.drawImage(pieceBox, 1, 2, 20);
				 if((nextPiece[0]&1)!=0)
				 {
				  int size = blockSize(nextPiece, 0, barTable);
				  if(hasSprite(nextPiece[7], barTable))
				   {
				    g.setClip(0+5, 6, 12, 12);
                    g.drawImage(pageImages[19], 5-getObjectKind(nextPiece[7], barTable)*12, 6, 20);
				    g.setClip(0,0,176,220);
				   }
				  else 
				   {
				   drawBlockLayer(g, nextPiece, 0, barTable, size, 5+(size==1?cellSizes[1]>>1:0), 6+(size==1?cellSizes[1]>>1:0), 1);
				   }
				 }
				}
				Image weapon = frameImages[4];
                boolean flashWeapon = !busy && currentIndex != -1 && (bonusData[currentIndex+0] & 0x100000) != 0;
				if(!flashWeapon||(flashWeapon&&blink))
				{
  				 g.drawImage(weapon, 23, 2, 20);
				 // This marker appears 4 frames out of 8, only while floodRecord[2] is above
				 // boardTop - 1536.
				 if((floodRecord[0]&1)!=0&&floodRecord[2]>(boardTop-1536)&&(updateCount&7)>3)
				 g.drawImage(frameImages[9], 23+30-frameImages[9].getWidth()-2, 2+(16-frameImages[9].getHeight()>>1), 20);
				}
				if(!flashWeapon||(flashWeapon&&blink))
				{
				  // frameImages[12] is a sheet of 18 px frames, 8 across and 2 down. For frame = 11,
				  // the sheet shifts 3 * 18 = 54 px left and 18 px up.
				  g.setClip(25, 2+(16-(frameImages[12].getHeight()>>1)>>1), 18, 18);
				  int frame = 0;
				  if(floodRecord!=null)
				  if((floodRecord[0]&0x10)!=0)
				  frame=(renderCount>>3)&15;
				  g.drawImage(frameImages[12], 25-(frame&7)*18, 2+(16-(frameImages[12].getHeight()>>1)>>1)-((frame>>3)&1)*18, 20);
				  g.setClip(0, 0, 176, 220);
				}
				int pig = isFlagSet() ? 2:3;
				Image pigs = frameImages[pig];
                boolean flashPig = !busy && currentIndex != -1 && (bonusData[currentIndex+0] & 0x200000) != 0;
  				if(!flashPig||(flashPig&&blink))
				{
				 g.drawImage(pigs, 55, 2, 20);
				 int live = 0;
				 for(int i=0;i<boxes.length;i+=22)
				  if((boxes[i+0]&1)!=0) live++;
				 // The count is written as one character, so it reads as a digit only for 0 to 9
				 // live boxes.
				 charBuffer[0] = (char)('0' + live);
				 drawCharsAligned(g, charBuffer, 0, 1, 51+30, 1+(pigs.getHeight()>>1)-(fontH>>1), 24);
				}
				
				boolean flashScore = !busy && currentIndex != -1 && (bonusData[currentIndex+0] & 0x400000) != 0;
  				if(!flashScore||(flashScore&&blink))
				{
				 g.drawImage(frameImages[1], 111, 2, 20);
				 toDigits(stateFlags[10]);
				 // The shift binds after the subtraction, so the text is centred in the 64 px slot
				 // that starts at x = 111.
				 drawCharsAligned(g, charBuffer, 0, 7, 111+(64-measureChars(charBuffer, 0, 7)>>1), 11-(fontH>>1), 20);
				}
				}
				else
				{
					g.setClip(0, 0, 176, 220);
					g.drawImage(pageImages[6], 175, 2, 24);
				}
				if(phase!=16)
				{
				g.setClip(0,0,176, 220);
				int timerX =129-uiMotion[2];
				boolean flashTimer = !busy && currentIndex != -1 && (bonusData[currentIndex+0] & 0x2000000) != 0;
  				if(!flashTimer||(flashTimer&&blink))
				{
				 g.drawImage(frameImages[5], timerX, 24, 20);
				 int timeLength = formatTime((int)elapsedMillis/1000);	
				 drawCharsAligned(g, glyphs, 0, timeLength, timerX+23, 33-(fontH>>1), 17);
				}
				if (hasConfig)
				{
					int levelX = 1 + uiMotion[4];
					boolean flashLevel = !busy && currentIndex != -1 && (bonusData[currentIndex+0] & 0x4000000) != 0;
  					if(!flashLevel||(flashLevel&&blink))
					{
					 g.drawImage(frameImages[6], levelX, 24, 20);

					 // The level shows as two digits. Every level of 10 or more displays as "10".
					 if (level < 10)
					 { charBuffer[0] = '0'; charBuffer[1] = (char)('0'+level);}
					 else
					 { charBuffer[0] = '1'; charBuffer[1] = '0';}

 					
					 drawCharsAligned(g, charBuffer, 0, 2, levelX+38-4, 33-(fontH>>1), 24);
					}
				}
				}
				if ((currentPiece[0] & 1) != 0)
				{
					// The outline is drawn only when there is no config or the level is below 5.
					if ((!hasConfig || level < 5) && (landingPiece[0] & 1) != 0 && !isSliding(currentPiece, 0))
					{
						if (getObjectKind(landingPiece[7], barTable) != 0)
						{
							g.setColor(altColors[stateFlags[1]]);
							drawBlockOutline(g, landingPiece, 0, barTable);
						}
					}
					boolean flashPlayer = !busy && currentIndex != -1 && (bonusData[currentIndex+0] & 0x800000) != 0;
  					if(!flashPlayer||(flashPlayer&&blink))
					{
					 drawBlock(g, currentPiece, 0, barTable);

						if (getObjectKind(currentPiece[7], barTable) != 0)
						{
							g.setColor(-16777216);
							drawBlockOutline(g, currentPiece, 0, barTable);
						}
					}
				}

				if ((activeBlock[0] & 1) != 0)
				{
					drawBlock(g, activeBlock, 0, groupShape);
					g.setColor(-16777216);
					drawBlockOutline(g, activeBlock, 0, groupShape);
				}

				for (int i = 0; i < effectPool.length; i += 6)
				{
					if ((effectPool[i + 0] & 1) == 0)
						continue;
					int ex = pixelXToScreen(effectPool[i + 1]);
					int ey = pixelYToScreen(effectPool[i + 2]);
					if ((effectPool[i + 0] & 2) != 0 && !blink)
						continue;
					drawSpriteFrame(g, spriteRecords, 22, ex, ey);
				}

				g.setClip(0, 0, 176, 220);
				// holds the last screen y drawn below; the results panel is placed by it
				int lastY = pixelYToScreen(0) + 1;
					if (lastY < 220)
					{
						g.setColor(-12303309);
						g.fillRect(0, lastY, 176, 220 - lastY);
						g.setColor(-16777216);
						g.drawLine(0, lastY, 176, lastY);
					}
					for (int k = 0, i = 0; i < boxes.length; i += 22, k++)
					{
						if ((boxes[i + 0] & 1) == 0)
							continue;
						int creatureState = AssetLoader.entityState(boxes, i);
						if (creatureState != 8 && creatureState != 9 && creatureState != 11 && creatureState != 10)
							continue;
						int pathSide = 0;
						int pathIndex = -1;
						int fromCell = gridIndex(boxes[i + 2], boxes[i + 1]) + 14;
						int toCell = creaturePaths[k][0];
						// creaturePaths[k] is a list of grid indices ending in -1. The first segment
						// runs from the cell 14 indices past the box's own cell to
						// creaturePaths[k][0]. A list that starts with -1 draws no path.
						for (; creaturePaths[k][pathIndex + 1] != -1; pathIndex++, fromCell = creaturePaths[k][pathIndex], toCell = creaturePaths[k][pathIndex + 1])
						{
							int x1 = screenXOf(fromCell);
							int y = lastY = screenYOf(fromCell);
							int x2 = screenXOf(toCell);
							int y2 = screenYOf(toCell);
							// pathSide records the direction of this segment: 1 or 2 for vertical,
							// 4 or 8 for horizontal. cutSide holds the previous segment's
							// direction, which decides whether the joint gets a straight piece
							// from pageImages[5] or a corner from pageImages[4]. The corner
							// comes from the upper or lower 7 px row of that image.
							int cutSide = pathSide;
							if (x1 == x2)
							{
								g.setColor(-65536);
								g.drawLine(x1, y, x2, y2);
								g.setColor(-16777216);
								g.drawLine(x1 + 1, y, x2 + 1, y2);
								
								if (y > y2)
									pathSide = 2;
								else
									pathSide = 1;
							}
							else
							{
								g.setColor(-65536);
								g.drawLine(x1 - 1, y, x2, y2);
								g.setColor(-16777216);
								g.drawLine(x1, y + 1, x2, y2 + 1);
								if (x1 < x2)
									pathSide = 8;
								else
									pathSide = 4;
							}
							if ((cutSide == 0 || (cutSide & 3) != 0) && (pathSide & 3) != 0)
							{
							 g.setClip(x1-2, y, 5, 5);
							 g.drawImage(pageImages[5], x1-2, y-5, 20);
							}
							else
							 {
							 if ((cutSide == 0 || (cutSide & 0xc) != 0) && (pathSide & 0xc) != 0)
							 {
							  g.setClip(x1, y-2, 5, 5);
							  g.drawImage(pageImages[5], x1, y-2, 20);
				             }
							 else if ((cutSide == 1 && pathSide == 8) || (cutSide == 4 && pathSide == 2))
							 {	 
								g.setClip(x1-3, y-3, 7, 7);
								g.drawImage(pageImages[4], x1-3, y-3-7, 20);
							 }
							 else if ((cutSide == 1 && pathSide == 4) || (cutSide == 8 && pathSide == 2))
							 {
								g.setClip(x1-3, y-3, 7, 7);
								 g.drawImage(pageImages[4], x1-3, y-3, 20);
							 }
							 else if ((cutSide == 2 && pathSide == 8) || (cutSide == 4 && pathSide == 1))
							 {
								g.setClip(x1-3, y-3, 7, 7);
								g.drawImage(pageImages[4], x1-3, y-3, 20);
							 }
							 else if ((cutSide == 2 && pathSide == 4) || (cutSide == 8 && pathSide == 1))
							 {
								g.setClip(x1-3, y-3, 7, 7);
								g.drawImage(pageImages[4], x1-3, y-3-7, 20);
							 }
							}
							g.setClip(0, 0, 176, 220);
						}
					}
					
				for (int i = 0; i < boxes.length; i += 22)
				{
					if ((boxes[i + 0] & 1) == 0)
						continue;
					if ((boxes[i + 0] & 2) != 0 && !blink)
						continue;
					AssetLoader.drawSprite(boxes[i + 4], (boxes[i + 5] >> 8) - 1, boxes[i + 1], boxes[i + 2]);
				}

				for (int i = 0; i < effects.length; i += 16)
				{
					if ((effects[i+0] & 1) == 0)
						continue;
					int ex = pixelXToScreen(effects[i+1]);
					int ey = lastY = pixelYToScreen(effects[i+2]);
					if ((effects[i+0] & 2) != 0 && !blink)
						continue;
					drawSpriteFrame(g, effects, i, ex, ey);
					// An effect whose field 11 is 1 advances one frame every 8th render, and only
					// on even phases.
					if ((phase & 1) == 0 && effects[i+11] == 1 && (renderCount & 7) == 0)
						advanceFrame(effects, i);
				}


				drawEffect(g);
				drawScore(g);

				if (floodRecord.length != 0)
					if ((floodRecord[0]&2) == 0 || (blink))
					{
						int blockY = lastY = pixelYToScreen(floodRecord[2]);

						if (currentLevel >= 50)
							drawBottomBar(g, blockY, stateFlags[1]);
						else
							drawBottomBar(g, blockY, currentLevel/10);
					}

			// This block sits inside the case 8..2048 arm, so it runs for phases 32 and 33 only.
			if ((phase & -2) == 32) {
					for (int i = 0; i < bonusData.length; i += 7)
					{
						if ((bonusData[i + 0] & 1) == 0)
							continue;

						int w = itemWidth;
						int h = panelSize;
						int margin = arrowReserve(0, h - 6, false);
						int scale = uiMotion[1];
						int slideMask = 0x7800;

						// Flag 0x10 runs the scale backwards and swaps to the upper set of slide
						// bits (0x78000 instead of 0x7800).
						if ((bonusData[i + 0] & 0x10) != 0)
						{
							scale = 65536 - uiMotion[1];
							slideMask = 0x78000;
						}

						if ((bonusData[i + 0] & 0x400) != 0)
						{
							w = (w * scale) >> 16;
							h = (h * scale) >> 16;
						}

						int blockX;
						int blockY;
						if ((bonusData[i + 0] & 0x10000000) != 0) {

							int off = sumBlockSizes(bonusData[i + 6]);
							if (levelBlocks[((bonusData[i + 6] >> 16) & (0xFFFF))][off + 1] < 0x5400)
								blockX = 4;
							else
								blockX = 176 - w - 4;
							blockY = pixelYToScreen(levelBlocks[((bonusData[i + 6] >> 16) & (0xFFFF))][off + 2]) -
									 32;
						} else {

							blockX = (176 - w) >> 1;
							if ((bonusData[i + 0] & 0x100) != 0)
							{
								blockY = 24 + (panelSize >> 1) - (h >> 1);
							}
							else
							{
								blockY = 220 - (panelSize >> 1) - (h >> 1) - 2;
							}
						}

						// The slide offset is 176 * (65535 - scale) >> 16. At scale = 0 it is 175
						// px, and it shrinks to about 1 px as scale reaches 65536.
						if ((bonusData[i + 0] & slideMask & 0x8800) != 0)
							blockX -= (176 * (65536 - scale - 1)) >> 16;
						else if ((bonusData[i + 0] & slideMask & 0x11000) != 0)
							blockX += (176 * (65536 - scale - 1)) >> 16;

						if ((bonusData[i + 0] & slideMask & 0x22000) != 0)
							blockY -= (220 * (65536 - scale - 1)) >> 16;
						else if ((bonusData[i + 0] & slideMask & 0x44000) != 0)
							blockY += (220 * (65536 - scale - 1)) >> 16;

						if ((bonusData[i + 0] & 0x38) != 0)
						{

							drawBevelButton(g, blockX, blockY, w, h, 1, 0xFF456BBE);

							if ((bonusData[i + 0] & 0x20) != 0)
							{
								drawTextBox(0, g, blockX + 4, blockY + margin + 2, h - (margin << 1) - 6, 1, false);
							}
						}
					}
				}

				if ((phase & 0x40) != 0)
				{
					int scale = uiMotion[1];

					if (baseIndex >= 2)
						scale = 65536;

					if ((baseIndex & 0x100) != 0)
						scale = 65536 - uiMotion[1];

					int fullH = (fontH * 6) + 16 + 4 + 2 + 2;
					int w = (160 * scale) >> 16;
					int h = (fullH * scale) >> 16;
					int y;

					// At full scale (h == fullH), the second formula gives y = 133 - 87 = 46, so a
					// fitting box keeps its top edge at 46.
					if (46+fullH > 220)
						y = (220 - h) >> 1;
					else
						y = 133 - (h >> 1) - (87 - (fullH >> 1));

					drawBevelButton(g, (176 - w) >> 1, y, w, h, 0, 0xFF3B5193);

					h = (8 + fontH * 3);
					h = (h * scale) >> 16;
					w = (144 * scale) >> 16;
					int boxX = (176 - w) >> 1;

					drawBevelButton(g, boxX, y+=2, w, h, 1, 0xFF456BBE);

					if ((baseIndex & 0xFE) != 0)
					{
						g.setClip(0,0,176,220);
						int totalLines = lineWidths[1].length+lineWidths[2].length;
						// Height is split between the two text blocks in proportion to their line
						// counts, dividing before multiplying. For example, 50 px over 4 lines
						// gives 12 px per line.
						int topH = (h-8)/totalLines*lineWidths[1].length;
						int bottomH = (h-8)/totalLines*lineWidths[2].length;
						drawTextBox(1, g, boxX + 4, y + 4, topH, 3, false);
						drawTextBox(2, g, boxX+4, y+4+topH, bottomH, 3, false);
					}

					w = (152 * scale) >> 16;
					y += h+4;
					h = (8 + fontH * 3);
					h = (h * scale) >> 16;

					if ((baseIndex & 0x90) != 0)
						boxX = (boxX - ((176 * (65536 - uiMotion[1] - 1)) >> 16));
					else if ((baseIndex & 0x48) != 0)
						boxX = (boxX + ((176 * (65536 - (65536 - uiMotion[1]) - 1)) >> 16));
					else
						boxX = (176 - w) >> 1;

					drawBevelButton(g, boxX, y, w, h, 1, 0xFF456BBE);

					if ((baseIndex & 0x8C) != 0)
					{
						if (hasConfig)
						{ boxX += (w - textBoxWidths[3]) >> 1; drawTextBox(3, g, boxX, y, h, 1, false); }
						else
							drawGauge(g, boxX, y, w, h, 3, mobEntities.length / 22, 1, mobEntities);
					}

					if ((baseIndex & 0x70) != 0)
					{
						drawTextBox(4, g, boxX + ((w - textBoxWidths[4]) >> 1), y, h, 1, false);
					}
				}

				if ((phase & 0x0E00) != 0)
				{
					int scale = uiMotion[1];

					if ((phase & 0x400) != 0)
						scale = 65536;

					if ((phase & 0x800) != 0)
						scale = 65536 - uiMotion[1];

					// This is nine text rows plus 4 px of padding, plus 8 px for each of the four
					// gaps.
					int h = fontH * 9 + 2 + 2;
					h += 8;
					h += 8;
					h += 8;
					h += 8;
					int scaledH = (h * scale) >> 16;
					int y;

					if(lastY+h>220) y = (220-scaledH)>>1;
					else
					y = 240 - scaledH >> 1;

					int w = (160 * scale) >> 16;
					drawBevelButton(g, (176 - w) >> 1, y, w, scaledH, 0, 0xFF3B5193);
					y += 2;
					y+= drawRow(g, y, 144, 3, fontH, 0, scale) + 4;
					y+=drawRow(g, y, 152, 3, fontH, 1, scale) + 4;
					drawRow(g, y, 152, 3, fontH, 2, scale);
				}

				break;
			}

			default:
				break;
		}

		if (isPaused())
		{
			g.setClip(0, 0, 176, 220);
			int h = getFontHeight() * lineWidths[14].length + 8;
			int y = 220 - h - 2;
			drawBevelButton(g, 8, y, 160, h, 1, 0xFF456BBE);
			g.setClip(0, 0, 176, 220);
			y += 4;
			h -= 8;

			// Once bonusTimer reaches 20000, the text switches from layout 14 to layout 15.
			if (bonusTimer < 20000L)
				drawTextBox(14, g, 12, y, h, 3, false);
			else
				drawTextBox(15, g, 12, y, h, 3, false);
		}
	}
    public int mState;
    int mSubState;
    long mStartTime;
    long mLastTime;
    boolean mRunning;
    private short[] mShortValues;
    public int[] mIntValues;
    public int[] mCounters;
    public int[] mBuffer;

    // ---------------------------------------------------------------------------
    // Rendering helpers
    // ---------------------------------------------------------------------------

    private int drawRow(Graphics g, int y, int w, int lines, int textH, int rowIdx, int progressPct) {
        // progressPct is 16.16 fixed point, with 0x10000 as full size. For example, w = 160 at
        // 0x8000 gives drawW = 80, and drawX = (176 - 80) >> 1 = 48 centers it on the 176 px
        // screen.
        int drawW = w * progressPct >> 16;
        // Center the row horizontally
        int drawX = 176 - drawW >> 1;
        // The 8 is 4 px of padding above and below the text, which drawRowContent undoes with y +
        // 4 and h - 8. For example, 3 lines of 12 px give 44 at full size and 22 at half.
        int drawH = (8 + textH * lines) * progressPct >> 16;

        // Rows with the 0x800 or 0x400 flag keep their full size and move instead
        if ((flagTable[baseIndex + rowIdx] & 0x800) != 0) {
            // + binds tighter than >>, so the whole sum, w included, is shifted. The row keeps its
            // full size and only its x follows uiMotion[1].
            drawX = w + 176 * (0x10000 - (0x10000 - uiMotion[1]) - 1) >> 16;
            drawH = 8 + textH * lines;
            drawW = w;
        }
        if ((flagTable[baseIndex + rowIdx] & 0x400) != 0) {
            drawX = w - 176 * (0x10000 - uiMotion[1] - 1) >> 16;
            drawH = 8 + textH * lines;
            drawW = w;
        }

        // Draw the row background and its content
        if (flagTable[baseIndex + rowIdx] != 0) {
            drawBevelButton(g, drawX, y, drawW, drawH, 1, 0xFF456BBE);
            drawRowContent(g, drawX, y, drawW, drawH, textH, rowIdx);
        }

        return drawH;
    }

    private void drawRowContent(Graphics g, int x, int y, int w, int h, int textH, int rowIdx) {
        // If more than one low flag bit is set, no case matches and only the background is drawn.
        switch (flagTable[baseIndex + rowIdx] & ~0xC00) {  // mask off the 0x400/0x800 flags
            case 0x001: { // two text blocks
                g.setColor(0xFFFFFFFF);
                g.setClip(0, 0, 176, 220);
                int total = lineWidths[5].length + lineWidths[6].length;
                // Height is split in proportion to line counts. Dividing before multiplying drops
                // the remainder: h = 44 with 2 and 1 lines gives 36 / 3 = 12, so the blocks are 24
                // and 12. Labels 5 and 6 must not both be empty, or this divides by zero.
                int half1 = (h - 8) / total * lineWidths[5].length;
                int half2 = (h - 8) / total * lineWidths[6].length;
                drawTextBox(5, g, x + 4, y + 4, half1, 3, false);
                drawTextBox(6, g, x + 4, y + 4 + half1, half2, 3, false);
                break;
            }
            case 0x002:
            case 0x004: { // gauge
                g.setColor(0xFFFFFFFF);
                g.setClip(0, 0, 176, 220);
                drawGauge(g, x, y, w, h, 7, 5, 1, towerEntities);
                break;
            }
            case 0x008: { // text or gauge
                if ((stateFlags[0] & 0x800) != 0) {
                    drawTextBox(8, g, x, y, h, 1, false);
                } else {
                    drawGauge(g, x, y, w, h, 8, mobEntities.length / 22, 1, mobEntities);
                }
                break;
            }
            case 0x010: { // gauge
                drawGauge(g, x, y, w, h, 9, stateFlags[9], 4, boxes);
                break;
            }
            case 0x020: { // label with animated icon and count
                int towers = countTowers();
                g.setColor(0xFFFFFFFF);
                g.setClip(0, 0, 176, 220);
                int total = lineWidths[10].length + 1;
                int labelH = (h - 8) / total * lineWidths[10].length;
                int imgH = (h - 8) / total;
                drawTextBox(10, g, x + 4, y + 4, labelH, 3, false);

                if (towers == 0) {
                    drawString(g, "0", x + (w >> 1), y + 4 + labelH + (imgH >> 1), 3);
                } else {
                    // frameImages[13] holds 6 frames side by side. The clip shows one frame, and
                    // the image is shifted left by frameIndex * frameW. The frame advances every 4
                    // ticks, e.g. tick 9 shows frame 2.
                    int frameW = frameImages[13].getWidth() / 6;
                    int frameH = frameImages[13].getHeight();
                    int cy = y + 4 + labelH + (imgH >> 1);
                    int cx = x + (w >> 1) - (w >> 2) - (frameW >> 1);

                    g.setClip(cx, cy - (frameH >> 1), frameW, frameH);
                    // Anchor 6 is VCENTER | LEFT, which matches the clip starting frameH / 2 above
                    // cy.
                    g.drawImage(frameImages[13], cx - (updateCount >> 2) % 6 * frameW, cy, 6);
                    g.setClip(0, 0, 176, 220);
                    drawString(g, "" + towers, x + (w >> 1) + (w >> 2), cy, 3);
                }
                break;
            }
            case 0x040: { // label with a seven-digit number
                g.setColor(0xFFFFFFFF);
                g.setClip(0, 0, 176, 220);
                int total = lineWidths[11].length + 1;
                int labelH = (h - 8) / total * lineWidths[11].length;
                int imgH = (h - 8) / total;
                drawTextBox(11, g, x + 4, y + 4, labelH, 3, false);
                int centerX = x + (w >> 1);
                int centerY = y + 4 + labelH + (imgH >> 1);
                drawCharsAligned(g, toDigits(levelScore), 0, 7, centerX, centerY, 3);
                break;
            }
            case 0x080: { // label with a seven-digit number
                g.setColor(0xFFFFFFFF);
                g.setClip(0, 0, 176, 220);
                int total = lineWidths[12].length + 1;
                int labelH = (h - 8) / total * lineWidths[12].length;
                int imgH = (h - 8) / total;
                drawTextBox(12, g, x + 4, y + 4, labelH, 3, false);
                int centerX = x + (w >> 1);
                int centerY = y + 4 + labelH + (imgH >> 1);
                drawCharsAligned(g, toDigits(stateFlags[11]), 0, 7, centerX, centerY, 3);
                break;
            }
            case 0x100: { // centered text
                drawTextBox(13, g, x + ((w - textBoxWidths[13]) >> 1), y + 4, h - 8, 1, false);
                break;
            }
        }
    }

    /**
     * Entity records are 22 ints each, and slot 0 holds flags tested against filterBit. Drawing
     * overwrites slots 1 and 2 of every matching record with the icon position, so this changes
     * the shared array.
     */
    private void drawGauge(Graphics g, int x, int y, int w, int h,
                           int labelIdx, int value, int filterBit, int[] entities) {
        int cx = x + (w >> 1);
        g.setColor(0xFFFFFFFF);
        g.setClip(0, 0, 176, 220);
        int total = lineWidths[labelIdx].length + 1;
        int labelH = (h - 8) / total * lineWidths[labelIdx].length;
        int imgH = (h - 8) / total;
        drawTextBox(labelIdx, g, x + 4, y + 4, labelH, 3, false);

        if (value == 0) {
            drawString(g, "0", cx, y + 4 + labelH + (imgH >> 1), 3);
            return;
        }
        if (value <= 5) {
            // Show icons spread across the row
            int spacing = w / (value + 1);
            int iconX = x + spacing;
            // Icons sit on the bottom padding, 8 px above the row's bottom edge.
            int iconY = y + h - 4 - 4;
            for (int i = 0; i < entities.length; i += 22) {
                if ((entities[i + 0] & filterBit) != 0) {
                    entities[i + 1] = screenToPixelX(iconX);
                    entities[i + 2] = screenToPixelY(iconY);
                    AssetLoader.drawSprite(entities[i + 4], (entities[i + 5] >> 8) - 1,
                            entities[i + 1], entities[i + 2]);
                    iconX += spacing;
                }
            }
        } else {
            // Show "x N" count next to one icon
            String countStr = "x " + value;
            drawString(g, countStr, cx + (w >> 2), y + 4 + labelH + (imgH >> 1), 3);
            int iconX = cx - (w >> 2);
            int iconY = y + h - 4 - 4;
            // Only the first flagged record is drawn, in the left quarter, with the "x N" count in
            // the right quarter.
            for (int i = 0; i < entities.length; i += 22) {
                if ((entities[i + 0] & filterBit) != 0) {
                    entities[i + 1] = screenToPixelX(iconX);
                    entities[i + 2] = screenToPixelY(iconY);
                    AssetLoader.drawSprite(entities[i + 4], (entities[i + 5] >> 8) - 1,
                            entities[i + 1], entities[i + 2]);
                    break;
                }
            }
        }
    }

    /**
     * Fills the shared charBuffer with exactly seven digits, zero-padded (4205 becomes
     * "0004205"), so each call overwrites the last result. Only 0 to 9,999,999 yield digits. A
     * larger value makes the first quotient 10 or more, which gives a char past '9'.
     */
    private static char[] toDigits(int value) {
        int div = 1000000;
        for (int i = 0; i < 7; i++) {
            int digit = value / div;
            charBuffer[i] = (char) ('0' + digit);
            value -= digit * div;
            div /= 10;
        }
        return charBuffer;
    }

    /**
     * Draws into a 42 x 42 area, with world coordinates scaled by / 12 * 3 >> 8. For example, x =
     * 25600 gives 24. y is measured down from stateFlags[6] and offset by 42. Later groups are drawn
     * over earlier ones.
     */
    private void drawLevelPreview(Graphics g, Image imgTower, Image imgNpc) {
        int ry = stateFlags[6];
        int cell = 3;
        int shift = 8;
        int ofs = 42;
        // Draw blocks
        for (int i = 0; i < ballCells.length; i += 9) {
            if ((ballCells[i + 0] & 1) != 0) {
                g.setColor(blockColor(ballCells, i, barTable));
                int size = blockSize(ballCells, i, barTable);
                int px = (ballCells[i + 1] / 12 * cell) >> shift;
                // The block extends upward by size cells of 3 px from its base.
                int py = ((ry - ballCells[i + 2]) / 12 * cell >> shift) + ofs - (size * cell);
                // Resetting the clip gives 0, 0, 42, 42, not the full screen, so the caller's clip
                // is not restored.
                boolean needClip = (barTable[ballCells[i + 7] + 0] & 0x1E) != 0;
                if (needClip) {
                    g.setClip(px, py, 6, 6);
                }
                drawBlockLayer(g, ballCells, i, barTable, size, px, py, 0);
                if (needClip) {
                    g.setClip(0, 0, 42, 42);
                }
                g.setColor(0xFF000000);
                drawBlockOutlineLayer(g, ballCells, i, barTable, size, px, py, 3);
            }
        }

        // Draw active entries as images
        for (int i = 0; i < boxes.length; i += 22) {
            if ((boxes[i + 0] & 1) != 0) {
                int px = (boxes[i + 1] / 12 * cell) >> shift;
                int py = ((ry - boxes[i + 2]) / 12 * cell >> shift) + ofs + 1;
                // Anchor 33 is BOTTOM | HCENTER, so the image stands on its point.
                g.drawImage(imgTower, px, py, 33);
            }
        }

        for (int i = 0; i < boardCells.length; i += 4) {
            if ((boardCells[i + 0] & 1) != 0) {
                int px = (boardCells[i + 1] / 12 * cell) >> shift;
                int py = ((ry - boardCells[i + 2]) / 12 * cell >> shift) + ofs + 1;
                g.drawImage(imgNpc, px, py, 33);
            }
        }

        // Draw two-tone horizontal bars
        for (int i = 0; i < blockedAreas.length; i += 8) {
            if ((blockedAreas[i + 0] & 1) != 0) {
                int px = (blockedAreas[i + 1] / 12 * cell) >> shift;
                int py = ((ry - blockedAreas[i + 2]) / 12 * cell >> shift) + ofs;
                int length = blockedAreas[i + 5];
                if ((blockedAreas[i + 0] & 8) != 0) {
                    g.setColor(0xFFB33A0F);
                } else {
                    g.setColor(0xFF878766);
                }
                // Each bar is length * 3 px wide: a colored line with a black line one pixel above
                // it.
                g.drawLine(px, py + 1, px + length * 3, py + 1);
                g.setColor(0xFF000000);
                g.drawLine(px, py + 0, px + length * 3, py + 0);
            }
        }
    }

    // ---------------------------------------------------------------------------
    // Block rendering
    // ---------------------------------------------------------------------------

    private void drawBlock(Graphics g, int[] entity, int base, int[] data) {
        int size = blockSize(entity, base, data);
        drawBlockLayer(g, entity, base, data, size,
                pixelXToScreen(entity[base + 1]), pixelYToScreen(entity[base + 2]) - size * 12, 2);
    }

    private void drawBlockLayer(Graphics g, int[] entity, int base, int[] data,
                                int size, int startX, int startY, int sizeIndex) {
        int dataIdx = 0;
        int colorBase = entity[base + 7];
        // data holds the record's table from colorBase. The size * size cell grids start 24 ints
        // in, and entity[base + 8] picks one. For example, size 3 and frame 2 start at colorBase +
        // 42. Cells are row-major, and only positive cells are drawn.
        int gridBase = colorBase + 24 + entity[base + 8] * size * size;
        int px = startX, py = startY;
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                if (data[gridBase + dataIdx] > 0) {
                    drawCell(g, colorBase, data, data[gridBase + dataIdx], px, py, sizeIndex);
                }
                px += cellSizes[sizeIndex];
                dataIdx++;
            }
            py += cellSizes[sizeIndex];
            px = startX;
        }
    }

    private static void drawTileGridOutline(Graphics g, int[] tiles, int startIdx, int columns,
                                            int startY, int endY, int stepY,
                                            int startX, int endX, int size) {
        g.setColor(0xFF000000);

        // Diagonals of sloped tiles
        int diagIdx = startIdx;
        // Rows continue while y > endY, so stepY must be negative and each later row is drawn
        // higher. Each row takes one index per size step of x, which should equal columns.
        for (int y = startY; y > endY; y += stepY) {
            int x = startX;
            while (x < endX) {
                int tile;
                if (diagIdx >= 0 && (tile = tiles[diagIdx]) != 0) {
                    if ((tile >> 24 & 0xFF) != (tile >> 16 & 0xFF)) {
                        // Tile bits: the low nibble is shape A, bits 4-7 are shape B (16/32/48/64
                        // are shapes 1-4 shifted), bits 24-31 are A's color and bits 16-23 B's
                        // color. A diagonal is drawn only when the two colors differ. Shapes 1 and
                        // 3 run top-left to bottom-right; 2 and 4 run the other way.
                        if ((tile & 0xF) != 1 && (tile & 0xF) != 3 && (tile & 0xF0) != 16 && (tile & 0xF0) != 48) {
                            g.drawLine(x, y + size, x + size, y);
                        } else {
                            g.drawLine(x, y, x + size, y + size);
                        }
                    }
                    int shape;
                    // Masking only bits 8-15 keeps both color bytes, so this only matches a tile
                    // whose colors are both 0 and which has just one shape nibble set, e.g. tile
                    // 0x00000001 or 0x00000010.
                    if ((shape = tile & ~0xFF00) != 1 && shape != 16 && shape != 3 && shape != 48) {
                        if (shape == 2 || shape == 32 || shape == 4 || shape == 64) {
                            g.drawLine(x, y + size, x + size, y);
                        }
                    } else {
                        g.drawLine(x, y, x + size, y + size);
                    }
                }
                x += size;
                diagIdx++;
            }
        }

        // Horizontal edges where a tile and the one a row before it differ in color
        int edgeIdx = startIdx;
        for (int y = startY; y > endY; y += stepY) {
            int run = 0;
            int x = startX;
            while (x < endX) {
                if (edgeIdx >= 0) {
                    int tile = tiles[edgeIdx];
                    // Index minus columns is the row drawn just below, so the line at y + size is
                    // the boundary with it. Shapes 1 and 4 have a bottom side, and the lower
                    // tile's shapes 2 and 3 have a top side. -1 means no side, so an empty side
                    // next to a filled one still gets a line.
                    int prevRow = edgeIdx - columns >= 0 ? tiles[edgeIdx - columns] : 0;
                    int ownColor = -1;
                    int otherColor = -1;
                    if ((tile & 0xF) == 1 || (tile & 0xF) == 4) {
                        ownColor = tile >> 24 & 0xFF;
                    }
                    if ((tile & 0xF0) == 16 || (tile & 0xF0) == 64) {
                        ownColor = tile >> 16 & 0xFF;
                    }
                    if ((prevRow & 0xF) == 2 || (prevRow & 0xF) == 3) {
                        otherColor = prevRow >> 24 & 0xFF;
                    }
                    if ((prevRow & 0xF0) == 32 || (prevRow & 0xF0) == 48) {
                        otherColor = prevRow >> 16 & 0xFF;
                    }
                    // Adjacent differing spans are merged into one line, e.g. three mismatches at
                    // size 12 give a single 36 px line. The run is flushed at the first match or
                    // at the end of the row.
                    if (ownColor != otherColor) {
                        run += size;
                    } else if (run != 0) {
                        g.drawLine(x - run, y + size, x, y + size);
                        run = 0;
                    }
                }
                x += size;
                edgeIdx++;
            }
            if (run != 0) {
                g.drawLine(x - run, y + size, x, y + size);
            }
        }

        // Vertical edges where a tile and its left neighbor differ in color
        int col = 0;
        int x = startX;
        while (x < endX) {
            int run = 0;
            int colIdx = startIdx + col;
            int y = startY;
            while (y > endY) {
                if (colIdx >= 0) {
                    int tile = tiles[colIdx];
                    // The first column has no left neighbor. Shapes 1 and 2 fill their left side,
                    // and the neighbor's shapes 3 and 4 fill its right side.
                    int left = colIdx - 1 >= 0 && x != startX ? tiles[colIdx - 1] : 0;
                    int ownColor = -1;
                    int otherColor = -1;
                    if ((tile & 0xF) == 1 || (tile & 0xF) == 2) {
                        ownColor = tile >> 24 & 0xFF;
                    }
                    if ((tile & 0xF0) == 16 || (tile & 0xF0) == 32) {
                        ownColor = tile >> 16 & 0xFF;
                    }
                    if ((left & 0xF) == 3 || (left & 0xF) == 4) {
                        otherColor = left >> 24 & 0xFF;
                    }
                    if ((left & 0xF0) == 48 || (left & 0xF0) == 64) {
                        otherColor = left >> 16 & 0xFF;
                    }
                    if (ownColor != otherColor) {
                        run += size;
                    } else if (run != 0) {
                        // y is already the matching tile's row, so the run covers the tiles drawn
                        // below it, from y + size down.
                        g.drawLine(x, y + size, x, y + run + size);
                        run = 0;
                    }
                    // Right border of the last column
                    if (x + size - startX >= columns * size
                            && ((tile & 0xF) == 3 || (tile & 0xF) == 4 || (tile & 0xF0) == 48 || (tile & 0xF0) == 64)) {
                        g.drawLine(x + size, y, x + size, y + size);
                    }
                }
                y += stepY;
                colIdx += columns;
            }
            if (run != 0) {
                g.drawLine(x, y + size, x, y + run + size);
            }
            x += size;
            col++;
        }
    }

    private void drawBlockOutline(Graphics g, int[] entity, int base, int[] data) {
        int size = blockSize(entity, base, data);
        // Cells are 12 px, and the start is raised by size * 12 so the block grows upward from its
        // base.
        drawBlockOutlineLayer(g, entity, base, data, size,
                pixelXToScreen(entity[base + 1]), pixelYToScreen(entity[base + 2]) - size * 12, 12);
    }

    private void drawBlockOutlineLayer(Graphics g, int[] entity, int base, int[] data,
                                       int size, int startX, int startY, int cellSize) {
        int dataIdx = 0;
        int colorBase = entity[base + 7];
        int gridBase = colorBase + 24 + entity[base + 8] * size * size;
        int px = startX, py = startY;
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                int top = 0, bottom = 0, left = 0, right = 0;

                // Neighbors outside the grid count as 0, so outer sides always get their edge
                // line.
                if (row > 0) {
                    top = data[gridBase + (dataIdx - size)];
                }
                if (row < size - 1) {
                    bottom = data[gridBase + (dataIdx + size)];
                }
                if (col > 0) {
                    left = data[gridBase + (dataIdx - 1)];
                }
                if (col < size - 1) {
                    right = data[gridBase + (dataIdx + 1)];
                }

                drawTileOutline(g, data[gridBase + dataIdx], px, py, cellSize,
                        top, bottom, left, right);

                px += cellSize;
                dataIdx++;
            }
            py += cellSize;
            px = startX;
        }
    }

    private void drawTileOutline(Graphics g, int tileData, int x, int y, int size,
                          int nTop, int nBottom, int nLeft, int nRight) {
        int rawA = tileData & 0xF;
        int rawB = (tileData >> 4) & 0xF;
        int colorA = (tileData >> 24) & 0xFF;
        int colorB = (tileData >> 16) & 0xFF;

        // Single-component tile
        if ((rawA != 0 && rawB == 0) || (rawA == 0 && rawB != 0)) {
            int shapeType = rawA != 0 ? rawA : rawB;
            int color = rawA != 0 ? colorA : colorB;
            drawTriangleOutline(g, shapeType, x, y, size, nTop, nBottom, nLeft, nRight, color);
            return;
        }

        // Both components present
        if (rawA != 0 && rawA != 0) {
            if (colorA == colorB) {
                // Outline the sides not joined to a matching neighbor
                if (!hasNorthEdge(nTop, colorA)) {
                    g.drawLine(x, y, x + size, y);
                }
                if (!hasSouthEdge(nBottom, colorA)) {
                    g.drawLine(x, y + size, x + size, y + size);
                }
                if (!hasEastEdge(nRight, colorA)) {
                    g.drawLine(x + size, y, x + size, y + size);
                }
                if (!hasWestEdge(nLeft, colorA)) {
                    g.drawLine(x, y, x, y + size);
                }
            } else {
                // Draw each component separately
                drawTriangleOutline(g, rawA, x, y, size, nTop, nBottom, nLeft, nRight, colorA);
                drawTriangleOutline(g, rawB, x, y, size, nTop, nBottom, nLeft, nRight, colorB);
            }
        }
    }

    /**
     * Shape 1 is the bottom-left triangle, 2 top-left, 3 top-right and 4 bottom-right. Each draws
     * its diagonal plus the two square sides unless the neighbor across that side closes them in
     * the same color. Other values draw nothing.
     */
    private void drawTriangleOutline(Graphics g, int shapeType, int x, int y, int size,
                              int nTop, int nBottom, int nLeft, int nRight, int color) {
        if (shapeType == 1) {
            g.drawLine(x, y, x + size, y + size);
            if (!hasWestEdge(nLeft, color)) {
                g.drawLine(x, y, x, y + size);
            }
            if (!hasSouthEdge(nBottom, color)) {
                g.drawLine(x, y + size, x + size, y + size);
            }
        } else if (shapeType == 2) {
            g.drawLine(x, y + size, x + size, y);
            if (!hasWestEdge(nLeft, color)) {
                g.drawLine(x, y, x, y + size);
            }
            if (!hasNorthEdge(nTop, color)) {
                g.drawLine(x, y, x + size, y);
            }
        } else if (shapeType == 3) {
            g.drawLine(x, y, x + size, y + size);
            if (!hasEastEdge(nRight, color)) {
                g.drawLine(x + size, y, x + size, y + size);
            }
            if (!hasNorthEdge(nTop, color)) {
                g.drawLine(x, y, x + size, y);
            }
        } else if (shapeType == 4) {
            g.drawLine(x, y + size, x + size, y);
            if (!hasEastEdge(nRight, color)) {
                g.drawLine(x + size, y, x + size, y + size);
            }
            if (!hasSouthEdge(nBottom, color)) {
                g.drawLine(x, y + size, x + size, y + size);
            }
        }
    }

    // ---------------------------------------------------------------------------
    // Edge check helpers: does a neighbor have the matching shape+color on a specific edge?
    // ---------------------------------------------------------------------------

    private static boolean hasTileType(int tileData, int shapeType, int color) {
        if (((tileData & 0xF) == shapeType && ((tileData >> 24) & 0xFF) == color) ||
                (((tileData >> 4) & 0xF) == shapeType && ((tileData >> 16) & 0xFF) == color)) {
            return true;
        }
        return false;
    }

    // Shapes 2 and 3
    private boolean hasSouthEdge(int tileData, int color) {
        return hasTileType(tileData, 2, color) || hasTileType(tileData, 3, color);
    }

    // Shapes 1 and 2
    private boolean hasEastEdge(int tileData, int color) {
        return hasTileType(tileData, 1, color) || hasTileType(tileData, 2, color);
    }

    // Shapes 3 and 4
    private boolean hasWestEdge(int tileData, int color) {
        return hasTileType(tileData, 3, color) || hasTileType(tileData, 4, color);
    }

    // Shapes 1 and 4
    private boolean hasNorthEdge(int tileData, int color) {
        return hasTileType(tileData, 1, color) || hasTileType(tileData, 4, color);
    }
    public static boolean debugMode;
    static int minRow;

    private void drawCell(Graphics graphics, int index, int[] table, int shape, int x, int y, int sizeIndex) {
        int first = index;
        int second = index;
        // The index of -1 is tested first, so table[-1 + 3] is never read. When the fallback
        // applies, both colours come from barTable through the top two bytes of shape.
        if (index == -1 || table[index + 3] == 0) {
            first = shapeOffsets[shape >> 24 & 0xff];
            second = shapeOffsets[shape >> 16 & 0xff];
            table = barTable;
        }
        // fully opaque colours are drawn as shapes, a few special values as icons
        if ((table[first + 3] & ~0xffffff) == -16777216) {
            // When both halves share one colour and the low byte is one of these four codes, the
            // whole square is filled in one call.
            if (first == second && ((shape & 0xff) == 49 || (shape & 0xff) == 19 || (shape & 0xff) == 36 || (shape & 0xff) == 66)) {
                graphics.setColor(table[first + 3]);
                graphics.fillRect(x, y, cellSizes[sizeIndex], cellSizes[sizeIndex]);
                return;
            }
            // The low nibble selects the first part, paired with the top byte of shape. The second
            // nibble selects the second part, paired with byte 2, and uses the second colour.
            if ((shape & 0xf) != 0) {
                drawTriangle(graphics, x, y, shape >> 8 & 0xff0000 | shape & 0xf, sizeIndex, table[first + 3]);
            }
            if ((shape & 0xf0) != 0) {
                drawTriangle(graphics, x, y, shape & 0xff0000 | shape >> 4 & 0xf, sizeIndex, table[second + 3]);
                return;
            }
        } else if ((shape & 0xff) == 36) {
            if (table[first + 3] == 286331153) {
                // Anchor 20 is TOP | LEFT, so x and y are the icon's top-left corner.
                graphics.drawImage(pageImages[18], x, y, 20);
                return;
            }
            if (table[first + 3] == 572662306) {
                graphics.drawImage(pageImages[17], x, y, 20);
                return;
            }
            if (table[first + 3] == 858993459) {
                graphics.drawImage(pageImages[16], x, y, 20);
                return;
            }
            if (table[first + 3] == 1145324612) {
                graphics.drawImage(pageImages[15], x, y, 20);
            }
        }
    }

    /**
     * A bubble sort of 9-int records, ascending by fields 1 + 2. It swaps whole records. The
     * strict < keeps records with equal sums in their order. Fewer than two records leaves the
     * array unchanged.
     */
    private static void sortBlocks() {
        for (int outer = 0; outer < ballCells.length - 9; outer += 9) {
            for (int inner = 0; inner < ballCells.length - 9 - outer; inner += 9) {
                if (ballCells[inner + 9 + 1] + ballCells[inner + 9 + 2] < ballCells[inner + 1] + ballCells[inner + 2]) {
                    for (int k = 0; k < 9; k++) {
                        int tmp = ballCells[inner + k];
                        ballCells[inner + k] = ballCells[inner + k + 9];
                        ballCells[inner + k + 9] = tmp;
                    }
                }
            }
        }
    }

    private void showPauseText() {
        layoutText(14, levelLabel() + '\n' + levelTitle() + '\n' + getText(1031), 152);
        layoutText(15, getText(1047), 152);
        // Bit 0 of phase is the pause flag. Restarting bonusTimer makes the reminder text wait its
        // full delay.
        phase |= 1;
        bonusTimer = 0;
    }

    private void resumeGame() {
        // -2 clears only bit 0, restoring the mode value that advance switches on.
        phase &= -2;
        applyIndicators(1189, 1073741836, 1189, 1073741836);
        leftRepeat = 4;
        rightRepeat = 4;
        if (currentIndex != -1) {
            layoutText();
        }
        paused2 = false;
    }

    private static boolean isPaused() {
        return (phase & 0x1) != 0;
    }

    private static int getMode() {
        return phase;
    }

    private void setMode(int newPhase, int newBaseIndex) {
        switch (newPhase) {
            case 32:
                switch (newBaseIndex) {
                    case 1:
                        layoutText(0, getText(1047), 160);
                        break;
                    case 2:
                        layoutText();
                        newBaseIndex = 0;
                        break;
                }
                break;

            case 64:
                buildMenu();
                switch (newBaseIndex) {
                    case 1:
                    case 8:
                    case 16:
                    case 64:
                    case 128:
                    case 256:
                        startTransition(6553);
                        break;
                }
                break;
            case 128:
                mobEntities = null;
                towerEntities = null;
                // Both tables are dropped here. updateMobs and mode 512 check them for null.
                stateFlags[0] |= 0x81;
                break;
            case 256:
                clearArray(currentPiece);
                clearArray(nextPiece);
                clearArray(landingPiece);
                stateFlags[11] = 0;
                for (int idx = 0; idx < boardGrid.length; idx++) {
                    // The board is 14 cells wide, and the array index is row * 14 + column.
                    boolean leftEdge = idx % 14 == 0;
                    boolean rightEdge = (idx + 1) % 14 == 0;
                    int count = 0;
                    if (isFullSquare(boardGrid[idx])) {
                        count++;
                        if (idx < 14) {
                            count++;
                        } else if (isFullSquare(boardGrid[idx - 14])) {
                            count++;
                        }
                        if (leftEdge) {
                            count++;
                        } else if (isFullSquare(boardGrid[idx - 1])) {
                            count++;
                        }
                        if (rightEdge) {
                            count++;
                        } else if (isFullSquare(boardGrid[idx + 1])) {
                            count++;
                        }
                        if (idx < boardGrid.length - 14 && isFullSquare(boardGrid[idx + 14])) {
                            count++;
                        }
                    }
                    // Each special tile scores 1, plus 1 for each of the top, left and right sides
                    // that is a board edge or a special neighbour. The bottom counts only for a
                    // special tile below. For example, an isolated special tile in the top-left
                    // corner scores 3, adding 30.
                    stateFlags[11] += count * 10;
                }

                break;
            case 512:
            case 2048:
                startTransition(6553);
                if (mobEntities != null) {
                    // Clears bit 0 of every 22-int record in all three tables. The first two may
                    // be null after mode 128.
                    for (int idx = 0; idx < mobEntities.length; idx += 22) {
                        mobEntities[idx + 0] &= ~1;
                    }
                }
                if (towerEntities != null) {
                    for (int idx = 0; idx < towerEntities.length; idx += 22) {
                        towerEntities[idx + 0] &= ~1;
                    }
                }
                for (int idx = 0; idx < boxes.length; idx += 22) {
                    boxes[idx + 0] &= ~1;
                }
                break;
            case 1024:
                applyTemplate(0, newBaseIndex, 136);
                applyTemplate(1, newBaseIndex, 144);
                applyTemplate(2, newBaseIndex, 144);
                break;

        }
        idleTime = 0;
        updateCount = 0;
        renderCount = 0;
        // phase and baseIndex are assigned only after the entry work above. applyTemplate
        // therefore still sees the outgoing baseIndex as flagsOld, so keep this order. Assigning
        // phase also drops the pause bit.
        phase = newPhase;
        baseIndex = newBaseIndex;
    }

    private void buildMenu() {
        layoutText(4, getText(1047), 144);
        layoutText(1, levelLabel(), 136);
        layoutText(2, levelTitle(), 136);
        if ((stateFlags[0] & 0x800) != 0) {
            layoutText(3, getText(1073), 144);
        } else {
            layoutText(3, getText(1074), 144);
            initMobs();
        }
    }

    /**
     * Actions fire only for bits newly set compared with the current template at baseIndex, so
     * re-entering a screen with the same flags does not re-spawn anything. Bits 0xc00 are masked
     * out of both sides and only select the tone.
     */
    private void applyTemplate(int slot, int base, int width) {
        int flagsNew = flagTable[base + slot] & 0xfffff3ff;
        int flagsOld = flagTable[baseIndex + slot] & 0xfffff3ff;
        boolean wasFlagged = (flagTable[base + slot] & 0xc00) != 0;
        if ((flagsNew & 2) != 0 && (flagsOld & 2) == 0) {
            initTowers(0);
        }

        if ((flagsNew & 4) != 0 && (flagsOld & 4) == 0) {
            initTowers(GameUtil.random(3));
        }

        // Suppressed while stateFlags[0] has bit 0x800, matching buildMenu.
        if ((flagsNew & 8) != 0 && (flagsOld & 8) == 0
                && (stateFlags[0] & 0x800) == 0) {
            initMobs();
        }

        if ((flagsNew & 48) != 0 && (flagsOld & 48) == 0) {
            resetEnemies();
        }

        if ((flagsNew & 64) != 0 && (flagsOld & 64) == 0) {
            setStockStep(10);
        }

        if ((flagsNew & 0x80) != 0 && (flagsOld & 0x80) == 0) {
            setStockStep(11);
        }

        addLabels(slot, base, width);
        if (wasFlagged) {
            startTransition(6553);
        }
    }

    private void addLabels(int slot, int base, int width) {
        int flags = flagTable[base + slot] & 0xfffff3ff;
        int labelId = -1;
        // The first set bit wins, in this priority order.
        if ((stateFlags[0] & 4) != 0) {
            labelId = 1059;
        } else if ((stateFlags[0] & 0x800) != 0) {
            labelId = 1072;
        } else if ((stateFlags[0] & 8) != 0) {
            labelId = 1062;
        } else if ((stateFlags[0] & 0x10) != 0) {
            labelId = 1065;
        } else if ((stateFlags[0] & 0x20) != 0) {
            labelId = 1068;
        } else if ((stateFlags[0] & 2) != 0) {
            labelId = 1071;
        }
        if ((flags & 2) != 0) {
            layoutText(7, getText(labelId), width);
        }
        if ((flags & 4) != 0) {
            layoutText(7, getText(labelId), width);
        }
        if ((flags & 1) != 0) {
            layoutText(5, levelLabel(), width);
            layoutText(6, levelTitle(), width);
        }
        if ((flags & 256) != 0) {
            layoutText(13, getText(1047), width);
        }
        if ((flags & 8) != 0) {
            if ((stateFlags[0] & 0x800) != 0) {
                layoutText(8, getText(1073), width);
            } else {
                layoutText(8, getText(1074), width);
            }
        }
        if ((flags & 8) != 0) {
            layoutText(9, getText(1075), width);
        }
        if ((flags & 0x20) != 0) {
            layoutText(10, getText(1076), width);
        }
        if ((flags & 64) != 0) {
            layoutText(11, getText(1077), width);
        }
        if ((flags & 0x80) != 0) {
            layoutText(12, getText(1078), width);
        }
    }

    private static void initTowers(int hazard) {
        int tower = 24;
        if ((stateFlags[0] & 4) != 0) {
            tower = 67;
        } else if ((stateFlags[0] & 8) != 0) {
            tower = 78;
        } else if ((stateFlags[0] & 0x10) != 0) {
            tower = 86;
        } else if ((stateFlags[0] & 0x20) != 0) {
            tower = 66;
        } else if ((stateFlags[0] & 2) != 0) {
            tower = 24;
        }
        towerEntities = new int[5 * 22];
        for (int idx = 0; idx < towerEntities.length; idx += 22) {
            towerEntities[idx + 0] |= 1;
            towerEntities[idx + 4] = tower;
            // + binds tighter than <<, so the random value plus 1 is what gets shifted.
            towerEntities[idx + 5] = GameUtil.random(5) + 1 << 8;
            towerEntities[idx + 3] = 256;
        }
        hazardSeq = hazard;
    }

    /**
     * In 0x800 mode the count comes from hazardSeq, which applyRequests raises. Otherwise it
     * counts boxes that have bit 8.
     */
    private static int countTowers() {
        int towers;
        if ((stateFlags[0] & 0x800) != 0) {
            towers = hazardSeq;
        } else {
            towers = 0;
            for (int idx = 0; idx < boxes.length; idx += 22) {
                if ((boxes[idx + 0] & 8) != 0) {
                    towers++;
                }
            }
        }
        return towers;
    }

    private static void initMobs() {
        int count;
        // A stateFlags[8] of 0 means one mob per box record.
        if ((count = stateFlags[8]) == 0) {
            count = boxes.length / 22;
        }
        mobEntities = new int[22 * count];
        for (int idx = 0; idx < mobEntities.length; idx += 22) {
            mobEntities[idx + 0] |= 1;
            // Two independent draws: 86 on the first, 78 on the second, otherwise 67.
            mobEntities[idx + 4] = ((GameUtil.random(10) == 9) ? 86
                    : ((GameUtil.random(10) == 8) ? 78 : 67));
            mobEntities[idx + 5] = GameUtil.random(5) + 1 << 8;
            mobEntities[idx + 3] = 256;
        }
    }

    private static void resetEnemies() {
        int mobFrame = (stateFlags[0] & 0x10) != 0 ? 86 : 66;
        for (int idx = 0; idx < boxes.length; idx += 22) {
            boxes[idx + 4] = 24;
            if ((boxes[idx + 0] & 4) != 0) {
                boxes[idx + 4] = mobFrame;
                boxes[idx + 0] |= 1;
                boxes[idx + 5] = GameUtil.random(5) + 1 << 8;
            }
        }
    }

    private static void updateMobs(long delta) {
        if (mobEntities != null) {
            for (int idx = 0; idx < mobEntities.length; idx += 22) {
                AssetLoader.tickEntity(delta, mobEntities, idx);
                // An idle entity (state 0) whose field 7 passes a random threshold between 1000
                // and 1999 is switched to state 30.
                if (AssetLoader.entityState(mobEntities, idx) == 0 && mobEntities[idx + 7] > GameUtil.random(1000) + 1000) {
                    AssetLoader.setEntityState(mobEntities, idx, 30);
                }
            }
        }
        if (towerEntities != null) {
            for (int idx = 0; idx < towerEntities.length; idx += 22) {
                AssetLoader.tickEntity(delta, towerEntities, idx);
                if (AssetLoader.entityState(towerEntities, idx) == 0 && towerEntities[idx + 7] > GameUtil.random(1000) + 1000) {
                    AssetLoader.setEntityState(towerEntities, idx, 30);
                }
            }
        }
    }

    private static void updateEnemies(long delta, boolean flagged) {
        for (int idx = 0; idx < boxes.length; idx += 22) {
            AssetLoader.tickEntity(delta, boxes, idx);
            if (AssetLoader.entityState(boxes, idx) == 0 && boxes[idx + 7] > GameUtil.random(1000) + 1000) {
                AssetLoader.setEntityState(boxes, idx, flagged ? 5 : 30);
            }
        }
    }

    /**
     * Runs only when debugMode is set. Bit 0x400 re-lays out every text currently shown. Bit 0x800
     * handles a single item per call.
     */
    private void handleDebugKeys(long keyMask) {

        int slot = 0;
        if (debugMode && (keyMask & 0x400L) != 0L) {
            if (isPaused()) {
                showPauseText();
            }
            if ((phase & 0x400) != 0) {
                addLabels(0, baseIndex, 136);
                addLabels(1, baseIndex, 144);
                addLabels(2, baseIndex, 144);
            }
            if ((phase & 0x40) != 0) {
                buildMenu();
            }
            if (currentIndex != -1) {
                layoutText();
            }
        }

        // eventCount is a round-robin cursor over bonusData records (7 ints), then effects (16),
        // then effectPool (6), then one level-up command, after which it wraps to 0.
        if (debugMode && (keyMask & 0x800L) != 0L) {
            int bonusPos = 0;
            while (bonusPos < bonusData.length - 7) {
                if (eventCount == slot) {
                    activateEntity(bonusPos);
                    eventCount++;
                    return;
                }
                bonusPos += 7;
                slot++;
            }
            int effectPos = 0;
            while (effectPos < effects.length) {
                if (eventCount == slot) {
                    queueEnemyDeathCommand(effectPos);
                    eventCount++;
                    return;
                }
                effectPos += 16;
                slot++;
            }
            int poolPos = 0;
            while (poolPos < effectPool.length) {
                if (eventCount == slot) {
                    queueEffectCommand(poolPos);
                    eventCount++;
                    return;
                }
                poolPos += 6;
                slot++;
            }
            if (eventCount == slot) {
                queueLevelUpCommand();
                eventCount = 0;
                return;
            }
        }
    }

    private void advance(long delta, long padState, long keyMask) {
        handleDebugKeys(keyMask);
        // While paused, nothing below runs. handleDebugKeys has already run, so queued text and commands
        // still go out.
        if (isPaused()) {
            bonusTimer += delta;
            if ((keyMask & 0x100020L) != 0L) {
                resumeGame();
            }
            // The text is shown once past 10000 by jumping the timer to 20001. The reset at 25000
            // restarts the count, so after the first showing it repeats about every 15000.
            if (bonusTimer > 10000L && bonusTimer < 20000L) {
                layoutText(0, getText(1047), 160);
                bonusTimer = 20001L;
            }
            if (bonusTimer > 25000L) {
                bonusTimer = 0;
            }
            return;
        }
        idleTime += delta;
        switch (phase) {
            case 2:
                // Sets bit 0 on at most six unset ball records per frame. Only a scan that reaches
                // the end without breaking moves on to mode 4.
                int found = 0;
                int scan;
                for (scan = 0; scan < ballCells.length; scan += 9) {
                    if ((ballCells[scan + 0] & 1) == 0) {
                        ballCells[scan + 0] |= 1;
                        if (++found > 5) {
                            break;
                        }
                    }
                }
                if (scan == ballCells.length) {
                    setMode(4, 0);
                }
                break;

            case 32:
                // Dialogs without bit 0x40000000 only run the script. AssetLoader ticks only when
                // both bits 0x8000000 and 0x20 are set.
                if ((bonusData[currentIndex + 0] & 0x40000000) == 0) {
                    if ((bonusData[currentIndex + 0] & 0x8000020) == 134217760) {
                        AssetLoader.tick(delta);
                    }
                    runScript();
                    break;
                }
                // falls through to the playing update
            case 128:
                elapsedMillis += delta;
                updateHudSlides(delta);
                updateLevelProgress(delta);
                tryPlaceBlock();
                updateFlood(delta);
                updatePlayer(padState, keyMask);
                AssetLoader.tick(delta);
                applyRequests();
                runScript();
                if ((stateFlags[0] & 2) != 0) {
                    setMode(256, 0);
                }
                // Bit 0x80 is set on entering mode 128, so it stays visible for exactly one
                // playing frame.
                stateFlags[0] &= ~0x80;
                break;
            case 64:
                // The key skips any attract stage from 4 to 128 to stage 256. This runs before the
                // inner switch, so stage 256 already polls its timer in the same frame.
                if (baseIndex >= 4 && baseIndex <= 128 && (keyMask & 0x100020L) != 0L) {
                    setMode(64, 256);
                }
                // Stages run 1, 2, 4, 8, 16, 32, 64, 128, then loop back to 4. Stages 2, 4 and 32
                // wait on idleTime. The others wait on the transition that setMode starts on entry.
                switch (baseIndex) {
                    case 1:
                        if (isTimerDone(delta)) {
                            setMode(64, 2);
                        }
                        break;
                    case 2:
                        if (idleTime > 500L || (keyMask & 0x100020L) != 0L) {
                            setMode(64, 4);
                        }
                        break;

                    case 4:
                        updateMobs(delta);
                        if (idleTime > 10000L) {
                            setMode(64, 8);
                        }
                        break;

                    case 8:
                        if (isTimerDone(delta)) {
                            setMode(64, 16);
                        }
                        break;
                    case 16:
                        if (isTimerDone(delta)) {
                            setMode(64, 32);
                        }
                        break;
                    case 32:
                        if (idleTime > 5000L) {
                            setMode(64, 64);
                        }
                        break;

                    case 64:
                        if (isTimerDone(delta)) {
                            setMode(64, baseIndex << 1);
                        }
                        break;

                    case 128:
                        if (isTimerDone(delta)) {
                            setMode(64, 4);

                        }
                        break;

                    case 256:
                        if (isTimerDone(delta)) {
                            setMode(128, 0);
                        }
                        break;
                }
                break;
            case 256: {
                stopFlood();
                updateFlood(delta);
                AssetLoader.tick(delta);
                updateHudSlides(delta);

                if (idleTime > 1000L) {
                    if ((stateFlags[0] & 0x830) != 0) {
                    }
                    playSound(1, -1);
                    setMode(512, 0);
                }
                break;
            }
            case 512:
            case 1024:
            case 2048:
                stopFlood();
                updateFlood(delta);
                updateHudSlides(delta);
                slideHudOut();

                boolean flagged = (stateFlags[0] & 0x30) != 0;
                int autoMode = (stateFlags[0] & 0x800) != 0 ? 1 : 0;
                updateMobs(delta);
                updateEnemies(delta, flagged);
                if ((phase & 0x200) != 0) {
                    if (isTimerDone(delta) || skipTransition(keyMask)) {
                        setMode(1024, 0);
                    }
                } else if ((phase & 0x800) != 0) {
                    if (isTimerDone(delta) || skipTransition(keyMask)) {
                        finishLevel(autoMode != 0 || flagged);
                        setMode(8, 0);
                    }
                } else {
                    // Locked when baseIndex is 0 or any of the three slot flags has a 0xc00 bit. A
                    // locked screen advances on the timer, a pending transition or a key, whatever
                    // its threshold.
                    boolean locked = baseIndex == 0
                            || !(baseIndex != 0 && (((flagTable[baseIndex + 0] | flagTable[baseIndex + 1]) | flagTable[baseIndex + 2])
                            & 0xc00) == 0);
                    // The sign bit of field 3 lets the key jump straight to mode 2048. The
                    // remaining 31 bits are the next screen's kind.
                    int kind = flagTable[baseIndex + 3] & 0x7fffffff;
                    int threshold = flagTable[baseIndex + 4];
                    if ((flagTable[baseIndex + 3] & 0x80000000) != 0 && (keyMask & 0x100020L) != 0L) {
                        setMode(2048, 0);
                    } else {
                        // A threshold above 0 auto-advances once idleTime exceeds it. A threshold
                        // of 0 on an unlocked screen waits for the key. Negative thresholds select
                        // the stock payout below.
                        if (locked || threshold >= 0) {
                            if ((locked && (isTimerDone(delta) || skipTransition(keyMask)))
                                    || (!locked && threshold > 0 && idleTime > threshold)
                                    || (keyMask & 0x100020L) != 0L) {
                                switch (kind) {
                                    case 65536:
                                        if (flagged) {
                                            setMode(1024, 25);
                                        } else if (stateFlags[9] == 0) {
                                            if (countTowers() == 0) {
                                                setMode(1024, 120);
                                            } else {
                                                setMode(1024, 160);
                                            }
                                        } else {
                                            setMode(1024, 25);
                                        }
                                        break;
                                    case 65537:
                                        if (countTowers() != 0) {
                                            setMode(1024, 35);
                                        } else {
                                            setMode(1024, 55);
                                        }
                                        break;
                                    case 65538:
                                        if (flagged) {
                                            setMode(1024, 50);
                                        } else {
                                            setMode(1024, 115);
                                        }
                                        break;
                                    case 65540:
                                        if (autoMode != 0) {
                                            setMode(1024, 165);
                                        } else {
                                            setMode(1024, 20);
                                        }
                                        break;
                                    default:
                                        // Templates are 5 ints wide, so a kind is turned into a
                                        // base index by multiplying by 5. For example, kind 7
                                        // opens the record at flagTable[35].
                                        setMode(1024, kind * 5);
                                        break;
                                }

                            }
                        } else {
                            switch (threshold) {
                                case -1:
                                    if (spendStock(keyMask, 10)) {
                                        setMode(1024, kind * 5);
                                    }
                                    break;
                                case -2:
                                    if (spendStock(keyMask, 11)) {
                                        setMode(1024, kind * 5);
                                    }
                                    break;
                            }
                        }
                    }
                }
                break;
        }
        updateGoalFlags();
        updateMonsterBehaviour();
        animateGoals();
        updateEntityStates(delta, padState, keyMask);
        updateViewport(padState);
        updateScorePopups();
        updateEffect();
    }

    /**
     * Set when the template first shows the stock, so the per-step amount is a tenth of the
     * starting value.
     */
    private static void setStockStep(int index) {
        stockStep = stateFlags[index] / 10;
    }

    /**
     * A key press banks the whole stock at once and ends. Otherwise, counter values 11 to 19 move
     * stockStep per step and value 20 moves the remainder, so nothing is lost to rounding. For
     * example, a stock of 250 gives stockStep 25: nine steps move 225, then the last 25 goes at 20.
     * The method reports done only after 20.
     */
    private static boolean spendStock(long pressed, int index) {
        boolean spent = false;
        if (pressed != 0) {
            levelScore += stateFlags[index];
            stateFlags[index] = 0;
            spent = true;
        } else if (updateCount > 10 && updateCount < 20) {
            levelScore += stockStep;
            stateFlags[index] -= stockStep;
        } else if (updateCount == 20) {
            levelScore += stateFlags[index];
            stateFlags[index] = 0;
        } else if (updateCount > 20) {
            spent = true;
        }
        return spent;
    }

    /**
     * A target of -1 keeps the previous target. The request is carried out by applyRequests on the
     * next playing frame.
     */
    private static void requestAction(int target, boolean fire) {
        if (target != -1) {
            stateFlags[7] = target;
        }
        if (fire) {
            stateFlags[0] |= 0x400;
            // This sets phase directly, without the resets that setMode performs.
            if (target == 1) {
                phase = 128;
            }
        }
    }

    private void applyRequests() {
        if ((stateFlags[0] & 0x400) != 0) {
            switch (stateFlags[7]) {
                case 2:
                    for (int idx = 0; idx < boxes.length; idx += 22) {
                        if ((boxes[idx + 0] & 1) != 0) {
                            boxes[idx + 0] |= 4;
                            boxes[idx + 4] = 66;
                            boxes[idx + 5] = 256;
                        }
                    }
                    break;
                case 4:
                    for (int idx = 0; idx < boxes.length; idx += 22) {
                        if ((boxes[idx + 0] & 1) != 0) {
                            boxes[idx + 0] |= 8;
                            boxes[idx + 4] = 20;
                            boxes[idx + 5] = 256;
                            hazardSeq++;
                        }
                    }
                    break;
                case 8:
                    if (floodRecord != null && floodRecord.length > 0) {
                        floodShift = -(floodRecord[2] / 12);
                    }
                    break;
                case 16:
                    if (floodRecord != null && floodRecord.length > 0) {
                        floodRecord[0] |= 4;
                        floodRecord[3] = 0;
                    }
                    break;
                case 32:
                    for (int idx = 0; idx < effects.length; idx += 16) {
                        effects[idx + 0] &= ~1;
                    }
                    break;
                case 64:
                    for (int idx = 0; idx < effectPool.length; idx += 6) {
                        if ((effectPool[idx + 0] & 1) != 0) {
                            applyEffectAction(idx);
                        }
                    }
                    break;
                case 128:
                    setMode(16, 0);
                    break;
            }
            // Cleared after dispatch, so each request acts once.
            stateFlags[0] &= ~0x400;
        }
    }

    private void startTransition(int start) {
        startBounce(uiMotion, 0, start);
    }

    /**
     * The argument is ignored. This polls the bounce of transition slot 0 in uiMotion, the same slot
     * that startTransition starts, so a timed stage lasts as long as the transition started by setMode.
     */
    private boolean isTimerDone(long delta) {
        return stepBounce(uiMotion, 0);
    }

    /**
 * Game pools are flat int arrays with fixed strides: effectPool 6, effects 16, blockedAreas 8,
 * boxes 22, boardCells 4. In each slot, bit 0x1 of the first int marks it active. Board cells are
 * indexed row * 14 + column.
 */

    public int mode;
    int canvasWidth;
    int canvasHeight;
    public int selection;
    public static Image background;

    private boolean skipTransition(final long keys) {
        return GameScreen.settleOnKey(uiMotion, 0, keys);
    }

    /**
     * Any of bits 0x100000 or 0x20 in keys puts the pair back at rest at (0, 65536).
     */
    private static boolean settleOnKey(final int[] data, final int offset, final long keys) {
        boolean skipped = false;
        if ((keys & 0x100020L) != 0x0L) {
            data[offset + 0] = 0;
            data[offset + 1] = 65536;
            skipped = true;
        }
        return skipped;
    }

    private static void startBounce(final int[] data, final int offset, final int position) {
        data[offset + 0] = 0;
        data[offset + 1] = position;
    }

    /**
     * Slot offset is a velocity and slot offset+1 a position, with 65536 as the floor. Each call adds 6144
     * to the velocity, then moves by velocity*50>>8; the first step from rest moves 1200. Past
     * 65536 the velocity reverses at 70/256 of its size. The method returns true only once a
     * bounce would move less than 65536, leaving (0, 65536).
     */
    private static boolean stepBounce(final int[] data, final int offset) {
        data[offset] = data[offset] + 6144;
        data[offset + 1] = data[offset + 1] + ((data[offset + 0] * 50) >> 8);
        if (data[offset + 1] > 65536) {
            data[offset + 0] = -((data[offset + 0] * 70) >> 8);
            data[offset + 1] = 65536;
            if (absolute(data[offset + 0] * 50) < 65536) {
                data[offset + 0] = 0;
                data[offset + 1] = 65536;
                return true;
            }
        }
        return false;
    }

    private void updateHudSlides(final long delta) {
        // Zeroing channel 2's timer every call keeps it in the rising window while gameOver2
        // holds.
        if (GameScreen.gameOver2) {
            GameScreen.uiMotion[3] = 0;
        }
        stepHudSlide(delta, 2, 50000, 10000, 47);
        stepHudSlide(delta, 4, 50000, 10000, 39);
    }

    /**
     * Slot offset+1 is a timer fed with delta. While it is negative, the level in slot offset drops one per
     * call down to -reach. From 0 up to riseTime it rises one per call back to 0. At riseTime the timer restarts
     * at -fallTime, so each cycle is fallTime falling then riseTime rising.
     */
    private static void stepHudSlide(final long delta, final int offset, final int fallTime, final int riseTime, final int reach) {
        final int timerSlot = offset + 1;
        uiMotion[timerSlot] += (int) delta;
        if (GameScreen.uiMotion[timerSlot] < 0) {
            if (GameScreen.uiMotion[offset] > -reach) {
                --uiMotion[offset];
            }
        } else if (GameScreen.uiMotion[offset + 1] < riseTime) {
            if (GameScreen.uiMotion[offset] < 0) {
                ++uiMotion[offset];
            }
        } else {
            GameScreen.uiMotion[offset + 1] = -fallTime;
        }
    }

    /**
     * 5000 lies inside the 0 to 10000 window, so both levels climb back toward 0.
     */
    private static void resetHudSlides() {
        GameScreen.uiMotion[3] = 5000;
        GameScreen.uiMotion[5] = 5000;
    }

    /**
     * Not clamped: a level below -reach just stops falling in stepHudSlide until the rising
     * window brings it back.
     */
    private static void slideHudOut() {
        uiMotion[2] -= 2;
        uiMotion[4] -= 2;
    }

    private void updateLevelProgress(final long millis) {
        if ((stateFlags[0] & 0x800) != 0x0) {
            updateSpawners(millis);
            final int minutes = (int) (elapsedMillis / 60000L);
            // The level follows whole elapsed minutes and stops updating once it reaches 10.
            if (GameScreen.level != minutes
                    && GameScreen.level < 10) {
                GameScreen.level = minutes;
                queueLevelUpCommand();
                floodRecord[3] += 5;
                // levelSizes holds triples (key, low, high), and blinkTable holds blinkTable[1]
                // pairs (key, value) from index 2. Every positive value with a matching key is
                // rescaled to low + (high - low) * level / 10. Example: low 4, high 14, level 3
                // gives 7. Values of 0 stay 0.
                for (int i = 0; i < levelSizes.length; i += 3) {
                    for (int j = 0; j < blinkTable[1]; ++j) {
                        final int key = blinkTable[2 + (j << 1)];
                        final int value;
                        if ((value = blinkTable[2 + (j << 1) + 1]) > 0 && key == levelSizes[i]) {
                            final int scaled = levelSizes[i + 1] + (levelSizes[i + 2] - levelSizes[i + 1]) * level / 10;
                            blinkTable[2 + (j << 1) + 1] = scaled;
                        }
                    }
                }
            }
        }
    }

    private void queueLevelUpCommand() {
        // The last seven ints of bonusData are one shared command record. Every queue method
        // overwrites all of it and passes its offset to activateEntity.
        final int record = GameScreen.bonusData.length - 7;
        GameScreen.bonusData[record + 0] = -536801791;
        GameScreen.bonusData[record + 1] = 22528;
        GameScreen.bonusData[record + 2] = GameScreen.cameraX;
        GameScreen.bonusData[record + 3] = 1102;
        GameScreen.bonusData[record + 4] = 0;
        GameScreen.bonusData[record + 5] = 0;
        GameScreen.bonusData[record + 6] = 0;
        activateEntity(record);
    }

    private void updateSpawners(final long millis) {
        final int horizon = GameScreen.cameraX + 59392;
        final int inset = GameUtil.randomInt(3) + 2;
        spawnFromPool(effectPool, 6, 28160, 7 + (GameUtil.randomInt(2) - 1), horizon);
        spawnFromPool(effects, 16, 56320, 14 - inset, horizon);
        final int areaHorizon = horizon - 12288;
        final int spawnedIndex = spawnFromPool(blockedAreas, 8, 84480, 14 - inset, areaHorizon);
        for (int i = 0; i < blockedAreas.length; i += 8) {
            if ((blockedAreas[i + 0] & 0x1) != 0x0) {
                // Snaps the entry to its board cell, keeping the two cell coordinates in slots 3
                // and 4 and the cell's position in slots 1 and 2.
                final int x = blockedAreas[i + 1];
                final int y = blockedAreas[i + 2];
                blockedAreas[i + 3] = pixelXToColumn(x);
                blockedAreas[i + 4] = pixelYToRow(y);
                final int cell = blockedAreas[i + 4] * 14 + blockedAreas[i + 3];
                blockedAreas[i + 1] = cellToPixelX(cell);
                blockedAreas[i + 2] = cellToPixelY(cell);
                // When a blocked area's fall settles, a box is released only while at most level
                // >> 1 boxes are active. At level 5 that means up to three boxes.
                if ((blockedAreas[i + 0] & 0x4) != 0x0 && stepBounce(blockedAreas, i + 6)) {
                    blockedAreas[i + 0] &= ~0x4;
                    // Release a new box only while few enough are active for the current level
                    int activeBoxes = 0;
                    for (int j = 0; j < boxes.length; j += 22) {
                        if ((boxes[j + 0] & 0x1) != 0x0) {
                            activeBoxes++;
                        }
                    }
                    if (activeBoxes <= level >> 1) {
                        for (int j = 0; j < boxes.length; j += 22) {
                            if ((boxes[j + 0] & 0x1) == 0x0) {
                                boxes[j + 0] = 1;
                                boxes[j + 1] = blockedAreas[i + 1] + 3072;
                                boxes[j + 2] = GameScreen.cameraX + 59392;
                                boxes[j + 5] = (GameUtil.randomInt(5) + 1) << 8;
                                boxes[j + 3] = 256;
                                boxes[j + 4] = 8;
                                break;
                            }
                        }
                    }
                }
            }
            // Set after the step above, so the new entry's fall only begins advancing on the next
            // call.
            if (i == spawnedIndex) {
                startBounce(blockedAreas, i + 6, 6553);
                blockedAreas[i] |= 4;
            }
        }
    }

    private static int spawnFromPool(final int[] pool, final int stride, final int firstPos, final int firstColumn, final int limit) {
        final int notFound = -1;
        // Gap between spawns, in steps of 3072. At level 0 it is 18. At level 10 it falls to 18 *
        // stride / length. Example: a 64-int pool with stride 16 gives 18 at level 0, 18 - 14*5/10
        // = 11 at level 5, and 4 at level 10.
        final int gap = 18 - (18 - 18 * stride / pool.length) * GameScreen.level / 10;
        int max = 0;
        // Scans every slot, inactive ones included, so the last position left in slot 2 still sets
        // where the next spawn goes.
        for (int i = 0; i < pool.length; i += stride) {
            if (pool[i + 2] > max) {
                max = pool[i + 2];
            }
        }
        int column = GameUtil.randomInt(10) + 2;
        int pos;
        // With no positive slot-2 value yet, the first spawn goes to the default position firstPos and
        // column firstColumn, not to a random column.
        if (max == 0) {
            pos = firstPos;
            column = firstColumn;
        } else {
            pos = max + gap * 3072;
        }
        // Nothing spawns while the next position is past the horizon limit. The result is the slot
        // offset, or -1 when too far or no slot is free.
        if (pos <= limit) {
            for (int k = 0; k < pool.length; k += stride) {
                if ((pool[k + 0] & 0x1) == 0x0) {
                    pool[k] |= 1;
                    pool[k + 1] = toPixelX(column);
                    pool[k + 2] = pos;
                    return k;
                }
            }
            return notFound;
        }
        return notFound;
    }

    private void updateGoalFlags() {
        for (int i = 0; i < GameScreen.boardCells.length; i += 4) {
            final int gridIndex = gridIndex(GameScreen.boardCells[i + 2], GameScreen.boardCells[i + 1]);
            if (isFullSquare(GameScreen.boardGrid[gridIndex])) {
                boardCells[i] &= 0xFFFFFFBF;
            } else {
                boardCells[i] |= 0x40;
            }
            if (isFullSquare(GameScreen.boardGrid[gridIndex - 1])) {
                boardCells[i] &= 0xFFFFFFDF;
            } else {
                boardCells[i] |= 0x20;
            }
            // Bit 0x4 is set only when neither 0x40 nor 0x20 is set, that is, when both this cell
            // and the one before it are special tiles.
            if ((GameScreen.boardCells[i + 0] & 0x60) == 0x0) {
                boardCells[i] |= 0x4;
            } else {
                boardCells[i] &= 0xFFFFFFFB;
            }
        }
    }

    private void queueEnemyDeathCommand(final int pos) {
        final int record = GameScreen.bonusData.length - 7;
        final int sideBits = (GameScreen.effects[pos + 1] < 21504) ? 34816 : 69632;
        GameScreen.bonusData[record + 0] = 1879048705 | sideBits;
        GameScreen.bonusData[record + 1] = -1;
        GameScreen.bonusData[record + 2] = -1;
        GameScreen.bonusData[record + 3] = 1097 + GameScreen.effects[pos + 11];
        GameScreen.bonusData[record + 4] = 0;
        GameScreen.bonusData[record + 5] = 0;
        // The high half tags the source pool and the low half holds the slot number (offset / 16).
        // queueEffectCommand uses 655360 with offset / 6.
        GameScreen.bonusData[record + 6] = 524288 | pos / 16;
        activateEntity(record);
    }

    private void updateMonsterBehaviour() {
        for (int pos = 0; pos < GameScreen.effects.length; pos += 16) {
            if ((GameScreen.effects[pos + 0] & 0x1) != 0x0) {
                if (GameScreen.effects[pos + 2] <= GameScreen.floodRecord[2]) {
                    effects[pos] &= 0xFFFFFFFE;
                }
                if ((GameScreen.effects[pos + 0] & 0x20) != 0x0) {
                    // + binds tighter than >>, so this is the midpoint between the position and
                    // the target in slots 13 and 14. Each call halves the distance.
                    final int midX = GameScreen.effects[pos + 1] + GameScreen.effects[pos + 13] >> 1;
                    final int midY = GameScreen.effects[pos + 2] + GameScreen.effects[pos + 14] >> 1;
                    // Once the midpoint lands in the same 256-unit step as the position, the
                    // monster snaps to the target, 0x20 and 0x08 are cleared, and the death record
                    // is queued. Example: 1000 toward 0 goes 500, 250, then snaps.
                    if (GameScreen.effects[pos + 1] >> 8 == midX >> 8 && GameScreen.effects[pos + 2] >> 8 == midY >> 8) {
                        effects[pos] &= 0xFFFFFFD7;
                        GameScreen.effects[pos + 1] = GameScreen.effects[pos + 13];
                        GameScreen.effects[pos + 2] = GameScreen.effects[pos + 14];
                        queueEnemyDeathCommand(pos);
                    } else {
                        GameScreen.effects[pos + 1] = midX;
                        GameScreen.effects[pos + 2] = midY;
                    }
                }
                int[] cycle = null;
                int rateMask = 0;
                switch (GameScreen.effects[pos + 11]) {
                    case 0: {
                        if ((GameScreen.effects[pos + 0] & 0x8) != 0x0) {
                            cycle = GameScreen.shapeCycleC;
                            rateMask = 3;
                            break;
                        }
                        if ((GameScreen.effects[pos + 0] & 0xC0) == 0x0) {
                            effects[pos] |= 0x40;
                        }
                        if ((GameScreen.effects[pos + 0] & 0x40) != 0x0) {
                            cycle = GameScreen.shapeCycleD;
                            rateMask = 15;
                            if (GameUtil.randomInt(32) > 16) {
                                effects[pos] &= 0xFFFFFFBF;
                                effects[pos] |= 0x80;
                            }
                        }
                        // Tested after the 0x40 branch, so a monster switched to 0x80 above takes
                        // cycle E in the same call and may switch straight back.
                        if ((GameScreen.effects[pos + 0] & 0x80) != 0x0) {
                            cycle = GameScreen.shapeCycleE;
                            rateMask = 7;
                            if (GameUtil.randomInt(32) > 8) {
                                effects[pos] &= 0xFFFFFF7F;
                                effects[pos] |= 0x40;
                            }
                        }
                        break;
                    }
                    case 1: {
                        break;
                    }
                    case 2: {
                        if ((GameScreen.effects[pos + 0] & 0x8) != 0x0) {
                            cycle = GameScreen.shapeCycleF;
                            rateMask = 3;
                            // Frame 5 ends the 0x8 state and restarts the frame at 0.
                            if (GameScreen.effects[pos + 7] == 5) {
                                effects[pos] &= 0xFFFFFFF7;
                                effects[pos + 7] = 0;
                                break;
                            }
                            break;
                        } else {
                            cycle = GameScreen.shapeCycleG;
                            rateMask = 31;
                            break;
                        }
                    }
                    case 3: {
                        advanceFrame(GameScreen.effects, pos);
                        break;
                    }
                    case 4: {
                        if ((GameScreen.effects[pos + 0] & 0x8) != 0x0) {
                            cycle = GameScreen.shapeCycleA;
                        } else {
                            cycle = GameScreen.shapeCycleB;
                        }
                        rateMask = 31;
                        break;
                    }
                }
                // Advances frame slot 7 only when the bits of renderCount under mask rateMask are all zero.
                // With rateMask = 3 that is every fourth value. A frame not found before the last entry,
                // the last entry included, wraps to cycle[0].
                if (cycle != null) {
                    if ((GameScreen.renderCount & rateMask) == 0x0) {
                        boolean found = false;
                        for (int i = 0; i < cycle.length - 1; ++i) {
                            if (GameScreen.effects[pos + 7] == cycle[i]) {
                                GameScreen.effects[pos + 7] = cycle[i + 1];
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            GameScreen.effects[pos + 7] = cycle[0];
                        }
                    }
                }
            }
        }
    }

    final int findMonsterAt(final int index, final boolean wide) {
        int found = -1;
        for (int i = 0; i < GameScreen.effects.length; i += 16) {
            // Skips monsters with any of the 0x38 state bits set. The cell index and the one 14 after
            // it are both tested, and the first hit wins, or -1.
            if ((GameScreen.effects[i + 0] & 0x1) != 0x0 && (GameScreen.effects[i + 0] & 0x38) == 0x0) {
                final int gridIndex = gridIndex(GameScreen.effects[i + 2], GameScreen.effects[i + 1]);
                if (isAdjacentCell(index, gridIndex, wide) || isAdjacentCell(index + 14, gridIndex, wide)) {
                    found = i;
                    break;
                }
            }
        }
        return found;
    }

    private void animateGoals() {
        for (int i = 0; i < GameScreen.boardCells.length; i += 4) {
            // Above phase 128 every cell is held on frame 1 and no timers advance here.
            if (GameScreen.phase > 128) {
                GameScreen.boardCells[i + 3] = 1;
            } else if ((GameScreen.boardCells[i + 0] & 0x4) != 0x0) {
                if ((GameScreen.updateCount & 0xF) == 0x0) {
                    GameScreen.boardCells[i + 3] = nextFrameIndex(GameScreen.spriteRecords, 0, GameScreen.boardCells[i + 3]);
                }
                if ((GameScreen.updateCount & 0x7) == 0x0) {
                    advanceFrame(GameScreen.spriteRecords, 11);
                }
            }
        }
        advanceFrame(GameScreen.spriteRecords, 22);
    }

    final int findPickupAt(final int index, final boolean wide) {
        int found = -1;
        for (int i = 0; i < GameScreen.effectPool.length; i += 6) {
            if ((GameScreen.effectPool[i + 0] & 0x1) != 0x0) {
                final int gridIndex = gridIndex(GameScreen.effectPool[i + 2], GameScreen.effectPool[i + 1]);
                if (isAdjacentCell(index, gridIndex, wide) || isAdjacentCell(index + 14, gridIndex, wide)) {
                    found = i;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * True when cell is base, the index before it, or those two shifted back by 14. wide adds base + 1 and
     * base + 1 - 14.
     */
    private static boolean isAdjacentCell(final int cell, final int base, final boolean wide) {
        if (cell == base || cell == base - 1 || cell == base - 14 || cell == base - 1 - 14 || (wide && cell == base + 1)
                || (wide && cell == base + 1 - 14)) {
            return true;
        }
        return false;
    }

    final void applyEffectAction(final int pos) {
        // Row and x are taken before the switch, since the reward effect is placed at the pickup's
        // position.
        final int screenRow = pixelXToScreen(GameScreen.effectPool[pos + 1]);
        final int screenX = pixelYToScreen(GameScreen.effectPool[pos + 2]);
        int amount = 200;
        switch (GameScreen.effectPool[pos + 3]) {
            case 0: {
                amount = 300 + amount;
                break;
            }
            case 1: {
                setObjectFrame(GameScreen.nextPiece, 8, 0);
                break;
            }
            case 2: {
                GameScreen.delayCounter = 4;
                System.arraycopy(GameScreen.currentPiece, 0, GameScreen.nextPiece, 0, 9);
                break;
            }
            // Slot 5 packs the levelBlocks row in its high 16 bits. A pickup with 0x20 clears bit
            // 0x1 there; others set it.
            case 3: {
                int tileRef;
                if ((tileRef = GameScreen.effectPool[pos + 5]) != -1) {
                    final int tileIndex = sumBlockSizes(tileRef);
                    if ((GameScreen.effectPool[pos + 0] & 0x20) != 0x0) {
                        GameScreen.levelBlocks[tileRef >> 16 & 0xFFFF][tileIndex + 0] &= 0xFFFFFFFE;
                    } else {
                        final int[] row = GameScreen.levelBlocks[tileRef >> 16 & 0xFFFF];
                        row[tileIndex] |= 0x1;
                    }
                    break;
                }
                break;
            }
            case 4: {
                GameScreen.stateFlags[0] |= 512;
                GameScreen.ammo = 40;
                break;
            }
        }
        awardPoints(amount, screenRow, screenX);
        int linked;
        // Slot 4, when not -1, names a linked record that is activated too.
        if ((linked = GameScreen.effectPool[pos + 4]) != -1) {
            activateEntity(sumBlockSizes(linked));
        }
        // The active bit is dropped and 0x8 is set before queuing, and the queue reads only slots
        // 1 and 3, which are unchanged here.
        effectPool[pos] &= 0xFFFFFFFE;
        effectPool[pos] |= 8;
        queueEffectCommand(pos);
    }

    private void queueEffectCommand(final int pos) {
        final int record = GameScreen.bonusData.length - 7;
        if (GameScreen.effectPool[pos + 3] == 5) {
            GameScreen.bonusData[record + 0] = 69121;
            // Type 5 records take an increasing id from hazardSeq; other types use a fixed id per
            // type.
            GameScreen.bonusData[record + 3] = 1084 + GameScreen.hazardSeq++;
        } else {
            final int sideBits = (GameScreen.effectPool[pos + 1] < 21504) ? 34816 : 69632;
            GameScreen.bonusData[record + 0] = 1879048705 | sideBits;
            GameScreen.bonusData[record + 3] = 1079 + GameScreen.effectPool[pos + 3];
        }
        GameScreen.bonusData[record + 1] = -1;
        GameScreen.bonusData[record + 2] = -1;
        GameScreen.bonusData[record + 4] = 0;
        GameScreen.bonusData[record + 5] = 0;
        GameScreen.bonusData[record + 6] = 655360 | pos / 6;
        activateEntity(record);
    }

    private void tryPlaceBlock() {
        if ((GameScreen.activeBlock[0] & 0x1) != 0x0) {
            final boolean landed = moveObject(GameScreen.activeBlock, 0, GameScreen.groupShape, false);
            // A true move result or an inactive block both end the fall. Then the next loose group
            // is searched for.
            if (landed || (GameScreen.activeBlock[0] & 0x1) == 0x0) {
                clearArray(GameScreen.activeBlock);
                clearArray(GameScreen.groupShape);
                clearTileFlags();
                findBlockPlacement();
            }
        }
    }

    /**
     * Relies on cellVisited being at least as long as boardGrid.
     */
    private static void clearCellVisited() {
        for (int i = 0; i < GameScreen.boardGrid.length; ++i) {
            GameScreen.cellVisited[i] = 0;
        }
    }

    private void findBlockPlacement() {
        clearCellVisited();
        // Start value for minRow. The flood only lowers it, so it must not be below any row index
        // on the board.
        final int startRow = (((GameScreen.stateFlags[0] & 0x800) != 0x0) ? 38 : 84);
        int group = 1;
        for (int i = 0; i < GameScreen.boardGrid.length; ++i) {
            if ((GameScreen.boardGrid[i] & 0xFF) != 0x0 && GameScreen.cellVisited[i] == 0) {
                GameScreen.minCol = 14;
                GameScreen.maxCol = 0;
                GameScreen.maxRow = 0;
                GameScreen.minRow = startRow;
                final int floodResult;
                // Only a group whose flood count is 0 is lifted off the board as a falling block.
                // Groups that count any resting cell stay where they are.
                if ((floodResult = floodCellGroup(i, 15, 0, group)) == 0) {
                    final int maxRectSize = max(GameScreen.maxCol - GameScreen.minCol + 1, GameScreen.maxRow - GameScreen.minRow + 1);
                    final int anchor = GameScreen.maxRow * 14 + GameScreen.minCol;
                    final int needed = 24 + maxRectSize * maxRectSize * 4;
                    // The array is reused when it is large enough, and cleared so no cells from
                    // the previous block carry over.
                    if (GameScreen.groupShape.length < needed) {
                        GameScreen.groupShape = new int[needed];
                    } else {
                        clearArray(GameScreen.groupShape);
                    }
                    GameScreen.groupShape[0] |= 1;
                    GameScreen.groupShape[1] = 0;
                    GameScreen.groupShape[2] = 0;
                    GameScreen.groupShape[3] = 0;
                    GameScreen.groupShape[4] = 0;
                    GameScreen.groupShape[5] = -1;
                    GameScreen.groupShape[6] = -1;
                    GameScreen.groupShape[7] = maxRectSize;
                    // Move the group's cells out of the board into the falling block's grid
                    int gridPos = 0;
                    for (int j = 0; j < maxRectSize; ++j) {
                        for (int k = 0; k < maxRectSize; ++k) {
                            int cell;
                            // Negative indices are skipped, but gridPos still advances so the grid
                            // layout stays square.
                            if ((cell = (GameScreen.maxRow - j) * 14 + (GameScreen.minCol + k)) >= 0) {
                                if ((GameScreen.cellVisited[cell] & 0xFFFF) == group) {
                                    GameScreen.groupShape[24 + gridPos] |= (GameScreen.boardGrid[cell] & 0xFF00F0);
                                    GameScreen.boardGrid[cell] &= ~0xFFFFF0;
                                }
                                if ((GameScreen.cellVisited[cell] & 0x7FFF0000) == group << 16) {
                                    GameScreen.groupShape[24 + gridPos] |= (GameScreen.boardGrid[cell] & ~0xFFFFF0);
                                    GameScreen.boardGrid[cell] &= 0xFF00F0;
                                }
                            }
                            ++gridPos;
                        }
                    }
                    final int leftEdge = findLeftEdge(GameScreen.groupShape, 0, 0);
                    final int rightEdge = findRightGap(GameScreen.groupShape, 0, 0);
                    final int topEdge = findTopEdge(GameScreen.groupShape, 0, 0);
                    final int bottomEdge = findBottomGap(GameScreen.groupShape, 0, 0);
                    final int width = maxRectSize - (leftEdge + rightEdge);
                    final int height;
                    if ((height = maxRectSize - (topEdge + bottomEdge)) < 0 || width < 0) {
                        clearArray(GameScreen.groupShape);
                    } else {
                        GameScreen.groupShape[8] = topEdge;
                        GameScreen.groupShape[9] = rightEdge;
                        GameScreen.groupShape[10] = height;
                        GameScreen.groupShape[11] = width;
                        clearArray(GameScreen.activeBlock);
                        GameScreen.activeBlock[0] |= 9;
                        GameScreen.activeBlock[1] = cellToPixelX(anchor);
                        GameScreen.activeBlock[2] = cellToPixelY(anchor) - (maxRectSize - 1) * 3072;
                        GameScreen.activeBlock[3] = GameScreen.activeBlock[2];
                        GameScreen.activeBlock[6] = 786432;
                        // A true result from the trial move drops this block and the search goes
                        // on. A false result keeps it active and stops the search, so at most one
                        // block falls at a time.
                        final boolean dropped = moveObject(GameScreen.activeBlock, 0, GameScreen.groupShape, true);
                        if (!dropped) {
                            break;
                        }
                        clearArray(GameScreen.groupShape);
                        clearArray(GameScreen.activeBlock);
                    }
                }
                ++group;
            }
        }
    }

    /**
     * Marks every cell reachable from cell as group id and returns how many of those cells count as
     * resting. A neighbour index outside the board counts 1, an empty cell (0) or one this group
     * already marked in either half counts 0, and any cell isUnsupported rejects counts 1. entry is the
     * step that reached the cell: 1 for +14, 2 for -14, 4 for -1, 8 for +1.
     */
    private int floodCellGroup(final int cell, final int entry, final int unused, final int id) {
        int count = 0;
        if (cell >= 0 && cell < GameScreen.boardGrid.length) {
            if ((GameScreen.cellVisited[cell] & 0xFFFF) != id && (GameScreen.cellVisited[cell] & 0x7FFF0000) != id << 16) {
                if (GameScreen.boardGrid[cell] == 0) {
                    return 0;
                }
                if (!isUnsupported(cell)) {
                    ++count;
                }
                final int col = cell % 14;
                final int row = cell / 14;
                if (col < GameScreen.minCol) {
                    GameScreen.minCol = col;
                }
                if (col > GameScreen.maxCol) {
                    GameScreen.maxCol = col;
                }
                if (row > GameScreen.maxRow) {
                    GameScreen.maxRow = row;
                }
                if (row < GameScreen.minRow) {
                    GameScreen.minRow = row;
                }
                if (isFullSquare(GameScreen.boardGrid[cell])) {
                    // A whole tile claims both halves, so the move loop in findBlockPlacement
                    // takes both of its bit sets.
                    GameScreen.cellVisited[cell] = (id << 16) | id;
                    count += floodCellGroup(cell + 14, 1, unused, id) + floodCellGroup(cell - 14, 2, unused, id);
                    // The column tests keep -1 and +1 steps from wrapping into the neighbouring
                    // row of the 14-wide board.
                    if (col > 0) {
                        count += floodCellGroup(cell - 1, 4, unused, id);
                    }
                    if (col < 13) {
                        count += floodCellGroup(cell + 1, 8, unused, id);
                    }
                } else {
                    final int idHigh = id << 16;
                    // Swap bytes 2 and 3 and the two low nibbles, keeping byte 1
                    if ((GameScreen.boardGrid[cell] & 0xF0) != 0x0) {
                        GameScreen.boardGrid[cell] = ((GameScreen.boardGrid[cell] << 8) & 0xFF000000) | ((GameScreen.boardGrid[cell] >> 8) & 0xFF0000) | ((GameScreen.boardGrid[cell] >> 4) & 0xF) | ((GameScreen.boardGrid[cell] << 4) & 0xF0) | (GameScreen.boardGrid[cell] & 0xFF00);
                    }
                    // A split tile (kinds 1 to 4) passes the flood on only for two entry steps,
                    // each turned to one fixed exit. Only the high half of cellVisited is marked,
                    // and only when the entry matches. An entry that matches neither leaves the
                    // cell unmarked, so the group can still enter it from another side.
                    if (GameScreen.boardGrid[cell] != 0x0) {
                        if (hasTileKind(GameScreen.boardGrid[cell], 1)) {
                            if ((entry & 0x8) == 0x8) {
                                GameScreen.cellVisited[cell] |= idHigh;
                                count += floodCellGroup(cell - 14, 2, unused, id);
                            }
                            if ((entry & 0x1) == 0x1) {
                                GameScreen.cellVisited[cell] |= idHigh;
                                if (col > 0) {
                                    count += floodCellGroup(cell - 1, 4, unused, id);
                                }
                            }
                        } else if (hasTileKind(GameScreen.boardGrid[cell], 2)) {
                            if ((entry & 0x2) == 0x2) {
                                GameScreen.cellVisited[cell] |= idHigh;
                                if (col > 0) {
                                    count += floodCellGroup(cell - 1, 4, unused, id);
                                }
                            }
                            if ((entry & 0x8) == 0x8) {
                                GameScreen.cellVisited[cell] |= idHigh;
                                count += floodCellGroup(cell + 14, 1, unused, id);
                            }
                        } else if (hasTileKind(GameScreen.boardGrid[cell], 3)) {
                            if ((entry & 0x2) == 0x2) {
                                GameScreen.cellVisited[cell] |= idHigh;
                                if (col < 13) {
                                    count += floodCellGroup(cell + 1, 8, unused, id);
                                }
                            }
                            if ((entry & 0x4) == 0x4) {
                                GameScreen.cellVisited[cell] |= idHigh;
                                count += floodCellGroup(cell + 14, 1, unused, id);
                            }
                        } else if (hasTileKind(GameScreen.boardGrid[cell], 4)) {
                            if ((entry & 0x4) == 0x4) {
                                GameScreen.cellVisited[cell] |= idHigh;
                                count += floodCellGroup(cell - 14, 2, unused, id);
                            }
                            if ((entry & 0x1) == 0x1) {
                                GameScreen.cellVisited[cell] |= idHigh;
                                if (col < 13) {
                                    count += floodCellGroup(cell + 1, 8, unused, id);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            count = 1;
        }
        return count;
    }

    /**
     * Cells in the first row (index below 14) never count as empty.
     */
    private static boolean isUnsupported(final int cell) {
        if (cell < 14) {
            return false;
        }
        if (!isPlatformCell(cell) && !isPlatformCell(cell - 14)) {
            return true;
        }
        return false;
    }

    private static void stopFlood() {
        if (floodRecord.length > 0) {
            floodRecord[3] = 0;
            floodRecord[0] &= 0xFFFFFFFB;
            // Sets floodShift to -12 only when floodRecord[2] is at least 6144 ahead of cameraX.
            if (GameScreen.floodRecord[2] >= GameScreen.cameraX + 6144) {
                floodShift = -12;
            } else {
                GameScreen.floodShift = 0;
            }
        }
    }

    private static void updateFlood(long elapsed) {
        if (floodRecord.length == 0) {
            return;
        }

        // floodRecord[4] is 8.8 seconds and is turned into milliseconds: 512 gives 2000 ms. Once
        // passed, bit 0 turns the scroll on.
        if (elapsedMillis > (floodRecord[4] * 1000) >> 8) {
            floodRecord[0] |= 1;
        }

        // Bit 4 means the scroll moved this update and is rebuilt on every call.
        floodRecord[0] &= ~(1 << 4);

        if ((floodRecord[0] & (1 << 0)) != 0 && floodRecord[3] > 0) {
            if ((floodRecord[0] & (1 << 2)) != 0 && floodRecord[3] > 0) {

                if ((floodRecord[0] & (1 << 3)) != 0) {
                    floodRecord[2] += 3 << 8;
                    if (floodRecord[2] > currentBlock) {
                        // 3 << 3 covers bits 3 and 4 together.
                        floodRecord[0] &= ~(3 << 3);
                    } else {
                        floodRecord[0] |= (1 << 4);
                    }
                } else {
                    if (currentBlock > floodRecord[2] + (12 << 8)) {
                        floodRecord[0] |= (3 << 3);
                    } else {
                        // Speed is floodRecord[3] (8.8) times 12 units per second. Example: 256 at
                        // elapsed 50 ms adds 256*12*50/1000 = 153.
                        currentBlock += floodRecord[3] * 12 * elapsed / 1000;
                    }
                }
            } else {
                floodRecord[2] += floodRecord[3] * 12 * elapsed / 1000;
                currentBlock = floodRecord[2];
                floodRecord[0] |= (3 << 3);
            }
        }

        /* work off the pending shift one step per update */
        if (floodShift > 0) {
            // One unit per call; bit 4 records that the scroll moved this update.
            floodRecord[2] += +1 << 8;
            floodShift--;
            floodRecord[0] |= (1 << 4);
            currentBlock = floodRecord[2];
        } else if (floodShift < 0) {
            floodRecord[2] -= 1 << 8;
            floodShift++;
            floodRecord[0] |= (1 << 4);
            currentBlock = floodRecord[2];
        }
    }

    private void updatePlayer(long buttons, long pressedButtons) {
        // Input runs before the spawn and the move so a keypress acts on this update's position.
        updateInput(buttons, pressedButtons);

        trySpawnPiece();
        if ((currentPiece[0] & (1 << 0)) != 0) {

            if (moveObject(currentPiece, 0, barTable, false)) {
                clearArray(currentPiece);
                clearArray(landingPiece);
                // The locked block is cleared along with its landing copy before a new placement
                // is looked up.
                findBlockPlacement();
            }
            projectLanding(landingPiece, 0, currentPiece, 0, barTable);
        }
    }

    private void projectLanding(int[] dst, int dstOffset, int[] src, int srcOffset,
                            int[] bars) {
        if ((src[srcOffset + 0] & (1 << 0)) != 0) {

            System.arraycopy(src, srcOffset, dst, dstOffset, 9);
            snapY(dst, dstOffset, dst[dstOffset + 2]);
            boolean hit = false;
            // Drops a copy 6 units at a time until it hits or passes 36 units below cameraX, then
            // backs up one step and snaps, giving the landing spot.
            while (!hit && dst[dstOffset + 2] > cameraX - (36 << 8)) {
                if (!(hit =
                        probeCollision(
                                dst, dstOffset, dst[dstOffset + 1],
                                dst[dstOffset + 2], bars, false)))
                    dst[dstOffset + 2] -= (1 << 8) * 6;
            }
            dst[dstOffset + 2] += (1 << 8) * 6;
            snapY(dst, dstOffset, dst[dstOffset + 2]);
        }
    }

    private boolean moveObject(int[] data, int offset, int[] bars, boolean preview) {
        boolean locked = false;

        boolean boosted = (data[offset + 0] & (1 << 3)) != 0;

        int oldY = data[offset + 2];

        boolean enemy = getObjectKind(data[offset + 7], barTable) == 0;

        if ((data[offset + 0] & ((1 << 4))) != 0 &&
                (data[offset + 0] & ((1 << 5) | (1 << 6))) != 0) {
            /* sideways slide towards the target column */
            int step;
            // Step is the remaining y gap cut to whole units and clamped to 1..3 units, or 6 units
            // when boosted. Example: gap 0x2A0 gives 0x200, and gap 0x80 gives 0, which becomes 1
            // << 8.
            step = absolute(data[offset + 2] - data[offset + 3]) & ~0xFF;
            if (step > (3 << 8))
                step = (3 << 8);
            if (step <= 0)
                step = 1 << 8;
            if (boosted)
                step = (1 << 8) * 6;
            // Bit 10 is set by setSteeringLock and cleared after every slide update, so the first
            // slide step never counts as arrived.
            boolean arrived = (data[offset + 0] & (1 << 10)) == 0;
            if ((data[offset + 0] & (1 << 6)) != 0) {
                /* slide right */
                if ((arrived &= (data[offset + 1] + step >
                        slideTargetX)))
                    step = slideTargetX - data[offset + 1];
                data[offset + 1] += step;
            } else if ((data[offset + 0] & (1 << 5)) != 0) {
                /* slide left */
                if ((arrived &= (data[offset + 1] - step <
                        slideTargetX)))
                    step = data[offset + 1] - slideTargetX;
                data[offset + 1] -= step;
            }

            // Each slide moves y down by as much as x moves sideways, so the block travels
            // diagonally.
            data[offset + 2] -= step;
            data[offset + 3] -= step;

            if (arrived || data[offset + 1] >> 8 ==
                    pixelXToColumn(data[offset + 1]) * 12) {
                snapY(data, offset, data[offset + 2]);
                data[offset + 0] &= ~((1 << 6) | (1 << 5) | (1 << 4));
            }
            data[offset + 0] &= ~((1 << 10));
        } else {
            if (boosted) {
                data[offset + 2] -= (1 << 8) * 6;
                data[offset + 3] -= (1 << 8) * 6;
            } else {
                applyGravity(data, offset);
                if (pixelYToScreen(data[offset + 2]) >=
                        55)
                    stateFlags[0] |= (1 << 12);
            }

            if (enemy && data[offset + 2] <
                    floodRecord[2] - (24 << 8)) {
                startEffect(pixelXToScreen(data[offset + 1]) + 12,
                        pixelYToScreen(data[offset + 2]) - 12,
                        blockColor(data, offset, bars),
                        0xffdaae50);
                // Each ±24 queued here is paid off one unit per updateFlood call, so
                // floodRecord[2] shifts two cells over 24 updates.
                floodShift -= 24;
                locked = true;
            } else if (data[offset + 2] <
                    floodRecord[2] - (132 << 8)) {
                floodShift += 24;
                locked = true;
            } else {
                boolean clamp = clampToBounds(data, offset,
                        true, bars);
                int result;
                if (((result =
                        collideAll(data, offset, true, bars, preview)) & (
                                1 << 9)) != 0) {
                    data[offset + 0] &= ~((1 << 6) | (1 << 5) | (
                            1 << 4));
                    alignToGrid(data, offset);

                    if (data[offset + 2] <= data[offset + 3]) {
                        setSteeringLock(data, offset, bars);
                        if ((data[offset + 0] & ((1 << 5) | (1 << 6))) !=
                                0) {
                            /* set flag for next update */
                            data[offset + 0] |= (1 << 4);
                        } else if (isLegalMove(data, offset, result, bars)) {
                            int color;
                            if ((color = processMarkedTile(
                                    data, offset, bars)) != 0) {
                                /* start particle effect */
                                if (!preview) {
                                    startEffect(pixelXToScreen(data[offset + 1]) +
                                                    getBlockTop(data, offset,
                                                            bars) * 12 + getBlockBottom(data,
                                                    offset, bars) *
                                                    6,
                                            pixelYToScreen(data[offset + 2]) -
                                                    getBlockLeft(data, offset,
                                                            bars) * 12,
                                            blockColor(
                                                    data, offset, bars),
                                            color);
                                }
                                locked = true;
                            } else if (!clamp && !boosted) {
                                bounceOnLanding(data, offset);
                            }

                            // Records are 4 ints; when phase is 128 slot 3 of every record is
                            // zeroed.
                            for (int i = 0; i < boardCells.length; i += 4) {
                                if (phase == 128)
                                {
                                    spriteRecords[18] = 0;
                                    boardCells[i + 3] = 0;
                                }
                            }
                        } else if (!clamp && !boosted) {
                            /* dampen jump on illegal collision */
                            bounceOnLanding(data, offset);
                        }
                    } else {
                        // Moving up: the target is put half a unit ahead so the drop restarts.
                        data[offset + 3] = data[offset + 2] +
                                128;
                    }
                } else if ((result & (1 << 8)) != 0 || clamp) {
                    alignToGrid(data, offset);

                    if (data[offset + 2] <= data[offset + 3]) {
                        if (!clamp && !boosted) {
                            bounceOnLanding(data, offset);
                        }
                    } else {
                        data[offset + 3] = data[offset + 2] + 128;
                    }
                }

            }
        }

        // A move under 12/256 of a unit counts as stalled. Unboosted blocks settle on the third
        // stalled update in a row (stallCount > 2), boosted ones at once, and neither settles while a
        // slide is pending (bit 4).
        if (absolute(
                data[offset + 2] - oldY) < 12) {
            /* count updates without vertical progress */
            stallCount++;

            /* settle once it has stalled long enough */
            if ((boosted && (data[offset + 0] & (1 << 4)) == 0) || (!boosted
                    && (data[offset + 0] & (1 << 4)) == 0 && stallCount > 2)) {
                int x;
                int y;
                x = pixelXToScreen(data[offset + 1]) +
                        getBlockTop(data, offset, bars) * 12 +
                        getBlockBottom(data, offset, bars) * 6;
                y = pixelYToScreen(data[offset + 2]) -
                        getBlockLeft(data, offset, bars) * 12;

                if (!preview)
                    awardPoints(5, x, y - 32);
                if (enemy) {
                    startEffect(
                            x,
                            y - 12,
                            blockColor(data, offset, bars),
                            0xffdaae50);

                    if (data[offset + 2] < floodRecord[2]) {
                        floodShift -= 24;
                    }

                    locked = true;
                }
                if (!locked) {
                    trackHeight(data, offset, bars);
                    locked = true;

                    /* push nearby boxes away from the settled block */
                    for (int i = 0; i < boxes.length; i += 22) {
                        if ((boxes[i + 0] & 1) != 0) {
                            int kind = AssetLoader.entityState(boxes, i);
                            // 22528 is 88 << 8 and 12288 is 48 << 8, so only boxes within 88 units
                            // across and 48 units along y are pushed.
                            if (absolute(boxes[i + 1] - data[offset + 1]) < 22528
                                    && absolute(boxes[i + 2] - data[offset + 2]) < 12288) {
                                if (kind == 0) {
                                    if (boxes[i + 1] < data[offset + 1]) {
                                        // Clearing 0x1b000 first leaves at most one direction bit
                                        // on a kind 0 box; a box at exactly the same x is left
                                        // alone.
                                        boxes[i + 0] &= ~0x1b000;
                                        boxes[i + 0] |= 0x10000;
                                    } else if (boxes[i + 1] > data[offset + 1]) {
                                        boxes[i + 0] &= ~0x1b000;
                                        boxes[i + 0] |= 0x8000;
                                    }
                                } else if (kind != 28 && kind != 24 && kind != 22) {
                                    if ((kind == 29 || kind == 25 || kind == 23)
                                            && data[offset + 1] < boxes[i + 1]) {
                                        boxes[i + 0] |= 0x4000;
                                        boxes[i + 0] |= 0x1000;
                                    }
                                } else if (data[offset + 1] > boxes[i + 1]) {
                                    boxes[i + 0] |= 0x4000;
                                    boxes[i + 0] |= 0x2000;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            stallCount = 0;
        }

        return locked;
    }

    private static boolean isSliding(int[] data, int offset) {
        if ((data[offset + 0] & (1 << 4)) != 0) {
            return true;
        }

        return false;
    }

    private void updateInput(long buttons, long pressedButtons) {
        if ((currentPiece[0] & (1 << 0)) == 0) {
            return;
        }

        if ((buttons & 0x10010L) != 0L) {
            // leftRepeat is a hold-repeat counter. A fresh press moves at once (0 to -1), then the
            // reset to 4 makes a held key move again only on every fifth update.
            leftRepeat--;
            int tile = pixelXToColumn(currentPiece[1] - (12 << 8)) * 12 <<
                    8;
            // Three probes: the target cell, one unit over and one unit past the cell edge. The
            // move is allowed if either the current y or the snapped y (minimumY) is clear.
            boolean collision =
                    probeCollision(currentPiece, 0, tile, currentPiece[2], barTable, true);
            collision |=
                    probeCollision(currentPiece, 0, currentPiece[1] - (1 << 8),
                            currentPiece[2], barTable, true);
            collision |= probeCollision(currentPiece, 0, tile + (1 << 8),
                    currentPiece[2], barTable, true);
            boolean blocked = false;
            int minimumY = pixelYFor(pixelYToRow(currentPiece[3]));

            if (currentPiece[3] > minimumY && currentPiece[2] < minimumY) {
                blocked =
                        probeCollision(currentPiece, 0, tile, minimumY,
                                barTable, true);
                blocked |=
                        probeCollision(currentPiece, 0,
                                currentPiece[1] - (1 << 8), minimumY,
                                barTable, true);
                blocked |= probeCollision(currentPiece, 0, tile + (1 << 8),
                        minimumY, barTable, true);
            } else {
                // No snapped y is available unless it lies between y and target y, so only the
                // current y can be used.
                blocked = true;
            }

            if (!collision || !blocked) {
                if (leftRepeat < 0) {
                    currentPiece[1] = tile;

                    // When the snapped y is clear, y and target y shift together so the drop
                    // distance left is kept.
                    if (!blocked) {
                        int offset = minimumY - currentPiece[2];

                        currentPiece[2] += offset;
                        currentPiece[3] += offset;
                    }
                    leftRepeat = 1 <<
                            2;

                    rightRepeat = 0;
                    currentPiece[0] &= ~((1 << 6) | (1 << 5) | (
                            1 << 4));
                }
            }

        } else {
            leftRepeat = 0;
        }

        if ((buttons & 0x20040L) != 0L) {
            rightRepeat--;
            int tile = pixelXToColumn(currentPiece[1] + (12 << 8)) * 12 <<
                    8;
            boolean collision =
                    probeCollision(currentPiece, 0, tile, currentPiece[2], barTable, true);
            collision |=
                    probeCollision(currentPiece, 0, currentPiece[1] + (1 << 8),
                            currentPiece[2], barTable, true);
            collision |= probeCollision(currentPiece, 0, tile - (1 << 8),
                    currentPiece[2], barTable, true);
            boolean blocked = false;
            int minimumY = pixelYFor(pixelYToRow(currentPiece[3]));

            if (currentPiece[3] > minimumY && currentPiece[2] < minimumY) {
                blocked =
                        probeCollision(currentPiece, 0, tile, minimumY,
                                barTable, true);
                blocked |=
                        probeCollision(currentPiece, 0,
                                currentPiece[1] + (1 << 8), minimumY,
                                barTable, true);
                blocked |= probeCollision(currentPiece, 0, tile - (1 << 8),
                        minimumY, barTable, true);
            } else {
                blocked = true;
            }

            if (!collision || !blocked) {
                if (rightRepeat < 0) {
                    currentPiece[1] = tile;

                    if (!blocked) {
                        int offset = minimumY - currentPiece[2];

                        currentPiece[2] += offset;
                        currentPiece[3] += offset;
                    }
                    rightRepeat = 1 <<
                            2;

                    // Moving one way resets the other way's repeat counter, so reversing direction
                    // moves at once.
                    leftRepeat = 0;

                    currentPiece[0] &= ~((1 << 6) | (1 << 5) | (
                            1 << 4));
                }
            }

        } else {
            rightRepeat = 0;
        }

        if ((pressedButtons & 0x140024L) != 0L
                && !isSliding(currentPiece, 0) && !hasSprite(currentPiece[7], barTable)) {
            System.arraycopy(currentPiece, 0, rotatedPiece, 0, 9);
            int from = rotatedPiece[8];
            int to = (rotatedPiece[8] + 1) & 3;
            rotatedPiece[8] = to;
            // Trial rotation happens in rotatedPiece and is copied back only if it does not
            // collide. Example with blocks=3, hotspot (0,0), from=0: the first rotatePoint gives
            // (0,0) and one more quarter turn gives (2,0), so x shifts by -2 cells (-24 << 8) to
            // keep the hotspot fixed.
            int hotspotX = barTable[rotatedPiece[7] + 5];
            int hotspotY = barTable[rotatedPiece[7] + 6];

            if (hotspotX != -1) {
                /* keep the hotspot in place while rotating */
                int blocks = blockSize(rotatedPiece, 0, barTable);
                rotatePoint(hotspotX, hotspotY, from, blocks);
                int x = rotatedPoint[0];
                int y = rotatedPoint[1];

                rotatePoint(x, y, 1, blocks);
                x = x - rotatedPoint[0];
                y = y - rotatedPoint[1];

                x *= 12;
                y *= 12;
                x <<= 8;
                y <<= 8;
                // Grid y grows opposite to world y, so the y delta is negated before it is applied
                // to both y and target y.
                y = -y;
                rotatedPiece[1] += x;
                rotatedPiece[2] += y;
                rotatedPiece[3] += y;
            }

            boolean rotate = true;

            clampToBounds(rotatedPiece, 0, true, barTable);

            if (probeCollision(rotatedPiece, 0, rotatedPiece[1],
                    rotatedPiece[2], barTable, false)) {
                rotate = false;
            }

            if (rotate) {
                System.arraycopy(rotatedPiece, 0, currentPiece, 0, 9);
            }
            leftRepeat = 0;
            rightRepeat = 0;
            currentPiece[0] &= ~((1 << 6) | (1 << 5) | (
                    1 << 4));
        }

        // Target y only advances while it is ahead of y and no slide is pending.
        if (!isSliding(currentPiece, 0) && currentPiece[3] > currentPiece[2]) {

            if ((buttons & 0x80100L) != 0L) {

                {
                    if (burstCount < 4) {
                        burstCount++;
                    }
                    // Soft drop grows from 1536/4 = 384 per update up to the full 1536 after four
                    // held updates; otherwise target y advances level * 38 per update.
                    currentPiece[3] += (1 << 8) * 6 /
                            (4 -
                                    burstCount + 1);
                }
            } else {
                currentPiece[3] += level * 38;
            }

            if ((buttons & 0x80100L) == 0L) {
                burstCount = 0;
            }
        }

    }

    /**
     * Turns (x, y) a quarter turn per step inside a blocks-by-blocks grid: (x, y) becomes
     * (blocks-1-y, x). Zero or negative turns leaves the point as given. The result is written to
     * the shared rotatedPoint, so read it before the next call.
     */
    private static int[] rotatePoint(int x, int y, int turns, int blocks) {
        int tempX = 0;
        int tempY = 0;
        for (int i = 0; i < turns; i++) {
            tempX = x;
            tempY = y;

            x = blocks - 1 - tempY;
            y = tempX;
        }

        rotatedPoint[0] = x;
        rotatedPoint[1] = y;

        return rotatedPoint;
    }

    private static void clearTileFlags() {
        for (int i = 0; i < boardGrid.length; i++) {
            // Clears bits 8 to 15 of every cell; the joint nibbles in the low byte are kept.
            boardGrid[i] &=
                    ~((1 << 8) | (1 << 9) | (1 << 10) | (1 << 11) |
                            (1 << 12) | (1 << 13) | (1 << 14) |
                            (1 << 15));
        }
    }

    private void trySpawnPiece() {
        if ((currentPiece[0] & (1 << 0)) == 0 && !busy && !gameOver2
                && (phase != 32 ||
                (bonusData[currentIndex + 0] & (1 << 30)) != 0) && (stateFlags[0] & (1 << 7)) == 0) {
            if (countObjects() == 0) {
                return;
            }

            // nextPiece holds the next piece; when it is empty the current piece is rolled
            // directly.
            if ((nextPiece[0] & (1 << 0)) == 0) {
                spawnObject(currentPiece);
            } else {
                System.arraycopy(nextPiece, 0, currentPiece, 0, 9);
            }
            stateFlags[0] &= ~(1 << 12);

            int size = blockSize(currentPiece, 0, barTable);
            currentPiece[2] = cameraX + (220 << 8);
            // (14 - size) >> 1 cells centres the block on a 14-column board: size 4 gives 5 cells,
            // x = 60 << 8.
            currentPiece[1] = (14 - size >> 1) * 12 << 8;

            currentPiece[3] = currentPiece[2];
            clearTileFlags();
            // If the new block collides at spawn, bits 1 and 2 of stateFlags are set and the piece
            // and its landing copy are cleared.
            if (probeCollision(currentPiece, 0, currentPiece[1], currentPiece[2], barTable, false)) {
                stateFlags[0] |= 6;
                clearArray(currentPiece);
                clearArray(landingPiece);
            } else {
                if (delayCounter > 0) {
                    // While delayCounter is positive, the preview is rebuilt with the same kind
                    // and rotation, so that piece repeats.
                    setObjectFrame(nextPiece, nextPiece[6] & 0xFFFF,
                            nextPiece[8]);
                    delayCounter--;
                } else {
                    spawnObject(nextPiece);
                }
            }
        }
    }

    private void spawnObject(int[] data) {
        int kind = -1;
        int rotation = 0;

        if (eventTable != null && eventTable.length != 0) {
            // Records have variable length from dataBlockSize. Only the first record with bit 0 set
            // is used; it hands out (kind, rotation) pairs in order and switches itself off, index
            // back to 0, when all are used.
            for (int i = 0; i < eventTable.length; i += dataBlockSize(131072, eventTable, i)) {
                if ((eventTable[i + 0] & (1 << 0)) != 0) {
                    int index = eventTable[i + 1];
                    int count = eventTable[i + 2];

                    if (index < count) {
                        kind = eventTable[i + 3 + (index << 1)];
                        rotation = eventTable[i + 3 + (index << 1) + 1];
                        kind &= 0xFFFF;
                        eventTable[i + 1]++;

                        if (eventTable[i + 1] >= count) {
                            eventTable[i + 0] &= ~(1 << 0);
                            eventTable[i + 1] = 0;
                        }
                    }
                    break;
                }
            }
        }

        if (kind == -1) {
            if (blinkTable != null && blinkTable.length != 0) {
                /* weighted random pick */
                int rand = GameUtil.randomInt(100);

                int count = blinkTable[1];
                int sum = 0;
                int index = 0;
                // blinkTable holds count at index 1, then (kind, chance) pairs from index 2. Both
                // range ends are inclusive, so a roll on a boundary picks the earlier entry, and
                // no match picks entry 0.
                for (int i = 0; i < count; i++) {
                    int chance = blinkTable[2 + (i << 1) + 1];
                    if (rand >= sum && rand <= sum + chance) {
                        index = i;

                        break;
                    }
                    sum += chance;
                }
                kind = blinkTable[2 + (index << 1)];
                kind &= 0xFFFF;
            } else {
                kind = GameUtil.randomInt(countObjects());
            }

            rotation = GameUtil.randomInt(4);
        }
        setObjectFrame(data, kind, rotation);
    }

    private void setObjectFrame(int[] data, int kind, int rotation) {
        int sprite = shapeOffsets[kind];
        clearArray(data);

        data[0] |= (1 << 0);
        // Kind sits in the low 16 bits; the rest of the word carries 3 << 18, so readers mask with
        // 0xFFFF.
        data[6] = (3 << 18) + kind;
        data[7] = sprite;
        if (!hasSprite(sprite, barTable)) {
            data[8] = rotation;
        }
    }

    private static boolean hasSprite(int offset, int[] table) {
        if ((table[offset + 3] & 0xFF000000) != 0xFF000000) {
            return true;
        }

        return false;
    }

    private static int getObjectKind(int offset, int[] table) {
        // Top nibble of word 3 minus one: nibble 0 gives -1, and nibble 1 gives kind 0, which
        // moveObject treats as enemy.
        return ((table[offset + 3] >> 28) & 0xf) -
                1;
    }

    private static int countObjects() {
        int i = 0;
        int count = 0;
        while (i < barTable.length) {
            int size = barTable[i + 7];
            // Each barTable record is 24 header ints plus size*size*4 cell ints: size 3 takes 60
            // ints. An empty table counts 0.
            i += 24 + size * size * 4;
            count++;
        }

        return count;
    }

    private static int offsetOfObject(int index) {
        int i = 0;

        for (int j = 0; j < index; j++) {
            int size = barTable[i + 7];
            i += 24 + size * size * 4;
        }

        return i;
    }

    private static void snapY(int[] data, int offset, int y) {
        int nearest;

        if (y < 0) {
            // Rounds y down to a cell boundary and moves the target y by the same amount: 3100
            // gives 3072, and -1 gives -3072.
            nearest = (y + (12 << 8) >> 8) / 12 * (12 << 8) -
                    (12 << 8);
        } else {
            nearest = (y >> 8) /
                    12 * (12 << 8);
        }
        int delta = nearest - data[offset + 2];
        data[offset + 2] += delta;
        data[offset + 3] += delta;
    }

    private static void alignToGrid(int[] data, int offset) {
        // Rounds y to a cell and, while y is not above the target, one cell further. Example:
        // y=3100 gives 3072 - 3100 + 3072, ending at 6144.
        int delta = data[offset + 2] / 12 >> 8;
        delta = delta * (12 << 8) - data[offset + 2];
        if (data[offset + 2] <= data[offset + 3] && (data[offset + 2] > 0 ||
                data[offset + 2] <= -12)) {
            delta += (12 << 8);
        }

        data[offset + 2] += delta;
        data[offset + 3] += delta;
    }

    private void setSteeringLock(int[] data, int offset, int[] bars) {
        int size = blockSize(data, offset, bars);
        int cell = gridIndexOf(data, offset);
        // The board is 14 cells wide, so a row down is -14 in boardGrid and col adds 1.
        int baseCell = cell + (size - 1) * 14;
        int col = 0;
        int row = 0;
        int tile = 0;
        int flags = 0;
        int slideLeft = 0;
        int slideRight = 0;
        /* can the block slide right, unless a matching joint holds it */
        if (!probeCollision(data, offset, data[offset + 1] +
                (12 << 8), data[offset + 2] - (12 << 8), bars, true) &&
                !probeCollision(data, offset,
                        data[offset + 1] +
                                (1 << 8) * 6, data[offset + 2] -
                        (1 << 8) * 6, bars, true)) {
            slideRight = 1;
            loop:
            for (row = size - 1; row >= 0; row--) {
                for (col = 0; col < size; col++) {
                    int boardIndex = baseCell - row * 14 + col;
                    int tileIndex = row * size + col;

                    if (tileIndex < 0 || boardIndex < 0) {
                        continue;
                    }
                    tile = getTileAt(data, offset, tileIndex, bars);
                    if (tile == 0)
                    {
                        continue;
                    }
                    if ((((boardGrid[boardIndex] & 0xF) == 0 &&
                            (boardGrid[boardIndex] >> 4 & 0xF) == 0) ||
                            ((tile & 0xF) == 0 && (tile >> 4 & 0xF) ==
                                    0)))
                    {
                        continue;
                    }

                    // Low and high nibbles hold joint codes; a board 4 against a block 2 holds the
                    // block from sliding right, and 1 against 3 holds it from sliding left.
                    if (((boardGrid [boardIndex] & 0xF) == 4 &&
                            (boardGrid [boardIndex] >> 4 & 0xF) == 0 &&
                            (tile & 0xF) == 2 &&
                            (tile >> 4 & 0xF) == 0) ||
                            ((boardGrid [boardIndex] & 0xF) == 4 &&
                                    (boardGrid [boardIndex] >> 4 & 0xF) == 0 &&
                                    (tile & 0xF) == 0 &&
                                    (tile >> 4 & 0xF) == 2) ||
                            ((boardGrid [boardIndex] & 0xF) == 0 &&
                                    (boardGrid [boardIndex] >> 4 & 0xF) == 4 &&
                                    (tile & 0xF) == 2 &&
                                    (tile >> 4 & 0xF) == 0) ||
                            ((boardGrid [boardIndex] & 0xF) == 0 &&
                                    (boardGrid [boardIndex] >> 4 & 0xF) == 4 &&
                                    (tile & 0xF) == 0 &&
                                    (tile >> 4 & 0xF) == 2)) {
                        slideRight = 0;
                        break loop;
                    }
                }
            }
        }

        /* same check for sliding left */
        if (!probeCollision(
                data, offset, data[offset + 1] -
                        (12 << 8), data[offset + 2] -
                        (12 << 8), bars, true) &&
                !probeCollision(
                        data, offset, data[offset + 1] -
                                (1 << 8) * 6, data[offset + 2] -
                        (1 << 8) * 6, bars, true)) {
            slideLeft = 1;
            loop:
            for (row = size - 1; row >= 0; row--) {
                for (col = 0; col < size; col++) {
                    int boardIndex = baseCell - row * 14 + col;
                    int tileIndex = row * size + col;

                    if (tileIndex < 0 || boardIndex < 0) {
                        continue;
                    }
                    tile = getTileAt(data, offset, tileIndex, bars);
                    if (tile == 0)
                    {
                        continue;
                    }
                    if ((((boardGrid[boardIndex] & 0xF) == 0 &&
                            (boardGrid[boardIndex] >> 4 & 0xF) == 0) ||
                            ((tile & 0xF) == 0 && (tile >> 4 & 0xF) ==
                                    0)))
                    {
                        continue;
                    }

                    if (((boardGrid [boardIndex] & 0xF) == 1 &&
                            (boardGrid [boardIndex] >> 4 & 0xF) == 0 &&
                            (tile & 0xF) == 3 &&
                            (tile >> 4 & 0xF) == 0) ||
                            ((boardGrid [boardIndex] & 0xF) == 1 &&
                                    (boardGrid [boardIndex] >> 4 & 0xF) == 0 &&
                                    (tile & 0xF) == 0 &&
                                    (tile >> 4 & 0xF) == 3) ||
                            ((boardGrid [boardIndex] & 0xF) == 0 &&
                                    (boardGrid [boardIndex] >> 4 & 0xF) == 1 &&
                                    (tile & 0xF) == 3 &&
                                    (tile >> 4 & 0xF) == 0) ||
                            ((boardGrid [boardIndex] & 0xF) == 0 &&
                                    (boardGrid [boardIndex] >> 4 & 0xF) == 1 &&
                                    (tile & 0xF) == 0 &&
                                    (tile >> 4 & 0xF) == 3)) {
                        slideLeft = 0;
                        break loop;
                    }
                }
            }
        }

        if (slideLeft != 0) {
            flags = (1 << 5) | (1 << 10);
            slideTargetX = data[offset + 1] - (12 << 8);
        }

        // Right is checked last, so when both sides are free the block slides right. slideTargetX becomes
        // the target x one cell over.
        if (slideRight != 0) {
            flags = (1 << 6) | (1 << 10);
            slideTargetX = data[offset + 1] + (12 << 8);
        }

        data[offset + 0] |= flags;
    }    
    public static int[] effectParticles;
    
    
    
    private static boolean isFlagSet()
    {
        if ( ( stateFlags[ 0 ] & 0x4000 ) != 0 )
                return true;
        return false;
    }
    
    /**
     * Awards 10 points per active box per unit of amount. boxes records are 22 ints, and bit 0 of
     * the first marks a box active. For example, 3 active boxes and amount 2 give 60. The total is
     * added to stateFlags[10] even when all 16 popup slots are in use and nothing is shown.
     */
    public static void awardPoints( int amount, int x, int y )
    {
        if ( amount == 0 )
            return;
        int count = 0;
        for ( int k = 0; k < boxes.length; k += 22 )
                if ( ( boxes[ k + 0 ] & 0x1 ) != 0)
                        count++;
        int points = 10 * count * amount;
        int slot;
        // bufferB holds 16 popups of 8 ints: 0 points, 1 frames left (0 means free), 2-3 position
        // in 16.16, 4-5 acceleration, 6-7 velocity.
        for ( slot = 0; slot < 16 && bufferB[ ( slot << 3 ) + 1 ] != 0; slot++ )
                ;
        if ( slot != 16 )
        {
            bufferB[ ( slot << 3 ) + 1 ] = 16;
            bufferB[ ( slot << 3 ) + 0 ] = points;
            bufferB[ ( slot << 3 ) + 2 ] = x << 16;
            bufferB[ ( slot << 3 ) + 3 ] = y << 16;
            // Angles from 90 to 269 degrees have a cosine at or below zero, so popups start upward
            // or sideways, spreading either way.
            int angle = GameUtil.randomInt( 180 ) + 90;
            // sinFixed is scaled by 1024, so << 6 gives one pixel per frame in 16.16 (1024 << 6 =
            // 65536). The random part adds up to about half a pixel; vy uses twice that scale.
            int vx = ( sinFixed( angle ) << 6 ) + sinFixed( angle ) * GameUtil.randomInt( 32 );
            int vy = ( cosFixed( angle ) << 7 ) + cosFixed( angle ) * GameUtil.randomInt( 64 );
            bufferB[ ( slot << 3 ) + 6 ] = vx;
            bufferB[ ( slot << 3 ) + 7 ] = vy;
            // 0x8000 is half a pixel per frame squared, pulling the popup down.
            bufferB[ ( slot << 3 ) + 5 ] = 0x8000;
        }
        stateFlags[ 10 ] += points;    
    }
    
    private static void drawScore( Graphics g )
    {
        for ( int i = 0; i < 16; i++ )
                if ( bufferB[ ( i << 3 ) + 1 ] != 0 )
                {
                    int px = bufferB[ ( i << 3 ) + 2 ] >> 16;
                    int py = bufferB[ ( i << 3 ) + 3 ] >> 16;
                    String text = "" + bufferB[ ( i << 3 ) + 0 ];
                    for ( int j = 0; j < text.length(); j++ )
                    {
                        int digit = text.charAt( j ) - '0';
                        g.setClip( px, py, 7, 8 );
                        // pageImages[3] is a strip of 7-pixel digit glyphs. The 7x8 clip shows
                        // one glyph while the strip is shifted left by digit × 7.
                        g.drawImage( pageImages[ 3 ], px - digit * 7, py, Graphics.TOP | Graphics.LEFT );
                        px += 7;
                    }
                }
    }
    
    private static void updateScorePopups()
    {
        for ( int i = 0; i < 16; i++ )
                if ( bufferB[ ( i << 3 ) + 1 ] != 0 )
                {
                    bufferB[ ( i << 3 ) + 1]--;
                    bufferB[ ( i << 3 ) + 2 ] += bufferB[ ( i << 3 ) + 6 ];
                    bufferB[ ( i << 3 ) + 3 ] += bufferB[ ( i << 3 ) + 7 ];
                    // Velocity changes after the move, so the first frame uses the launch
                    // velocity.
                    bufferB[ ( i << 3 ) + 6 ] += bufferB[ ( i << 3 ) + 4 ];
                    bufferB[ ( i << 3 ) + 7 ] += bufferB[ ( i << 3 ) + 5 ];
                }
    }
    
    /**
     * offset is an offset into bonusData (7 ints per entry), not an entry number. Only one entry stays
     * active: every active entry is stopped first and its linked tile loses bit 2.
     */
    public final void activateEntity( int offset )
    {
        for ( int i = 0; i < bonusData.length; i += 7 )
                if ( ( bonusData[ i + 0 ] & 0x1 ) != 0 )
                {
                    // Clears bit 0 and bits 2-7, keeping bit 1 and everything above the low byte.
                    bonusData[ i + 0 ] &= ~0xfd;
                    if ( bonusData[ i + 5 ] != 0 )
                            levelBlocks[ bonusData[ i + 5 ] >> 16 & 0xffff ][ sumBlockSizes( bonusData[ i + 5 ] ) + 0 ] &= ~2;
                }

        // Entries flagged 0x1000000 need the store open; otherwise the sequence ends as if it had
        // finished.
        if ( ( bonusData[ offset + 0 ] & 0x1000000 ) != 0 )
                if ( !isStoreOpen() )
                {
                    phase = 128;
                    baseIndex = 0;
                    currentIndex = -1;
                    return;
                }
            
        currentIndex = offset;
        layoutText();
            
        resetScroll( 0 );
        // Bit 0 marks the entry active, and bit 2 makes it wait for busy to clear.
        bonusData[ offset + 0 ] |= 0x5;
        busy = true;
        elapsed = 0;
        startTransition( 6553 );
        setMode( 32, 0 );
    }
    
    /**
     * Sizes the panel for currentIndex. With bit 0x20000000, the width fits the text plus 8 px
     * padding, capped at 168, and the height fits the line count. For example, text 100 px wide
     * gives itemWidth 108 and wraps at 100. Otherwise the panel is 168 wide and 5 lines tall.
     */
    private void layoutText()
    {
        String text = getText( bonusData[ currentIndex + 3 ] );
        if ( ( bonusData[ currentIndex + 0 ] & 0x20000000 ) != 0 )
                itemWidth = min( measureString( text ) + 8, 168 );
        else
                itemWidth = 168;
        layoutText( 0, text, itemWidth - 8 );
        int fontHeight = getFontHeight();
        if ( ( bonusData[ currentIndex + 0 ] & 0x20000000 ) != 0 )
                panelSize = fontHeight * lineCount( 0 ) + 6;
        else
                panelSize = fontHeight * 5 + 6;
    }
    
    /**
     * Steps the active entry through its states each frame: 0x4 waits for busy to clear, 0x8 runs
     * a timer, 0x20 waits for input, 0x10 runs a timer, and 0x40 ends. Nothing happens unless
     * phase has bit 0x20.
     */
    private void updateEntityStates( long elapsedTime, long held, long pressed )
    {
        if ( ( phase & 0x20 ) == 0 )
                return;
        for ( int i = 0; i < bonusData.length; i += 7 )
                if ( ( bonusData[ i + 0 ] & 0x1 ) != 0 )
                    switch ( baseIndex )
                    {	  
                        // In baseIndex 1, confirm moves the entry to its closing timer and returns
                        // to baseIndex 0.
                        case 1:
                            if ( idleTime > 5000L )
                            {
                                setMode( 32, 2 );
                            } else if ( ( pressed & 0x100020L ) != 0L )
                            {
                                bonusData[ i + 0 ] &= ~0x20;
                                bonusData[ i + 0 ] |= 0x10;
                                startTransition( 6553 );
                                baseIndex = 0;
                            }
                            break;

                        case 0:
                        default:
                                
                            if ( ( bonusData[ i + 0 ] & 0x4 ) != 0 )
                            {
				if ( !busy )
                                {
                                    bonusData[ i + 0 ] &= ~0x4;
                                    // Entries with any of bits 0x7c00 go through the timed 0x8
                                    // state first; the rest wait for input at once.
                                    if ( ( bonusData[ i + 0 ] & 0x7c00 ) != 0 )
                                    {
                                        bonusData[ i + 0 ] |= 0x8;
                                    } else
                                    {
                                        bonusData[ i + 0 ] |= 0x20;
                                    }
                                }
                                break;
                            }
                            if ( ( bonusData[ i + 0 ] & 0x8 ) != 0 )
                            {
                                if ( isTimerDone( elapsedTime ) )
                                {
                                    bonusData[ i + 0 ] &= ~0x8;
                                    bonusData[ i + 0 ] |= 0x20;
                                    // The linked tile keeps bit 2 while the entry is shown, and
                                    // every exit path clears it.
                                    if ( bonusData[ i + 5 ] != 0 )
                                            levelBlocks[ bonusData[ i + 5 ] >> 16 & 0xffff ][ sumBlockSizes( bonusData[ i + 5 ] ) + 0 ] |= 2;
                                }
                                break;                                
                            }
                            if ( ( bonusData[ i + 0 ] & 0x20 ) != 0 )
                            { // waiting for user input
                                if ( ( held & 0x80100L ) != 0L )
                                {
                                    scrollDown( 0 );
                                    idleTime = 0L;
                                }
                                if ( ( held & 0x40004L ) != 0L )
                                {
                                    scrollUp( 0 );
                                    idleTime = 0L;
                                }
                                elapsed += elapsedTime;
                                // Precedence makes this pressed || (auto flag && elapsed > 800),
                                // so entries flagged 0x90000000 advance by themselves only after
                                // 800 ms. elapsed is reset only by activateEntity.
                                if ( ( pressed & 0x100020L ) != 0L || ( ( bonusData[ i + 0 ] & 0x90000000 ) != 0 ) && elapsed > 800 )
                                {
                                    bonusData[ i + 0 ] &= ~0x20;
                                    bonusData[ i + 0 ] |= 0x10;
                                    startTransition( 6553 );
                                } else if ( idleTime > 10000L )
                                {
                                    setMode( 32, 1 );
                                }
                                break;                                
                            }
                            if ( ( bonusData[ i + 0 ] & 0x10 ) != 0 )
                            {
                                if ( isTimerDone( elapsedTime ) )
                                {
                                    bonusData[ i + 0 ] &= ~0x10;
                                    bonusData[ i + 0 ] |= 0x40;
                                    // A nonzero field 4 chains to another entry. This one ends at
                                    // once, skipping the 0x40 state, and the linked one is
                                    // activated.
                                    if ( bonusData[ i + 4 ] != 0 )
                                    {
                                        bonusData[ i + 0 ] &= ~0x40;
                                        bonusData[ i + 0 ] &= ~0x1;
                                        bonusData[ i + 0 ] |= 0x80;
                                        if ( bonusData[ i + 5 ] != 0 )
                                                levelBlocks[ bonusData[ i + 5 ] >> 16 & 0xffff ][ sumBlockSizes( bonusData[ i + 5 ] ) + 0 ] &= ~2;
                                        activateEntity( sumBlockSizes( bonusData[ i + 4 ] ) );
                                    }
                                }
                                break;
                            }
                            if ( ( bonusData[ i + 0 ] & 0x40 ) != 0 && !busy )
                            {
                                bonusData[ i + 0 ] &= ~0x40;
                                bonusData[ i + 0 ] &= ~0x1;
                                bonusData[ i + 0 ] |= 0x80;
                                if ( bonusData[ i + 5 ] != 0 )
                                        levelBlocks[ bonusData[ i + 5 ] >> 16 & 0xffff ][ sumBlockSizes( bonusData[ i + 5 ] ) + 0 ] &= ~2;
                                currentIndex = -1;
                                phase = 128;
                                baseIndex = 0;
                            }
                            break;
                    }
    }
    
    /**
     * Runs each record of listTable in turn. A record holds flags (bit 0 enabled, bit 1 one-shot),
     * the word count of its condition, the word count of its actions, then the condition words
     * from pc + 3 and the action words after them.
     */
    private void runScript()
    {
        if ( listTable.length == 0 )
                return;

        int pc = 0, k, end;
        for ( int script = 0xe0000; pc < listTable.length; script++ )
        {            

            boolean conditionResult = false;
            if ( ( listTable[ pc + 0 ] & 0x1 ) != 0 )
            {
                int numClauses = listTable[ pc + 1 ];
                int stack = 0;
                // numClauses counts words, not clauses. An operator token takes one word; a
                // comparison clause takes five (opcode, reference, field offset, two operands).
                for ( int i = 3; i < 3 + numClauses; )
                {                    
                    int opcode = listTable[ pc + i ];
                    // Words with either low bit set are operators, where 1 is AND and 2 is OR.
                    // They are marked with the top bit so they can't be mistaken for clause
                    // results 0 and 1.
                    if ( ( opcode & 0x3 ) != 0 )
                    {
                            // logical operator token
                            conditionResults[ stack++ ] = 0x80000000 | opcode;
                            i++;
                    }
                    else
                            {
                                int index = listTable[ pc + i + 1 ];
                                int indexBlock = sumBlockSizes( index );
                                boolean clauseResult;
                                // Bits 0x7fc pick the test. Code 4 masks field 0 and compares it
                                // with the value; any other code goes to compareOp on the chosen
                                // field. Flags 0x1000 and 0x2000 rescale the operands first, and
                                // 0x4000 also requires the next field to pass against operand 1.
                                switch ( opcode & 0x7fc )
                                    {
                                    default:
                                        int field = listTable[ pc + i + 2 ];
                                        operands[ 0 ] = listTable[ pc + i + 3 ];
                                        operands[ 1 ] = listTable[ pc + i + 4 ];
                                        if ( ( opcode & 0x1000 ) != 0 )
                                                scalePosition( operands, 0 );
                                        if ( ( opcode & 0x2000 ) != 0 )
                                        {
                                            scaleCell( operands, 0 );
                                            scaleCell( operands, 1 );
                                        }
                                        clauseResult = compareOp( opcode, levelBlocks[ index >> 16 & 0xffff ][ indexBlock + field ], operands[ 0 ] );
                                        if ( ( opcode & 0x4000 ) != 0 )
                                                clauseResult &= compareOp( opcode, levelBlocks[ index >> 16 & 0xffff ][ indexBlock + field + 1 ], operands[ 1 ] );
                                        break;
                                        
                                    case 4:
                                        int value = listTable[ pc + i + 3 ];
                                        int mask = listTable[ pc + i + 4 ];
                                        clauseResult = ( levelBlocks[ index >> 16 & 0xffff ][ indexBlock + 0 ] & mask ) == value;
                                        break;
                                    }
                                conditionResults[ stack++ ] = clauseResult ? 1 : 0;
                                i += 5;
                            }
                }
                int result = 0;
                int[] entries = conditionResults;
                int[] reduced = conditionScratch;






                // Entries are in postfix order, each operator after its two values, so three
                // entries are value, value, operator.
                if ( stack == 1 )
                {
                    result = entries[ 0 ] == 1 ? 1 : 0;
                } else
                if ( stack == 3 )
                {
                    if ( entries[ 2 ] == 0x80000002 )
                            result = ( entries[ 0 ] | entries[ 1 ] ) == 1 ? 1 : 0;
                    else
                            result = ( entries[ 0 ] & entries[ 1 ] ) == 1 ? 1 : 0;
                } else
                {
                    // reduce (value, value, operator) triples until one value remains
                    int from;
                    while ( stack != 0 ) 
                        if ( stack == 1 )
                        {
                            result = entries[ 0 ] == 1 ? 1 : 0;
                            stack = 0;
                        } else
                        {
                            from = 0;
                            int to = 0;
                            while ( from < stack ) 
                            {
                                int a = entries[ from ];
                                int b = entries[ from + 1 ];
                                int op = entries[ from + 2 ];
                                int combined = 0;
                                if ( ( a & 0x80000000 ) != 0 || ( b & 0x80000000 ) != 0 || ( op & 0x80000000 ) != 0x80000000 )
                                {
                                    // An entry that does not start a value-value-operator triple is
                                    // copied through alone (no entry has bit 0x80), so the next
                                    // triple is tried one entry on.
                                    for ( ; from < stack && ( ( reduced[ to++ ] = entries[ from++ ] ) & 0x80 ) == 128; );
                                } else
                                {
                                    switch ( op & 0x7fffffff )
                                    {
                                    case 1:
                                        combined = a & b;
                                        break;

                                    case 2:
                                        combined = a | b;
                                        break;
                                    }
                                    reduced[ to++ ] = combined;
                                    from += 3;
                                }
                            }
                            stack = to;
                            // conditionResults and conditionScratch swap roles on each pass, so
                            // conditionScratch is overwritten whenever a condition has more than three
                            // entries.
                            int[] previous = entries;
                            entries = reduced;
                            reduced = previous;
                        }
                }
                conditionResult = result != 0;
            }
            if ( conditionResult )
            {
                // One-shot records disable themselves on their first match, so later runs skip
                // their actions.
                if ( ( listTable[ pc + 0 ] & 0x2 ) != 0 )
                        listTable[ pc + 0 ] &= ~0x1;
                for ( k = pc + 3 + listTable[ pc + 1 ], end = k + listTable[ pc + 2 ]; k < end; )
                {
                    int opcode = listTable[ k + 0 ];
                    int index = listTable[ k + 1 ];
                    int field = listTable[ k + 2 ];
                    operands[ 0 ] = listTable[ k + 3 ];
                    operands[ 1 ] = listTable[ k + 4 ];
                    int indexBlock = sumBlockSizes( index );
                    // Action opcodes: 256 stores the operands into the field, using the same
                    // scaling flags as conditions. 512 clears the bits in operand 1 on field 0 and
                    // then sets those in operand 0. 1024 activates the bonus entry at the resolved
                    // offset. Any other code does nothing.
                    switch ( opcode & 0x7fc )
                    {
                    case 256:
                        if ( ( opcode & 0x1000 ) != 0 )
                                scalePosition( operands, 0 );
                        if ( ( opcode & 0x2000 ) != 0 )
                        {
                            scaleCell( operands, 0 );
                            scaleCell( operands, 1 );
                        }
                        levelBlocks[ index >> 16 & 0xffff ][ indexBlock + field ] = operands[ 0 ];
                        if ( ( opcode & 0x4000 ) != 0 )
                                levelBlocks[ index >> 16 & 0xffff ][ indexBlock + field + 1 ] = operands[ 1 ];
                        break;

                    case 512:
                        levelBlocks[ index >> 16 & 0xffff ][ indexBlock + 0 ] = levelBlocks[ index >> 16 & 0xffff ][ indexBlock + 0 ] & ~operands[ 1 ] | operands[ 0 ];
                        break;

                    case 1024:
                        activateEntity( indexBlock );
                        break;
                    }
                    k += 5;
                }

            }
            // Disabled and unmatched records still advance by the record's size.
            pc += dataBlockSize( script, listTable, pc );
        }

    }
    
    /**
     * Tests the field value a against operand b: 8 is ==, 16 >, 32 <, 64 >=, 128 <=. Any other
     * code yields false.
     */
    private static boolean compareOp( int opcode, int a, int b )
    {
        boolean r = false;
        switch ( opcode & 0x7fc )
        {
        case 8:
            r = a == b;
            break;

        case 16:
            r = a > b;
            break;

        case 32:
            r = a < b;
            break;

        case 64:
            r = a >= b;
            break;

        case 128:
            r = a <= b;
            break;
        }
        return r;
    }
    
    private static void initParticles()
    {
        effectParticles = new int[ 128 ];
    }
    
    /**
     * Starts the single burst effect and returns false while one is still live. Each particle has
     * 8 ints: 0 flags (bit 31 alive, bits 8-15 lifetime, bits 0-7 age), 1 colour, 2-3
     * acceleration, 4-5 velocity, 6-7 offset from the origin in 16.16.
     */
    private static boolean startEffect( int originX, int originY, int colorA, int colorB )
    {
        if ( effectActive )
                return false;
        effectActive = true;
        effectOriginX = originX;
        effectOriginY = originY;
        for ( int k = 0; k < 128; k += 8 )
        {
            effectParticles[ k + 6 ] = 0;
            effectParticles[ k + 7 ] = 0;
            int angle = GameUtil.randomInt( 180 ) + 90;
            effectParticles[ k + 4 ] = ( sinFixed( angle ) << 6 ) + sinFixed( angle ) * GameUtil.randomInt( 32 );
            effectParticles[ k + 5 ] = ( cosFixed( angle ) << 7 ) + cosFixed( angle ) * GameUtil.randomInt( 64 );
            effectParticles[ k + 2 ] = 0;
            effectParticles[ k + 3 ] = 0x8000;
            // Odd particles get colorA and even ones colorB.
            effectParticles[ k + 1 ] = ( k >> 3 & 1 ) == 1 ? colorA : colorB;
            // + binds before <<, so the lifetime is 10 + GameUtil.randomInt(5) frames, stored in
            // bits 8-15.
            effectParticles[ k + 0 ] = 0x80000000 | ( 10 + GameUtil.randomInt( 5 ) << 8 & 0xff00);
        }
        return true;
    }
    
    private static void updateEffect()
    {
        if ( !effectActive )
                return;
        // Stays set only while a particle is alive, so the burst ends itself.
        effectActive = false;
        for ( int k = 0; k < 128; k += 8 )
                if ( ( effectParticles[ k + 0 ] & 0x80000000) != 0 )
                {
                    effectActive = true;
                    effectParticles[ k + 6 ] += effectParticles[ k + 4 ];
                    effectParticles[ k + 7 ] += effectParticles[ k + 5 ];
                    effectParticles[ k + 4 ] += effectParticles[ k + 2 ];
                    effectParticles[ k + 5 ] += effectParticles[ k + 3 ];
                    byte age = (byte) ( effectParticles[ k + 0 ] & 0xff );
                    byte lifetime = (byte) ( ( effectParticles[ k + 0 ] & 0xff00) >> 8);
                    // A particle dies on the update that takes its age past its lifetime.
                    if ( ++age > lifetime )
                    {
                        effectParticles[ k + 0 ] &= 0x7fffffff;
                    } else
                    {
                        if ( age >= lifetime - 3 )
                        {
                            int shade = ( effectParticles[ k + 1 ] & 0xff000000) >> 24;
                            effectParticles[ k + 1 ] = ( effectParticles[ k + 1 ] & 0xffffff) | ( ( shade >> 1 ) << 24);
                        }
                        effectParticles[ k + 0 ] = ( effectParticles[ k + 0 ] & 0xffffff00 ) | age;
                    }
                }
    }
    
    private static void drawEffect( Graphics graphics )
    {
        if ( !effectActive )
                return;
        // The whole 176x220 screen, since drawScore leaves the clip on a single 7x8 digit.
        graphics.setClip( 0, 0, 176, 220 );
        for ( int k = 0; k < 128; k += 8 )
            if ( ( effectParticles[ k + 0 ] & 0x80000000) != 0 )
            {
                graphics.setColor( effectParticles[ k + 1 ] );
                // A 1x1 drawRect outlines a 2x2 pixel square.
                graphics.drawRect( effectOriginX + ( effectParticles[ k + 6 ] >> 16 ), effectOriginY + ( effectParticles[ k + 7 ] >> 16 ), 1, 1 );
            }
    }
    
    /**
     * Sets fields 3-10 of a sprite record: 3-4 cell size (image size divided by the column count
     * frameW and row count frameH), 5-6 those counts, 7 current frame (0), 8-9 anchor offset, 10
     * image index. For example, a 64x32 image with frameW 4 and frameH 2 gives 16x16 cells and 8
     * frames.
     */
    private static void setSpriteData( int[] data, int k, int imageIndex, int frameH, int frameW, int offX, int offY )
    {        
        Image image = pageImages[ imageIndex ];
        data[ k + 3 ] = image.getWidth() / frameW;
        data[ k + 4 ] = image.getHeight() / frameH;
        data[ k + 5 ] = frameH;
        data[ k + 6 ] = frameW;
        data[ k + 7 ] = 0;
        data[ k + 8 ] = offX;
        data[ k + 9 ] = offY;
        data[ k + 10 ] = imageIndex;
    }
    
    private void drawSprite( Graphics graphics, int[] data, int k, int x, int y, int frame )
    {
        if ( !isSpriteVisible( data, k, x, y ) )
                return;
        drawSpriteFrame( graphics, data, k, x, y, frame );
    }
    
    private void drawSpriteFrame( Graphics graphics, int[] data, int k, int x, int y )
    {
        drawSprite( graphics, data, k, x, y, data[ k + 7 ] );
    }
    
    private static boolean isSpriteVisible( int[] data, int k, int x, int y )
    {
        x -= data[ k + 8 ];
        y -= data[ k + 9 ];
        // Culled only when wholly off the 176x220 screen once the anchor is subtracted.
        if ( y < -data[ k + 4 ] || y > 220 || x < -data[ k + 3 ] || x > 176 )
                return false;
        return true;
    }
    
    private static int getSpriteHeight( int[] data, int k )
    {
        return data[ k + 4 ];
    }
    
    /**
     * Wraps to 0 after the last of rows × columns frames.
     */
    private static void advanceFrame( int[] data, int k )
    {
        int frames = data[ k + 5 ] * data[ k + 6 ];
        if ( ++data[ k + 7 ] == frames )
                data[ k + 7 ] = 0;
    }
    
    private static int nextFrameIndex( int[] data, int k, int frame )
    {
        int frames = data[ k + 5 ] * data[ k + 6 ];
        if ( ++frame == frames )
                frame = 0;
        return frame;
    }
    
    /**
     * Writes "MM:SS", or "HH:MM:SS" from one hour up, into glyphs and returns the length. For
     * example, 3725 gives "01:02:05" and 8, and 125 gives "02:05" and 5. glyphs needs at least 8
     * chars.
     */
    private static int formatTime( int seconds )
    {
        int h = seconds / 3600;
        int m = seconds / 60 % 60;
        int s = seconds % 60;
        int len = 0;
        if ( h > 0 )
        {
            if ( h < 10 )
            {
                glyphs[ len++] = '0';
                glyphs[ len++] = ( char )( 48 + h );
            } else
            {
                glyphs[ len++] = ( char )( 48 + h / 10 );
                glyphs[ len++] = ( char )( 48 + h % 10 );
            }
            glyphs[ len++] = ':';
        }
        if ( m < 10 )
        {
            glyphs[ len++] = '0';
            glyphs[ len++] = ( char )( 48 + m );
        } else
        {
            glyphs[ len++] = ( char )( 48 + m / 10 );
            glyphs[ len++] = ( char )( 48 + m % 10 );
        }
        glyphs[ len++] = ':';
        if ( s < 10 )
        {
            glyphs[ len++] = '0';
            glyphs[ len++] = ( char )( 48 + s );
        } else
        {
            glyphs[ len++] = ( char )( 48 + s / 10 );
            glyphs[ len++] = ( char )( 48 + s % 10 );
        }
        return len;
    }
    
    // Series sine of an angle in degrees, scaled by 1024
    private static int sinFixed( int x )
    {
        // Fold the angle into -180..180 so the nine-term series stays accurate.
        for ( ; x > 180; x -= 360 )
                ;
        for ( ; x < -180; x += 360 )
                ;
        // 143/8 is about pi/180 × 1024, which turns degrees into radians with 10 fraction bits.
        // For example, 90 gives 1608.
        x = x * 143 >> 3;
        int sum = 0;
        int num = x;
        int sign = 1;
        for ( int i = 1; i < 10; i++ )
        {
            if ( ( i & 1 ) == 1 )
            {
                sum += sign * num;
                sign = -sign;
            }
            // num holds x^(i+1)/(i+1)! with 10 fraction bits. Sine sums the odd powers with
            // alternating sign, giving about 1024 at 90.
            num = ( num * x / ( i + 1 ) ) >> 10;
        }
        return sum;
    }
    
    // Series cosine of an angle in degrees, scaled by 1024
    private static int cosFixed( int x )
    {
        for ( ; x > 180; x -= 360 )
                ;
        for ( ; x < -180; x += 360 )
                ;
        x = x * 143 >> 3;
        // Starts at 1.0 (1024) and adds the even powers with alternating sign.
        int sum = 1024;
        int num = x;
        int sign = 1;
        for ( int i = 1; i < 10; i++ )
        {
            if ( ( i & 1 ) == 1 )
            {
                sign = -sign;
            } else
            {
                sum += sign * num;
            }
            num = ( num * x / ( i + 1 ) ) >> 10;
        }
        return sum;
    }
    
    /**
     * Multiplies two numbers with 8 fraction bits. For example, 384 × 128 >> 8 = 192 (1.5 × 0.5 =
     * 0.75). a * b must fit in an int.
     */
    private static int multiplyFixed( int a, int b ) 
    {
        return a * b >> 8;
    }
   
    /**
     * loadDataBlock returns how many argument words follow each command word, so the loop steps
     * past them.
     */
    private void loadScript( byte[] bytes, int offset, int length )
    {
        int[] ints = readIntArray( bytes, offset, length );
        for ( int k = 0; k < ints.length; )
                k += 1 + loadDataBlock( ints[ k ], ints, k + 1 );        
    }
    
    /**
     * Packs bytes big-endian, so 00 00 01 02 becomes 258. length must be a multiple of 4, or the
     * last write falls outside ints and throws.
     */
    static int[] readIntArray( byte[] bytes, int offset, int length )
    {
        int[] ints = new int[ length >> 2 ];
        for ( int k = 0; k < length; k += 4 )
                ints[ k >> 2 ] = ( ( bytes[ offset + k ] & 0xff) << 24 )
                               + ( ( bytes[ offset + k + 1 ] & 0xff) << 16 )
                               + ( ( bytes[ offset + k + 2 ] & 0xff) << 8 )
                               + ( ( bytes[ offset + k + 3 ] & 0xff));
        return ints;
    }
    
    private static DataInputStream openDataStream( int id )
    {
        return GameUtil.openResource( id );
    }
    
    public static byte[] loadBytes( int id )
    {
        return GameUtil.readResource( id );
    }
    
    private Image loadImage( int id )
    {
        byte[] bytes = loadBytes( id );
        return Image.createImage( bytes, 0, bytes.length );
    }
    
    private static Image createSolidImage( int w, int h, int argb )
    {
        Image image = Image.createImage( w, h );
        Graphics g = image.getGraphics();
        g.setColor( argb );
        g.fillRect( 0, 0, w, h );
        return image;
    }  //图片 
	public static boolean inputLocked;
	
	public static int[] extraInts;
	static byte[] levelScripts; 
	static byte[] recordInitials;
	static int[] levelRecords;
	static int[] menuData;
	static char[] charBuffer2;
	static byte changeFlags;
	
	/**
	 * Records the result of the level just played: the quick-save is deleted first, then
	 * levelRecords holds two ints per level (best level value, then time in seconds) and recordInitials
	 * six bytes per level (3 for the best value, 3 for the time), so 56 levels fill 112 ints and
	 * 336 bytes.
	 */
	private void finishLevel(boolean won)
	{
		deleteSave();
		int oldLevel = levelRecords[(currentLevel << 1)];
		int oldTime = levelRecords[(currentLevel << 1) + 1];
		int base = currentLevel * 6;
		changeFlags = 0;
		if (won)
		{
			if (levelScore > oldLevel)
			{
				levelRecords[(currentLevel << 1)] = levelScore;
				changeFlags |= 1;
				if (scoreInitials[0] != -1)
				{
					recordInitials[base + 0] = scoreInitials[0];
					recordInitials[base + 1] = scoreInitials[1];
					recordInitials[base + 2] = scoreInitials[2];
				}
			}

			// The cast applies to elapsedMillis before the division, so 125400 ms becomes 125 s.
			int seconds = (int) elapsedMillis / 1000;
			// Levels 51 to 55 rank a longer time as better; all others a shorter one. An old time
			// of 0 means no time is stored yet, so any result replaces it.
			boolean reverse = (currentLevel >= 51 && currentLevel <= 55);
			if (oldTime == 0 || (reverse && seconds > oldTime) || (!reverse && seconds < oldTime))
			{
				levelRecords[(currentLevel << 1) + 1] = seconds;
				changeFlags |= 2;
				if (timeInitials[0] != -1)
				{
					recordInitials[base + 3] = timeInitials[0];
					recordInitials[base + 4] = timeInitials[1];
					recordInitials[base + 5] = timeInitials[2];
				}
			}

			int index = wrapIndex(currentLevel, 1, 56);
			if (isLevelLocked(index))
			{
				unlockLevel(index);
				// High 16 bits hold the index and low 16 bits hold 20; handleState case 5 only
				// tests that the low half is non-zero.
				effectState = (index << 16) | 20;
				if (index % 10 == 0)
				{
					// Index 10 sets bit 54 and index 50 sets bit 50.
					unlockLevel(55 - index / 10);
				}
			}
		}

		clearMenuHistory();

		// Bit 1 of changeFlags means a new best value and bit 2 a new best time; either one
		// selects subroutine 8.
		if (changeFlags != 0)
		{
			showMenu(8);
		} 
		else 
		{
			showMenu(28);
		}
	}
	
	private String levelTitle()
	{
		return getText(1103 + currentLevel);
	}

	private String levelLabel()
	{
		// Shows the level 1-based, so currentLevel 0 replaces %N with "1".
		return replaceAll(getText(1055), "%N", String.valueOf(currentLevel + 1));
	}

	private boolean isStoreOpen()
	{
		return midlet.getSetting(5) != 0;
	}

	private void selectLanguage(int language)
	{
		midlet.select(languageCodes[language]);
		byte[] bs = new byte[1];
		bs[0] = (byte) language;
		midlet.writeRecord(2, bs, false);
	}

	private int readLanguage()
	{
		byte[] record = midlet.readRecord(2);
		if (record == null)
		{
			return -1;
		}
		return record[0];
	}

	private void readState(GameUtil source) throws IOException
	{
		loadData(source);
	}

	private static void loadFontImages() throws IOException
	{
		uiImages[4] = GameUtil.loadImage(174);
		uiImages[5] = GameUtil.loadImage(175);
		uiImages[9] = GameUtil.loadImage(177);
		uiImages[10] = GameUtil.loadImage(176);
		uiImages[11] = GameUtil.loadImage(178);
		uiImages[31] = GameUtil.loadImage(179);
		uiImages[32] = GameUtil.loadImage(180);
	}

	private void loadSpriteImages() throws IOException
	{
		uiImages[7] = GameUtil.loadImage(181);
		uiImages[8] = GameUtil.loadImage(182);
		loadProgress++;
		uiImages[12] = GameUtil.loadImage(185);
		uiImages[13] = GameUtil.loadImage(184);
		loadProgress++;
		frameImages[7] = loadImage(183);
		uiImages[14] = GameUtil.loadImage(186);
		loadProgress++;
		uiImages[15] = GameUtil.loadImage(187);
		loadProgress++;
		uiImages[16] = GameUtil.loadImage(188);
		loadProgress++;
		uiImages[17] = GameUtil.loadImage(189);
		loadProgress++;
		uiImages[18] = GameUtil.loadImage(190);
		loadProgress++;
		uiImages[19] = GameUtil.loadImage(191);
		loadProgress++;
		uiImages[20] = GameUtil.loadImage(192);
		loadProgress++;

		for (int i = 0; i < 5; i++)
		{
			uiImages[33 + i] = createSolidImage(42, 42, 0);
			loadProgress++;
		}

		loadImages();
		loadProgress++;
		menuData = GameUtil.loadInts(209);
		cellStates = GameUtil.loadBytes(208);
		loadProgress++;
	}
	
	private void handleState(int state) throws IOException
	{
		switch (state)
		{
			case -1:
				loadProgress = 0;
				midlet.init();
				storeName = "RSGAME";
				// loadProgress is the loading progress drawn by drawLoadingScreen, on a scale of 0 to 320.
				loadProgress += 80;
				initGame();
				loadProgress += 80;
				checkSave();
				loadFont(224);
				loadProgress += 80;
				loadFontImages();
				setArrowImages(uiImages[9], uiImages[10], uiImages[11]);
				loadProgress = 320;
				sleepMillis(20L);
				return;

			case 1:
				showingBars = true;
				loadProgress = 0;
				barColors = GameUtil.loadInts(220);
				barHeights = GameUtil.loadBytes(221);
				loadSpriteImages();
				uiImages[1] = GameUtil.loadImage(134);
				loadProgress++;
				uiImages[2] = GameUtil.loadImage(135);
				loadProgress++;
				uiImages[0] = uiImages[1];
				// scrollOffset is fixed point with 16 fractional bits. This centres the image
				// vertically on the 220-pixel screen.
				scrollOffset = ((220 - uiImages[0].getHeight()) >> 1) << 16;
				uiImages[3] = createSolidImage(176, 220, -1);
				loadProgress++;
				// Anchor 17 is HCENTER|TOP, so x 88 centres the image on the 176-pixel width.
				uiImages[3].getGraphics().drawImage(uiImages[2], 88, (220 - uiImages[2].getHeight()) >> 1, 17);
				loadProgress++;
				loadProgress++;
				loadResources(2);
				byte[] layerA = GameUtil.loadBytes(210);
				loadProgress++;
				byte[] layerB = GameUtil.loadBytes(211);
				loadProgress++;
				loadLayers(layerA, layerB, 0, layerB.length, false);
				loadProgress++;
				sortBlocks();
				loadProgress++;
				frameIndexes = GameUtil.loadInts(214);
				cellValues = GameUtil.loadBytes(212);
				loadProgress++;
				levelScripts = GameUtil.loadBytes(213);
				loadProgress++;
				GameUtil.finishLoading();
				loadGame();
				animTime = 0L;
				return;

			case 2:
				loadProgress = 0;
				// frameIndexes holds an (offset, length) pair per level into cellValues and
				// levelScripts.
				loadLayers(cellValues, levelScripts, frameIndexes[(currentLevel << 1)], frameIndexes[(currentLevel << 1) + 1], false);
				return;

			case 3:
				clearTextSlots();
				restoreGame();
				return;

			case 4:
				flushSave();
				queueCommand(140);
				return;

			case 5:
				saveGame();
				// After saving, levels 9, 19, 29 and so on with a pending effect go to transition
				// 132 instead of 28.
				if (currentLevel > 0 && currentLevel % 10 == 9 && (effectState & 0xffff) != 0x00)
				{
					queueCommand(132);
					return;
				}

				queueCommand(28);
				return;
		}
	}
	
	private void loadLayers(byte[] layerA, byte[] layerB, int offset, int length, boolean reset)
	{
		loadScript(layerA, 0, layerA.length);
		loadScript(layerB, offset, length);
		setupLevel(reset);
	}
	
	/**
	 * Big-endian, four bytes per int: 0x01020304 becomes 01 02 03 04.
	 */
	private static byte[] packInts(int[] values)
	{
		byte[] out = new byte[values.length << 2];
		int i = 0;
		for (int j = 0; i < values.length; j += 4)
		{
			out[j + 0] = (byte)((values[i] >> 24) & 0xff);
			out[j + 1] = (byte)((values[i] >> 16) & 0xff);
			out[j + 2] = (byte)((values[i] >> 8) & 0xff);
			out[j + 3] = (byte)(values[i] & 0xff);
			i++;
		}
		return out;
	}
	
	/**
	 * Reads values.length * 4 bytes starting at offset. A shorter array throws, and loadGame
	 * relies on that exception to reject a truncated record.
	 */
	private static int[] unpackInts(int[] values, byte[] bytes, int offset)
	{
		int k = 0;
		int j = 0;
		for (k = 0; k < values.length; k++)
		{
			values[k] =	((bytes[offset + j + 0] & 0xff) << 24) | ((bytes[offset + j + 1] & 0xff) << 16) | ((bytes[offset + j + 2] & 0xff) << 8) |
						((bytes[offset + j + 3] & 0xff));
			j = j + 4;
		}
		return values;
	}
	
	/**
	 * Record layout: tag 0x79, three ints, 336 cell bytes, 448 bytes of page ints, then 3 + 3 slot
	 * bytes, 803 bytes in all. loadGame reads the same fields in the same order, so both methods
	 * must change together. Write failures are ignored.
	 */
	private void saveGame()
	{
		try
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			stream.write(0x79);
			writeInt(stream, currentLevel);
			writeInt(stream, doneMaskLow);
			writeInt(stream, doneMaskHigh);
			stream.write(recordInitials, 0, recordInitials.length);
			byte[] pack = packInts(levelRecords);
			stream.write(pack, 0, pack.length);
			stream.write(scoreInitials, 0, scoreInitials.length);
			stream.write(timeInitials, 0, timeInitials.length);
			stream.close();
			byte[] saveBytes = stream.toByteArray();
			midlet.writeRecord(0, saveBytes, true);
		} 
		catch (Exception e)
		{
		}
	}
	
	private static void writeInt(OutputStream stream, int value) throws IOException
	{
		stream.write(value >> 24 & 0xff);
		stream.write(value >> 16 & 0xff);
		stream.write(value >> 8 & 0xff);
		stream.write(value & 0xff);
	}
	
	private static int readIntAt(byte[] bytes, int offset)
	{
		// Plain addition gives the same result as OR here because the shifted bytes never overlap.
		return ((bytes[offset++] & 0xff) << 24) + ((bytes[offset++] & 0xff) << 16) + ((bytes[offset++] & 0xff) << 8) + (bytes[offset] & 0xff);
	}
	
	private void loadGame()
	{
		scoreInitials = new byte[3];
		timeInitials = new byte[3];
		recordInitials = new byte[336];
		levelRecords = new int[112];
		int loaded = 0;
		byte[] saved = midlet.readRecord(0);
		loadProgress++;
		// If the tag is wrong or the record is too short, loaded stays 0 and resetGame overwrites
		// any fields already read.
		if (saved != null)
		{
			try
			{
				int offset = 0;
				if ((saved[offset++] & 0xff) == 0x79)
				{
					currentLevel = readIntAt(saved, offset);
					offset += 4;
					doneMaskLow = readIntAt(saved, offset);
					offset += 4;
					doneMaskHigh = readIntAt(saved, offset);
					offset += 4;
					loadProgress++;
					System.arraycopy(saved, offset, recordInitials, 0, recordInitials.length);
					offset += recordInitials.length;
					loadProgress++;
					unpackInts(levelRecords, saved, offset);
					offset += levelRecords.length << 2;
					loadProgress++;
					System.arraycopy(saved, offset, scoreInitials, 0, 3);
					offset += 3;
					loadProgress++;
					System.arraycopy(saved, offset, timeInitials, 0, 3);
					loadProgress++;
					loaded = 1;
				}
			}
			catch (Exception e)
			{
			}
		}
		if (loaded == 0)
		{
			resetGame();
		}
	}
	
	private void checkSave()
	{
		byteBuffer = GameUtil.readStore(storeName);
		// A quick-save whose first byte is not the 0x79 tag is discarded at startup.
		if (byteBuffer != null && (byteBuffer[0] & 0xff) != 0x79)
		{
			deleteSave();
		}
	}
	
	private void flushSave()
	{
		if (byteBuffer != null)
		{
			midlet.writeStore(storeName, byteBuffer);
		}
	}
	
	private void restoreGame()
	{
		boolean success = false;
		try
		{
			if (byteBuffer != null)
			{
				ByteArrayInputStream stream = new ByteArrayInputStream(byteBuffer);
				DataInputStream input = new DataInputStream(stream);
				input.read();
				currentLevel = input.readInt();
				startLevel(8);
				loadLayers(cellValues, levelScripts, frameIndexes[(currentLevel << 1)], frameIndexes[(currentLevel << 1) + 1], false);
				loadState(input);
				input.close();
				success = true;
			}
		} 
		catch (Exception e)
		{
		}

		// On any failure the quick-save is deleted, so hasSaveData returns false from then on.
		if (!success)
		{
			startLevel(8);
			deleteSave();
		}
	}
	
	private void writeSaveData()
	{
		try
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(stream);
			output.write(0x79);
			output.writeInt(currentLevel);
			saveState(output);
			stream.close();
			byteBuffer = stream.toByteArray();
		} 
		catch (Exception e)
		{
		}
	}
	
	private static void deleteSave()
	{
		byteBuffer = null;
		try
		{
			// Exceptions are swallowed, so deleting a store that does not exist has no effect.
			RecordStore.deleteRecordStore(storeName);
		} 
		catch (Exception e)
		{
		}
	}
	
	private void resetGame()
	{
		for (int idx = 0; idx < recordInitials.length; idx++)
		{
			recordInitials[idx] = -1;
		}
		for (int idx = 0; idx < 3; idx++)
		{
			timeInitials[idx] = -1;
			scoreInitials[idx] = -1;
		}

		for (int idx = 0; idx < levelRecords.length; idx++)
		{
			levelRecords[idx] = 0;
		}

		currentLevel = 0;
		// Starting values for the done masks; saveGame writes both, and loadGame restores them.
		doneMaskLow = 0x01;
		doneMaskHigh = 0x800000;
		// 0xFFFF0000 leaves the low 16 bits zero, so no effect is pending.
		effectState = -65536;
		midlet.writeRecord(0, null, true);
	}
	
	private static boolean hasSaveData()
	{
		if (byteBuffer != null)
		{
			return true;
		}
		return false;
	}
	
	private void handleSelect()
	{
		int kind = flags & 0xf000;
		clearMenuHistory();
		if (kind == 12288) 
		{
			if (!isPaused()) 
			{
				showPauseText();
				writeSaveData();
				showMenu(168);
			}

		} 
		else 
		{
			showMenu(140);
		}
	}
	
	private boolean handleBack()
	{
		// During phase 0x10000000 (loading) the key is not consumed.
		if ((flags & 0xf0000000) == 268435456)
		{
			return false;
		}
		if ((flags & 0xf000) == 12288)
		{
			showPauseText();
			writeSaveData();
			showMenu(168);
		}
		clearKeys();
		return true;
	}
	
	private void drawLoadingScreen(Graphics graphics, int state, int loadProgress)
	{
		int textY = 93;
		if (showingBars)
		{
			graphics.setClip(43, 93, 89, 34);
			textY += 33;

			int bx = 55;
			//画背景
			for (int col = 0; col < 16; col++)
			{
				graphics.setColor(-1973791);
				graphics.fillRect(bx, 94, 3, 32);
				bx += 4;
			}

			if (barHeights == null)
			{
				return;
			}
			// Progress 0 to 320 maps to frames 0 to 79. Each frame is 48 bytes (3 channels of 16
			// bars), so 160 gives frame 39 at offset 1872 and barHeights needs 3840 bytes.
			int frame = loadProgress * 79 / 320;
			int channel = 0;
			int offset = frame * 48;
			while (channel < 3)
			{
				int x = 55;
				for (int bar = 0; bar < 16; bar++)
				{
					int h = 32 - barHeights[bar + offset];
					graphics.setColor(barColors[(channel << 1)]);
					graphics.fillRect(x, 126 - h, 3, h);
					graphics.setColor(barColors[(channel << 1) + 1]);
					graphics.fillRect(x, 126 - h - 1, 3, 1);
					x += 4;
				}

				channel++;
				offset += 16;
			}
		} 
		else 
		{
			drawProgress(graphics, loadProgress);
		}

		String label = getText(state >= 9 ? 1001 : 1000);
		int textWidth = measureString(label) + 12;
		textY += 8;

		fillBorderBox(graphics, (176 - textWidth) >> 1, textY, textWidth, getFontHeight() + 8, -12889709);
		textY += 4;
		graphics.setClip(0, 0, 176, 220);
		drawString(graphics, label, 88, textY, 17);
	}

	private static void drawProgress(Graphics graphics, int progress)
	{
		if (progress > 0)
		{
			graphics.setColor(-15757835);
			// Bar width is capped at 60, so progress 320 gives 59 px inside the 60-px outline.
			graphics.fillRect(58, 200, min(60, (progress - 1) * 60 / 320), 6);
			graphics.setColor(0);
			graphics.drawRect(58, 200, 59, 5);
		}
	}

	private static void clearScreen(Graphics graphics)
	{
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(-1);
		graphics.fillRect(0, 0, 176, 220);
	}

	private synchronized void paintState(Graphics graphics, int code)
	{
		// Action codes use the top nibble for the phase (0, 0x10000000, 0x20000000), bits 12 to 15
		// for the screen type (0x1000, 0x2000, 0x3000) and the low 12 bits for the sub-state.
		switch (code & 0xf000f000)
		{
			case 4096:
				return;
			case 268439552:
			case 268447744:
				clearScreen(graphics);
				drawLoadingScreen(graphics, code & 0xfff, loadProgress);
				return;
			case 268443648:
				return;
			case 536875008:
				clearScreen(graphics);
				if (uiImages[0] != null)
				{
					if ((code & 0xfff) == 8)
					{
						renderFrame(uiImages[3].getGraphics());
						graphics.drawImage(uiImages[3], 0, 0, 20);
						drawBottomBar(graphics, scrollOffset >> 16, 0);
						return;
					} 
					else 
					{
						graphics.drawImage(uiImages[0], 88, scrollOffset >> 16, 17);
						return;
					}
				}
				break;
			case 536879104:
				drawMenu(graphics);
				return;
			case 536883200:
				renderFrame(graphics);
				return;
		}
	}
	
	/**
	 * Runs the game in fixed 50 ms steps. Keys seen between steps are OR-ed together so short
	 * presses are not lost. Each call runs at most two updates, the second only while inputLocked
	 * is still set, and the leftover time is kept. For example, 170 ms runs three loop passes,
	 * makes at most two updates and keeps 20 ms.
	 */
	private synchronized void tickInput(long elapsed, int action, long keys, long keysPressed)
	{
		inputAccumulator = (int)(inputAccumulator + elapsed);
		if (inputAccumulator < 50)
		{
			pendingKeys = (int)(pendingKeys | keys);
			pendingPressedKeys = (int)(pendingPressedKeys | keysPressed);
			return;
		}

		long combinedLow = keys | pendingKeys;
		long combinedHigh = keysPressed | pendingPressedKeys;
		pendingKeys = 0;
		pendingPressedKeys = 0;
		int count = 0;
		inputLocked = true;
		do
		{
			inputAccumulator -= 50;
			if (count == 0 || (inputLocked && count < 2))
			{
				update(50L, action, combinedLow, combinedHigh);
				// Pressed edges reach only the first update so a press is not handled twice.
				combinedHigh = 0L;
			}
			count++;
		} 
		while (inputAccumulator >= 50);
	}
	
	private void update(long elapsed, int action, long keys, long keysPressed)
	{
		if (!isPaused())
		{
			updateCount++;
		}

		int typeBits = action & 0xf0000000;
		int typeCode = action & 0xf000;
		int code = action & 0xfff;
		if ((enteredCodes & 0x200) != 0)
		{
			debugMode = !debugMode;
			enteredCodes = 0;
		}

		if (debugMode && (keysPressed & 0x400L) != 0L)
		{
			// With no stored command readLanguage gives -1, so the first press selects index 0.
			selectLanguage((readLanguage() + 1) % languageCodes.length);
			if (typeCode == 8192)
			{
				updateCommands();
			}
		}

		if (typeCode == 12288)
		{
			switch (code | typeBits)
			{
				case 0:
					enteredCodes = 0;
					loadProgress = 0;
					releaseAllSounds();
					if (hasSaveData())
					{
						startLoadThread(3);
						return;
					} 
					else
					{
						clearTextSlots();
						startLevel(8);
						startLoadThread(2);
					}

					return;

				case 268435456:
					loadProgress++;
					return;

				case 536870912:
					if (enteredCodes != 0)
					{
						requestAction(enteredCodes, true);
						enteredCodes = 0;
					}
					advance(elapsed, keys, keysPressed);
					break;
			}
		} 
		else
		{
			if (typeCode == 4096)
			{
				switch (code | typeBits)
				{
					case 0:
						startLoadThread(-1);
						return;

					case 2:
						loadProgress = 0;
						startLoadThread(1);
						return;

					case 4:
						uiImages[0] = uiImages[2];
						// The image starts just above the screen and falls to the centred
						// position.
						scrollOffset = -uiImages[0].getHeight() << 16;
						scrollLimit = ((220 - uiImages[0].getHeight()) >> 1) << 16;
						scrollSpeed = 65536;
						animTime = 0L;
						enterActiveMode();
						return;

					case 8:
						resetScroll();
						enterActiveMode();
						return;

					case 536870912:
						int commandIndex;
						if ((commandIndex = readLanguage()) >= 0)
						{
							selectLanguage(commandIndex);
							showMenu(56);

						} 
						else 
						{
							showMenu(32);
						}
						break;

					case 536870914:
						// The screen is held for 3 seconds or until any key is pressed.
						if (animTime > 3000L || keysPressed != 0L)
						{
							animTime = 0L;
							setLowBits(4);
						}
						return;

					case 536870916:
						scrollSpeed += 2048;
						scrollOffset += scrollSpeed * 50;
						if (scrollOffset > scrollLimit)
						{
							int oldSpeed = scrollSpeed;
							// On impact the speed reverses and is scaled by 71/256; once a step
							// moves less than one pixel (65536) the bounce stops.
							scrollSpeed = -(scrollSpeed * 71 >> 8);
							scrollOffset = scrollLimit;
							if (oldSpeed != 0 && scrollSpeed == 0)
							{
								animTime = 0L;
							}

							if (absolute(scrollSpeed * 50) < 65536)
							{
								scrollSpeed = 0;
								scrollOffset = scrollLimit;
								if (animTime > 3000L || keysPressed != 0L)
								{
									animTime = 0L;
									setLowBits(8);
								}
							}
						}
						break;

					case 536870920:
						advance(elapsed, keys, keysPressed);
						stepScroll();
						if (isAtBottom() && getMode() == 4)
						{
							renderFrame(uiImages[3].getGraphics());
							handleSelect();
						}
						return;

					default:
						updateState(elapsed, action, keys, keysPressed);
						break;
				}
			} 
			else if (typeCode == 8192)
			{
				switch (typeBits)
				{
					case 0:
						stopSounds();
						if (code == 9)
						{
							startLoadThread(4);
							return;
						} 
						else if (code == 10)
						{
							startLoadThread(5);
							return;
						} 
						else
						{
							uiImages[0] = null;
							uiImages[1] = null;
							uiImages[2] = null;
							updateCommands();
							enterActiveMode();
							break;
						}

					case 268435456:
						loadProgress++;
						return;

					case 536870912:
						if ((keys & 16L) != 0L)
						{
							keys |= 65536L;
						}
						if ((keys & 64L) != 0L)
						{
							keys |= 131072L;
						}
						tick(elapsed, action, keys, keysPressed);
						break;
				}
			}
		}
	}
	
	private static void resetScroll()
	{
		scrollSpeed = 0;
		// 220 << 16, the bottom edge of the screen, which isAtBottom treats as reached.
		scrollOffset = 14417920;
	}
	
	private static boolean isAtBottom()
	{
		if (scrollOffset >> 16 >= 220)
		{
			return true;
		}
		return false;
	}
	
	private static boolean stepScroll()
	{
		// Speeds up by 4096 per step in its current direction. The offset moves up, and at 0 it
		// bounces back with 70/256 of the speed.
		scrollSpeed += (scrollSpeed < 0 ? -4096 : 4096);
		scrollOffset -= scrollSpeed * 80;
		if (scrollOffset < 0)
		{
			scrollSpeed = -(scrollSpeed * 70 >> 8);
			scrollOffset = 0;
			return true;
		}
		return false;
	}
	
	private void onCommand(int slot, int command)
	{
		// Clears the flag so tickInput skips the catch-up update after a command changes state.
		inputLocked = false;
		if (command == 536883200)
		{
			if (hasSaveData())
			{
				syncFlags();
			} 
			else 
			{
				resetState();
			}
			playSoundWithVolume(0, musicIds[getTileLevel(currentLevel, frameIndexes, levelScripts)], -1, false);
		}
		setActiveFlag(command);
	}

	// ========================================================================
	// Fields
	// ========================================================================

	// ========================================================================
	// Static fields
	// ========================================================================
	static int menuIndex;
	static int slotIndex;
	private void handleInput(int cmd) {
		int screenType = currentRecord[1] & 0xFF;
		inputLocked = false;

		if (!isAtBottom()) {
			return;
		}
		// Commands are routed by their bits. A value whose bits above the low 12 equal exactly
		// 262144 carries a code in its low 12 bits, as built by queueCommand. 524288 starts the
		// back transition at once. Values without bit 30 run directly. Values with bit 30 fall
		// through to the switch below.
		if ((cmd & 0xFFFFF000) == 262144) {
			// A queued code is only accepted while idle (commandState 0), so a second press during the
			// delay is dropped.
			if (screenType != 16 && commandState == 0) {
				animTime = 0L;
				pendingCommand = cmd;
				commandState = 1;
			}
		} else if (cmd == 524288) {
			animTime = 0L;
			pendingCommand = cmd;
			commandState = 2;
			resetScroll();
		} else if ((cmd & 0x40000000) == 0) {
			handleAction(cmd);
		}
		switch (cmd) {
		case 1073741825:
		case 1073741842:
			if (hasSaveData()) {
				queueCommand(12);
				return;
			}
			if ((effectState & 0xFFFF) == 0) {
				setState(12288);
				return;
			}
			return;
		case 1073741827:
			midlet.setOption(0, 1 - midlet.getOption(0));
			return;
		case 1073741828:
			midlet.setOption(1, 1 - midlet.getOption(1));
			return;
		case 1073741830:
			midlet.setOption(5, 1 - midlet.getOption(5));
			return;
		case 1073741831:
			resetGame();
			deleteSave();
			queueCommand(20);
			return;
		case 1073741832:
			nextAction = hasSaveData() ? 4 : 3;
			clearMenuHistory();
			queueCommand(140);
			return;
		case 1073741833:
			nextAction = 3;
			clearMenuHistory();
			queueCommand(168);
			return;
		case 1073741834:
			nextAction = 0;
			clearMenuHistory();
			queueCommand(140);
			return;
		case 1073741835:
			nextAction = hasSaveData() ? 1 : 0;
			clearMenuHistory();
			queueCommand(140);
			return;
		case 1073741836:
			handleSelect();
			return;
		case 1073741837:
			advanceCodeSlot();
			return;
		case 1073741838:
			int base = currentLevel * 6;
			initialsCursor--;
			cursorValue = recordInitials[base + initialsCursor] != -1 ? recordInitials[base + initialsCursor] - 24
					: 33;
			return;
		case 1073741839:
			copyCellBytes();
			return;
		case 1073741840:
			setState(12288);
			return;
		case 1073741841:
			deleteSave();
			setState(12288);
			return;
		case 1073741843:
			selectLanguage(selectedIndex);
			if (historySize - 1 <= 0) {
				showMenu(56);
				return;
			} else {
				animTime = 0L;
				pendingCommand = 524288;
				commandState = 2;
				resetScroll();
			}
			return;
		case 1073741844:
			midlet.setOption(1, 1);
			setState(4098);
			return;
		case 1073741845:
			midlet.setOption(1, 0);
			midlet.setOption(0, 0);
			setState(4098);
			return;
		case 1073741846:
			nextAction = 0;
			clearMenuHistory();
			setLowBits(9);
			return;
		case 1073741847:
			queueCommand(28);
			return;
		default:
			return;
		}
	}


	/**
	 * Bit 0 of changeFlags copies codes 0-2 into scoreInitials. Bit 1 copies codes 3-5 into
	 * timeInitials.
	 */
	private void copyCellBytes() {
		int cellToPixelX = currentLevel * 6;

		if ((changeFlags & 1) != 0) {
			scoreInitials[0] = recordInitials[cellToPixelX + 0];
			scoreInitials[1] = recordInitials[cellToPixelX + 1];
			scoreInitials[2] = recordInitials[cellToPixelX + 2];
		}

		if ((changeFlags & 2) != 0) {
			timeInitials[0] = recordInitials[cellToPixelX + 3];
			timeInitials[1] = recordInitials[cellToPixelX + 4];
			timeInitials[2] = recordInitials[cellToPixelX + 5];
		}

		setLowBits(10);
	}

	private void queueCommand(int code) {
		animTime = 0L;
		pendingCommand = code | 262144;
		commandState = 2;
		resetScroll();
	}

	/**
	 * A value of 0 means "leave this slot as it is", so a tick that sets nothing never redraws. -1
	 * clears the slot. Only a changed value triggers a refresh, so changing just the text id
	 * with the same value is not picked up.
	 */
	private void applyIndicators(int labelA, int actionA, int labelB, int actionB) {
		if ((actionA != 0 && actionA != indicatorA)
				|| (actionB != 0 && actionB != indicatorB)) {
			clearIndicators();

			if (actionA != -1) {
				addSoftKey(labelA, 1, 0, actionA);
			}

			if (actionB != -1) {
				addSoftKey(labelB, 2, 0, actionB);
			}

			indicatorA = actionA;
			indicatorB = actionB;
		}
	}

	private void clearIndicators() {
		indicatorB = -1;
		indicatorA = -1;
		resetSoftKeys();
	}

	private void updateCommands() {
		int screenType = currentRecord[1] & 0xFF;
		int label1 = -1;
		int action1 = -1;
		int label2 = -1;
		int action2 = -1;

		if ((currentRecord[1] & 256) != 0) {
			label1 = 1029;
			action1 = 1048576;

			if (historySize > 1) {
				label2 = 1027;
				action2 = 524288;
			}
		}

		if (screenType == 18) {
			int entryCount;

			// With no save and six entries, the record is shifted down by four ints from index 8,
			// dropping the entry at 4-7. The count in [2] is decremented, and the array length
			// stays the same.
			if (!hasSaveData() && (entryCount = currentRecord[2]) == 6) {
				int src = 8;
				while (src < currentRecord.length) {
					currentRecord[src - 4] = currentRecord[src];
					src++;
				}
				currentRecord[2] = entryCount - 1;
			}
		} else if (screenType == 20) {
			selectedIndex = readLanguage();
			if (selectedIndex < 0) {
				selectedIndex = 0;
			}
		} else if (screenType == 3) {
			if (currentId == 132) {
				label1 = 1028;
				action1 = 1073741847;
				String message;
				// Both names cycle through nine texts, for example level 8 gives 1015 and 1007.
				// From level 49 on, a fixed text is used.
				if (currentLevel < 49) {
					String template = getText(1013);
					String text = replaceAll(template, "%A",
							getText(1007 + currentLevel % 9));
					text = replaceAll(text, "%B",
							getText(1007 + (currentLevel + 1) % 9));
					message = text;
				} else {
					message = getText(1015);
				}

				layoutText(0, message, 0x9a);
			} else {
				if ((currentRecord[5] & 1) != 0) {
					setTextFromId(0, currentRecord[4], 0x9a);
				}
			}

			if (currentId == 92) {
				label1 = 1028;
				action1 = 262244;
				label2 = 1027;
				action2 = 524288;
			} else if (currentId == 100) {
				label1 = 1028;
				action1 = 262252;
				label2 = 1027;
				action2 = 524288;
			} else if (currentId == 108) {
				label1 = 1028;
				action1 = 262260;
				label2 = 1027;
				action2 = 524288;
			} else if (currentId == 116) {
				action1 = 1073741832;
				for (int k = 0; k < historySize; k++) {
					if (historyIds[k] == 168) {
						action1 = 1073741833;
						break;
					}
				}

				label1 = 1028;
				label2 = 1027;
				action2 = 524288;
			} else if (currentId == 124) {
				label1 = 1037;
				action1 = 8388608;
				label2 = 1038;
				action2 = 524288;
			} else if (currentId == 12) {
				label1 = 1037;
				action1 = 1073741841;
				label2 = 1038;
				action2 = 524288;
			} else if (currentId == 0) {
				label1 = 1037;
				action1 = 1073741831;
				label2 = 1038;
				action2 = 524288;
			} else if (currentId == 20) {
				label1 = 1030;
				action1 = 1073741834;
			} else if (currentId == 84) {
				label2 = 1027;
				action2 = 524288;
			} else if (currentId == 56) {
				label1 = 1037;
				action1 = 1073741844;
				label2 = 1038;
				action2 = 1073741845;
			}
		} else if (screenType == 17) {
			// Each level owns six code bytes at currentLevel * 6; -1 marks an empty slot. Shown
			// values are the code minus 24, and an empty slot shows as 33.
			int base = currentLevel * 6;
			initialsCursor = 2;
			if ((changeFlags & 2) != 0) {
				initialsCursor = 5;
			}

			// skip back over empty code slots
			while (initialsCursor > firstCodeIndex() && recordInitials[base + initialsCursor] == -1) {
				initialsCursor--;
			}

			cursorValue = recordInitials[base + initialsCursor] != -1 ? recordInitials[base
					+ initialsCursor] - 24 : 33;
			if (initialsCursor == lastCodeIndex()) {
				label1 = 1030;
				action1 = 1073741839;
			} else {
				label1 = 1029;
				action1 = 1073741837;
			}

			if (initialsCursor != firstCodeIndex()) {
				label2 = 1027;
				action2 = 1073741838;
			}
		} else if (screenType == 16) {
			initialsCursor = -1;
		}

		if (nextAction != -1) {
			selectedIndex = nextAction;
			nextAction = -1;
		}

		renderedTiles = new int[5];

		int slot = 0;
		while (slot < 5) {
			renderedTiles[slot] = -1;
			slot++;
		}

		applyIndicators(label1, action1, label2, action2);
	}

	/**
	 * The start index is 3 only when changeFlags is exactly 2. With both bits set, editing starts
	 * at code 0.
	 */
	private static byte firstCodeIndex() {
		int index = 0;
		if(changeFlags == 2){
			index = 3;
		}
		return (byte) index;
	}

	private static byte lastCodeIndex() {
		int index = 2;
		if ((changeFlags & 2) != 0) {
			index = 5;
		}
		return (byte) index;
	}

	/**
	 * A move starts a slide: slideOffset goes to 256 or -256 and moves 64 toward zero per call, so
	 * input is ignored for four calls. Each direction mask tests two key bits. Fire returns -1 and
	 * is only read from pressedKeys, and only when no direction key is held.
	 */
	private int updateDirection(int index,
			int count, long repeatedKeys, long pressedKeys) {
		if (slideDirection < 0) {
			slideOffset -= 64;
			if (slideOffset == 0) {
				slideDirection = 0;
			}
		} else if (slideDirection > 0) {
			slideOffset += 64;
			if (slideOffset == 0) {
				slideDirection = 0;
			}
		}

		if (slideDirection == 0) {
			if ((pressedKeys & 65552L) == 0L && (repeatedKeys & 65552L) == 0L) {
				if ((pressedKeys & 131136L) == 0L && (repeatedKeys & 131136L) == 0L) {
					if ((pressedKeys & 1048608L) != 0L) {
						return -1;
					}

				} else {
					index = wrapIndex(index, 1, count);
					slideOffset = -256;
					slideDirection = 1;
				}
			} else {
				index = wrapIndex(index, -1, count);
				slideOffset = 256;
				slideDirection = -1;
			}
		}
		return index;
	}

	/**
	 * With both code groups active, stepping into an empty slot 3 while scoreInitials[0] is -1 copies
	 * codes 0-2 into 3-5 and jumps to slot 5.
	 */
	private static void advanceCodeSlot() {
		initialsCursor++;
		int pos = currentLevel * 6 + initialsCursor;
		if (changeFlags == 3 && initialsCursor == 3 && recordInitials[pos] == -1
				&& scoreInitials[0] == -1) {
			recordInitials[pos] = recordInitials[pos - 3];
			recordInitials[pos + 1] = recordInitials[pos - 2];
			recordInitials[pos + 2] = recordInitials[pos - 1];
			pos += 2;
			initialsCursor += 2;
		}

		if (recordInitials[pos] != -1) {
			cursorValue = recordInitials[pos] - 24;
		}
		recordInitials[pos] = (byte) (cursorValue + 24);
	}

	private void tick(long time, int step, long repeatedKeys, long pressedKeys) {
		int label1 = 0;
		int action1 = 0;
		int label2 = 0;
		int action2 = 0;
		// commandState: 1 = command queued, 2 = transition running
		if (commandState == 1) {
			if (animTime > 100L) {
				if (pendingCommand == 1073741827
						|| pendingCommand == 1073741828
						|| pendingCommand == 1073741830) {
					commandState = 0;
					return;
				}
				commandState = 2;
				resetScroll();
				return;
			}
		} else if (commandState == 2) {
			if (stepScroll()) {
				setScrollStep(0);
				handleAction(pendingCommand);
				commandState = 0;
				return;
			}
		} else {

			if (!isAtBottom()) {
				stepScroll();
			}

			switch (currentRecord[1] & 0xFF) {
			case 3:
				handleScrollKeys(0, repeatedKeys);
				break;
			case 16:
				// The low 16 bits of effectState count down. When they reach 0 and the high 16
				// bits equal currentLevel + 1, the selection slides one level forward. Writing
				// -65536 leaves a high half that no level + 1 below 56 can match.
				if ((effectState & 65535) != 0) {
					effectState--;
					if ((effectState & 65535) == 0) {
						if (((currentLevel + 1) << 16) == (effectState & -65536)) {
							currentLevel = wrapIndex(currentLevel, 1, 56);
							slideOffset = -256;
							slideDirection = 1;
						}
						effectState = -65536;
					}
				} else {
					int next;
					if ((next = updateDirection(currentLevel, 56, repeatedKeys,
							pressedKeys)) == -1) {
						if (!isLevelLocked(currentLevel)) {
							handleInput(1073741825);
							return;
						}
					} else {
						currentLevel = next;
					}
				}

				// Bit 8 of enteredCodes marks every level done, saves, and clears enteredCodes.
				if ((enteredCodes & 256) != 0) {
					doneMaskLow = -1;
					doneMaskHigh = -1;
					saveGame();
					enteredCodes = 0;
				}

				if (!isLevelLocked(currentLevel)) {
					label1 = 1020;
					action1 = 1073741825;
				} else {
					label1 = -1;
					action1 = -1;
				}

				label2 = 1027;
				action2 = 1073741835;
				break;
			case 17:
				int next = updateDirection(cursorValue, 34, repeatedKeys, pressedKeys);
				int pos = currentLevel * 6 + initialsCursor;
				if (next == -1) {
					if (initialsCursor == lastCodeIndex()) {
						copyCellBytes();
					} else {
						advanceCodeSlot();
					}
				} else {
					cursorValue = next;
					recordInitials[pos] = (byte) (cursorValue + 24);
				}

				if (initialsCursor == lastCodeIndex()) {
					label1 = 1030;
					action1 = 1073741839;
				} else {
					label1 = 1029;
					action1 = 1073741837;
				}

				if (initialsCursor != firstCodeIndex()) {
					label2 = 1027;
					action2 = 1073741838;
				} else {
					label2 = -1;
					action2 = -1;
				}
				break;
			default:
				if (!moveSelectionByKey(pressedKeys)) {
					selectOnFire(pressedKeys);
				}
			}

		}

		applyIndicators(label1, action1, label2, action2);
	}

	private boolean moveSelectionByKey(long keys) {
		boolean moved = false;
		// Selection wraps through currentRecord[2] entries. If that count is 0, moving up leaves
		// selectedIndex at -1.
		if ((keys & 262148L) != 0L) {
			if (selectedIndex > 0) {
				selectedIndex--;
			} else {
				selectedIndex = currentRecord[2] - 1;
			}

			moved = true;
		} else if ((keys & 524544L) != 0L) {
			if (selectedIndex + 1 >= currentRecord[2]) {
				selectedIndex = 0;
			} else {
				selectedIndex++;
			}

			moved = true;
		}

		return moved;
	}

	private boolean selectOnFire(long keys) {
		boolean selected = false;
		if ((keys & 1048608L) != 0L) {
			selectMenuItem(selectedIndex);
			selected = true;
		}

		return selected;
	}

	private int getTileLevel(int tile, int[] offsets, byte[] data) {
		// offsets holds two ints per tile. The level is tile / 10 unless the tile has data and the
		// level is above 4 or the screen type is 17; then the byte at offset + 15 is used.
		int offset = offsets[tile << 1];
		int level = tile / 10;
		if (offset != -1) {
			if (level > 4 || (currentRecord[1] & 0xFF) == 17) {
				level = data[offset + 4 + 4 + 4 + 3];
			}
		}

		return level;
	}

	private Image getTileImage(int tile, int[] offsets, byte[] data) {
		return uiImages[16 + getTileLevel(tile, offsets, data)];
	}

	private Image renderTile(int tile,
			int[] offsets, byte[] data) {
		// Tiles share four or five cached images chosen by tile modulo the slot count. A tile
		// evicts whichever other tile last used its slot. updateCommands fills renderedTiles with
		// -1 to force a redraw.
		int slot = tile % (currentId == 28 ? 4 : 5);
		Image image = uiImages[33 + slot];
		// each slot caches the last tile drawn into it
		if (renderedTiles[slot] != tile) {
			Graphics graphics = image.getGraphics();
			graphics.drawImage(getTileImage(tile, offsets, data), 0, 0, 20);
			startLevel(1);
			loadLayers(cellValues, data, offsets[tile << 1],
					offsets[(tile << 1) + 1], true);
			drawLevelPreview(graphics, uiImages[14], uiImages[15]);
			renderedTiles[slot] = tile;
		}
		return image;
	}

	/**
	 * doneMaskLow holds indexes 0-31 and doneMaskHigh holds 32 and up. A true result means the
	 * level cannot be chosen, so no select command is offered.
	 */
	private static boolean isLevelLocked(int index) {
		int flags = doneMaskLow;
		// The shift uses index & 31, so the level index stays whole for frameIndexes.
		if (index > 31) {
			flags = doneMaskHigh;
		}
		boolean notDone = ((flags >> index) & 1) == 0;
		boolean missingTile = frameIndexes[index << 1] == -1;
		return notDone || missingTile;
	}

	private static void unlockLevel(int tileIndex) {
		if (tileIndex < 32)
			doneMaskLow |= (1 << tileIndex);
		else
			doneMaskHigh |= (1 << (tileIndex - 32));
	}

	private void paintBackdrop(Graphics g) {
		g.setClip(0, 0, 176, 220);
		g.setColor(0xFF1B2F56);
		g.fillRect(0, 0, 176, 220);
		g.setClip(4, 2, 169, 217);
		// Anchor 20 is TOP|LEFT. The tiled fallback resets the clip to the full 176x220 screen
		// first.
		if (uiImages[3] != null) {
			g.drawImage(uiImages[3], 0, 0, 20);
		} else if (uiImages[31] != null) {
			g.setClip(0, 0, 176, 220);
			paintTiledBorder(g);
		}
	}

	private static void paintTiledBorder(Graphics g) {
		int y = 0;

		for (int x = 0; x < 176; x += uiImages[31].getWidth()) {
			for (y = uiImages[32].getHeight() - 1; y < 220; y += uiImages[31]
					.getHeight()) {
				g.drawImage(uiImages[31], x, y, 20);
			}
		}

		// The strip is drawn bottom-anchored (36) upward from y 27, with rows overlapping by one
		// pixel. An image one pixel high would never leave this loop.
		for (y = 27; y > 0; y -= uiImages[32].getHeight() - 1) {
			for (int x = 0; x < 176; x += uiImages[32].getWidth()) {
				g.drawImage(uiImages[32], x, y, 36);
			}
		}

	}

	public int screenWidth;
	public int screenHeight;
	int subState;
	long frameStartTime;
	protected int levelId;
	private boolean[] keyStates;
	public int selectedItem;
	static long tickCount;
	static byte[] resourceData;
	public static int[] effectSlots;
	public static Image bufferImage;
	public static String statusText;

	// returns 0 without overlap, otherwise 256 or 512 depending on the speed against the push-out distance
	private int checkCollision(int velX, int velY, int dirA, int ax, int ay, int dirB, int bx, int by) {
		// The high nibble of the direction wins when non-zero, and the chosen value is 1-based
		// into pairs of directionTable.
		int indexA = (dirA >> 4 & 0xf) != 0 ? dirA >> 4 & 0xf : dirA & 0xf;
		int stepAX = directionTable[indexA - 1 << 1];
		int stepAY = directionTable[(indexA - 1 << 1) + 1];
		int normalAX = stepAX * 182;
		int normalAY = stepAY * 182;
		int indexB = (dirB >> 4 & 0xf) != 0 ? dirB >> 4 & 0xf : dirB & 0xf;
		int stepBX = directionTable[indexB - 1 << 1];
		int stepBY = directionTable[(indexB - 1 << 1) + 1];
		int normalBX = stepBX * 182;
		int normalBY = stepBY * 182;
		int dx;
		int dy;
		// Opposite directions compare positions directly. Otherwise A's reference point is moved
		// back 1536 along its own step.
		if(stepBX == -stepAX && stepBY == -stepAY) {
			dx = bx - ax;
			dy = by - ay;
		}
		else {
			dx = bx - stepAX * 1536 - ax;
			dy = by - stepAY * 1536 - ay;
		}
		int depthA;
		if((depthA = multiplyFixed(dx, normalAX) + multiplyFixed(dy, normalAY)) < 0) {
			int backX;
			int backY;
			if(stepBX == -stepAX && stepBY == -stepAY) {
				backX = ax - bx;
				backY = ay - by;
			} else {
				backX = ax - stepBX * 1536 - bx;
				backY = ay - stepBY * 1536 - by;
			}
			int depthB;
			if((depthB = multiplyFixed(backX, normalBX) + multiplyFixed(backY, normalBY)) < 0) {
				int pushAX = multiplyFixed(normalAX, -depthA);
				int pushAY = multiplyFixed(normalAY, -depthA);
				int pushBX = multiplyFixed(normalBX, -depthB);
				int pushBY = multiplyFixed(normalBY, -depthB);
				int pushX;
				int pushY;
				// Keeps the smaller of the two push-outs, negating A's.
				if(multiplyFixed(pushAX, pushAX) + multiplyFixed(pushAY, pushAY) < multiplyFixed(pushBX, pushBX) + multiplyFixed(pushBY, pushBY)) {
					pushX = -pushAX;
					pushY = -pushAY;
				} else {
					pushX = pushBX;
					pushY = pushBY;
				}
				int pushSq = multiplyFixed(pushX, pushX) + multiplyFixed(pushY, pushY);
				if(multiplyFixed(velX, velX) + multiplyFixed(velY, velY) < pushSq) {
					return 256;
				}
				return 512;
			}
		}
		return 0;
	}
	/**
	 * For each of the 4 rotations, stores top, right gap, height and width at slot+8+rotation*4.
	 * For example, size 4 with top 1 and bottom gap 1 gives height 2.
	 */
	private void buildRotations(int[] block, int slot) {
		int rotation = 0;
		int top;
		int bottom;
		int left;
		int right;
		for(; rotation < 4; rotation++) {
			left = findLeftEdge(block, slot, rotation);
			right = findRightGap(block, slot, rotation);
			top = findTopEdge(block, slot, rotation);
			bottom = findBottomGap(block, slot, rotation);
			block[slot + (rotation << 2) + 8 + 0] = top;
			block[slot + (rotation << 2) + 8 + 1] = right;
			block[slot + (rotation << 2) + 8 + 2] = block[slot + 7] - (top + bottom);
			block[slot + (rotation << 2) + 8 + 3] = block[slot + 7] - (left + right);
		}

	}

	private static int getBlockTop(int[] block, int slot, int[] shapes)
	{ return shapes[block[slot + 7] + 8 + (block[slot + 8] << 2) + 0];
	}

	/**
	 * Returns entry 1 of the rotation record, which buildRotations fills with the right gap.
	 */
	private static int getBlockLeft(int[] block, int slot, int[] shapes)
	{  return shapes[block[slot + 7] + 8 + (block[slot + 8] << 2) + 1];
	}


	private static int getBlockBottom(int[] block, int slot, int[] shapes)
	{ return shapes[block[slot + 7] + 8 + (block[slot + 8] << 2) + 2];
	}
	private static int getBlockRight(int[] block, int slot, int[] shapes)
	{ return shapes[block[slot + 7] + 8 + (block[slot + 8] << 2) + 3];
	}
	
	/**
	 * Cells of each rotation start at slot+24, size*size apiece. An empty rotation returns size
	 * here and from each gap search.
	 */
	private static int findTopEdge(int[] block, int slot, int rotation) {
		int size = block[slot + 7];
		int base = 24 + rotation * size * size;
		int line = 0;
		for(; line < size; line++) {
			for(int pos = 0; pos < size; pos++) {
				if(block[slot + base + (pos * size + line)] != 0) {
					return line;
				}
			}

		}

		return line;
	}
	private static int findBottomGap(int[] block, int slot, int rotation) {
		int size = block[slot + 7];
		int base = 24 + rotation * size * size;
		int line = size - 1;
		search:
		do {
			if(line <= -1) {
				break;
			}
			for(int pos = 0; pos < size; pos++) {
				if(block[slot + base + (pos * size + line)] != 0) {
					break search;
				}
			}

			line--;
		} while(true);
		return size - line - 1;
	}
	private static int findRightGap(int[] block, int slot, int rotation) {
		int size = block[slot + 7];
		int base = 24 + rotation * size * size;
		int line = size - 1;
		search:
		do {
			if(line <= -1) {
				break;
			}
			for(int pos = 0; pos < size; pos++) {
				if(block[slot + base + (line * size + pos)] != 0) {
					break search;
				}
			}

			line--;
		} while(true);
		return size - line - 1;
	}
	private static int findLeftEdge(int[] block, int slot, int rotation) {
		int size = block[slot + 7];
		int base = 24 + rotation * size * size;
		int line = 0;
		for(; line < size; line++) {
			for(int pos = 0; pos < size; pos++) {
				if(block[slot + base + (line * size + pos)] != 0) {
					return line;
				}
			}

		}
		return line;
	}
	private void trackHeight(int[] block, int slot, int[] shapes) {
		stampPiece(block, slot, shapes);
		int cell = gridIndexOf(block, slot);
		int farCell = cell + (getBlockRight(block, slot, shapes) - 1 + getBlockLeft(block, slot, shapes)) * 14;
	    int pixelX;
		if((pixelX = cellToPixelY(farCell)) > highestPieceY) {
			highestPieceY = pixelX;
		}
		// Only applies when floodRecord has entries, adding 12 for a cell more than 3072 behind
		// floodRecord[2].
		if(floodRecord != null && floodRecord.length > 0 && cellToPixelY(farCell) < floodRecord[2] - 3072) {
			floodShift += 12;
		}
	}
	   /**
	    * Merges the piece's cells into boardGrid, 14 cells per row, from the bottom row upward.
	    * Each board cell has two 4-bit layers. The low nibble takes its colour in bits 24-31 and
	    * bits 4-7 take theirs in bits 16-23. A layer that is already set is never overwritten, and
	    * negative indices are skipped.
	    */
	   private static void stampPiece(int[] block, int slot, int[] shapes) {
		int rotation = block[slot + 8];
		int offset = block[slot + 7];
		int color = block[slot + 6] & 0xffff;
		int size = shapes[offset + 7];
		int rowStart = offset + 24 + rotation * (size * size);
		int col = gridIndexOf(block, slot) + (size - 1) * 14;
		boolean cellColors = (block[slot + 0] & 8) != 0;
		for(int y = 0; y < size; y++) {
			for(int x = 0; x < size; x++) {
				int posIdx = col - y * 14 + x;
				int cell = shapes[rowStart + (x + y * size)];
				if(posIdx < 0 || cell == 0)
					continue;
				if((cell & 0xf) != 0)
					if((boardGrid[posIdx] & 0xf) == 0) {
						boardGrid[posIdx] = boardGrid[posIdx] | cell & 0xf | (cellColors ? cell & 0xff000000 : color << 24);
					} else {
						if((boardGrid[posIdx] & 0xf0) == 0)
							boardGrid[posIdx] = boardGrid[posIdx] | (cell << 4) & 0xf0 | (cellColors ? (cell >> 8) & 0xff0000 : (color << 16));
					}
				if((cell & 0xf0) != 0)
					if((boardGrid[posIdx] & 0xf) == 0) {
						boardGrid[posIdx] = boardGrid[posIdx] | (((cell >> 4) & 0xf) | (cellColors ? (cell << 8) & 0xff000000 : ((color << 24))));
					} else
					if((boardGrid[posIdx] & 0xf0) == 0)
						boardGrid[posIdx] = boardGrid[posIdx] | cell & 0xf0 | (cellColors ? cell & 0xff0000 : (color << 16));
			}

		}

		// Clears bits 0 and 3 of the piece flags once it is stamped.
		block[slot + 0] = block[slot + 0] & -9 & -2;
	}

	private static void updateBoardLimit() {
		if((stateFlags[0] & 0x800) != 0) {
			stateFlags[3] = 0x7fffffff;
			return;
		}
		int highest = 0;
		for(int i = 0; i < boardCells.length; i += 4)
			if(boardCells[i + 2] > highest)
				highest = boardCells[i + 2];

		// 0xdc00 is 56320, which updateViewport subtracts again, so outside scrolling levels the
		// camera limit equals the highest record's position.
		stateFlags[3] = highest + 0xdc00;
	}

	private void updateViewport(long buttonsOld) {
		int lastCameraX = cameraX;
		boolean slideFocusCamera = false;
		if((stateFlags[0] & 0x800) != 0 && boardLimit > 0) { // 0x0800 marks a scrolling level
			cameraMin = boardLimit - 0x3c00;
		} else {
			cameraMin = stateFlags[5];
		}
		if(phase == 16 || phase == 8) {
			if((buttonsOld & 0x40004L) != 0L)
				cameraX += 1536;
			if((buttonsOld & 0x80100L) != 0L)
				cameraX -= 1536;
		} else {
			int newX = 0;
			if((phase & 0x20) == 0 || bonusData[currentIndex + 1] != 0) {
				if((phase & 0x48) != 0 || (stateFlags[0] & 0x80) != 0) {
					newX = stateFlags[4];
				} else {
					boardTop = 0;
					if(boxes.length != 0) {
						if(boxes.length == 22 || (stateFlags[0] & 8) != 0) {
							boardTop = boxes[2];
						} else {
							boardTop = stateFlags[3];

							for(int i = 0; i < boxes.length; i += 22)
								if((boxes[i + 0] & 1) != 0 && boxes[i + 4] != 21) {
									int y;
									if((y = boxes[i + 2]) < boardTop)
										boardTop = y;
								}
						}
					}
					int curOff = 0;
					for(int k = gridIndex(boardTop + 3072, 0); k >= 0; k--)
						if(k >= boardGrid.length || k < 0) {
							curOff = cameraX;
							boardTop = cameraX;
							break;
						}
						else if(boardGrid[k] != 0 || isPlatformCell(k)) {
							curOff = cellToPixelY(k) + 3072;
							break;
						}
					int newCameraX = min(boardTop, curOff);
					int targetX = curOff;
					if((currentPiece[0] & 1) != 0 && (targetX = currentPiece[2]) < newCameraX)
						slideFocusCamera = true;
   					newCameraX = min(newCameraX, targetX);
					newX = newCameraX - 0x3020;
				}
			} else {
				newX = bonusData[currentIndex + 2];
			}
			if(gameOver2 || phase > 128) {
                // -1 means no fixed end position yet. It is taken once, 0x9000 behind boardTop.
                if(cameraY == -1) {
					cameraY = boardTop - 0x9000;
				}
				newX = cameraY;
			}
			// The camera snaps when within 1536. Otherwise it moves 1536 per call, or halfway when
			// sliding toward the focus. The >> applies to the sum, giving an average.
			if(absolute(newX - cameraX) < 1536)
				cameraX = newX;
			else
			if(slideFocusCamera)
				cameraX = cameraX + newX >> 1;
			else
			if(newX < cameraX)
				cameraX -= 1536;
			else
				cameraX += 1536;
		}
		if(phase == 16) {
			if(cameraX < min(cameraMin, -512))
				cameraX = min(cameraMin, -512);
		} else if(cameraX < cameraMin)
			cameraX = cameraMin;
		int finalCameraX;
		if((stateFlags[0] & 0x800) != 0) { // 0x0800 marks a scrolling level
			if(phase == 16)
				finalCameraX = scrollThreshold;
			else
				finalCameraX = cameraX;
		} else {
			// limit taken from the furthest block of the level
			finalCameraX = (stateFlags != null && stateFlags.length > 0 ? stateFlags[3] : 0) - 56320;
		}
		// The upper limit is applied last, so it wins when it falls below cameraMin.
		if(phase != 16 && cameraX < cameraMin)
			cameraX = cameraMin;
		if(cameraX > finalCameraX)
			cameraX = finalCameraX;
		// Only one scroll step of 3072 happens per call, so a larger lead takes several frames.
		if((stateFlags[0] & 0x800) != 0 && cameraX > scrollThreshold)
			scrollBoard();
		// busy is set only when the camera crosses a 512 boundary, for example 1000 to 1100 stays
		// 1, and 1000 to 1030 becomes 2.
		if(cameraX >> 9 != lastCameraX >> 9)
			busy = true;
		else
			busy = false;
	}

	/**
	 * Moves every cell one row of 14 toward index 0. The last 14 cells keep their old contents.
	 */
	private static void scrollBoard() {
		scrollThreshold += 3072;
		boardLimit += 3072;
		for(int i = 14; i < boardGrid.length; i++)
			boardGrid[i - 14] = boardGrid[i];
		int limit = boardLimit + 0x8400;
		if(floodRecord[2] < limit)
			floodRecord[2] = limit;
	}

	/**
	 * Grid A* over a 14 by 20 cell window whose row 0 sits at board row searchTop. It writes
	 * board cell indices from the first step after the start to the goal, and marks unused entries
	 * -1. If start equals goal, path is left untouched.
	 */
	private void findPath(int startX, int startY, int goalX, int goalY, int[] path) {
		int bestX = -1;
		int bestY = -1;
		int nodeCount = 0;
		int bestHeuristic = 0x40000000;
		if(startX == goalX && startY == goalY)
			return;
		if(goalY > 19)
			goalY = 19;
		if(goalY < 0)
			goalY = 0;
		// Cells are marked by generation rather than cleared on every call. Each call adds 2, so
		// marks from earlier searches never equal this call's openMark or closed mark. Past a
		// million, the grid is wiped once and counting restarts at 10.
		if(searchMark > 1000000)
		{
			for(int x = 0; x < 14; x++)
			{
				for(int y = 0; y < 20; y++)
					markGrid[x][y] = 0;

			}

			searchMark = 10;
		}
		searchMark += 2;
		// cells marked with openMark are in the open list, cells marked with searchMark are closed
		int openMark = searchMark - 1;
		costGrid[startX][startY] = 0;
		int openCount = 1;
		// The open list is a binary heap kept from index 1 in openHeap and ordered by nodeScore,
		// which holds cost so far plus estimate.
		openHeap[1] = 1;
		nodeX[1] = startX;
		nodeY[1] = startY;
		do
		{
			if(openCount == 0)
				break;
			int curX = nodeX[openHeap[1]];
			int curY = nodeY[openHeap[1]];
			markGrid[curX][curY] = searchMark;
			openCount--;
			openHeap[1] = openHeap[openCount + 1];
			// sift the new root down the binary heap
			int child = 1;
			do
			{
				int parent = child;
				if((child << 1) + 1 <= openCount)
				{
					if(nodeScore[openHeap[parent]] >= nodeScore[openHeap[parent << 1]])
						child = parent << 1;
					if(nodeScore[openHeap[child]] >= nodeScore[openHeap[(parent << 1) + 1]])
						child = (parent << 1) + 1;
				} else
				if(parent << 1 <= openCount && nodeScore[openHeap[parent]] >= nodeScore[openHeap[parent << 1]])
					child = parent << 1;
				if(parent == child)
					break;
				int swap = openHeap[parent];
				openHeap[parent] = openHeap[child];
				openHeap[child] = swap;
			} while(true);
			for(int nx = curX - 1; nx <= curX + 1; nx++)
			{
				for(int ny = curY - 1; ny <= curY + 1; ny++)
				{
					// The first test skips diagonal neighbours, so only the four orthogonal cells
					// are expanded. Only cells where isWalkable is true are entered, because isUnwalkableAt
					// returns 1 for the others.
					if(ny != curY && nx != curX || nx == -1 || ny == -1 || nx == 14 || ny == 20 || markGrid[nx][ny] == searchMark || isUnwalkableAt(nx, ny) == 1)
						continue;
					if(markGrid[nx][ny] != openMark)
					{
						nodeCount++;
						int pos = openCount + 1;
						openHeap[pos] = nodeCount;
						nodeX[nodeCount] = nx;
						nodeY[nodeCount] = ny;
						int stepCost;
						if(absolute(nx - curX) == 1 && absolute(ny - curY) == 1)
							stepCost = 14;
						else
							stepCost = 10;
						costGrid[nx][ny] = costGrid[curX][curY] + stepCost;
						// The estimate weighs rows 14 times as heavily as columns, for example 2
						// columns and 1 row away gives 8 + 56 = 64.
						nodeEstimate[openHeap[pos]] = 4 * absolute(nx - goalX) + 56 * absolute(ny - goalY);
						nodeScore[openHeap[pos]] = costGrid[nx][ny] + nodeEstimate[openHeap[pos]];
						parentX[nx][ny] = curX;
						parentY[nx][ny] = curY;
						if(nodeEstimate[openHeap[pos]] < bestHeuristic)
						{
							bestHeuristic = nodeEstimate[openHeap[pos]];
							bestX = nx;
							bestY = ny;
						}
						// sift the new node up the binary heap
						do
						{
							if(pos == 1 || nodeScore[openHeap[pos]] > nodeScore[openHeap[pos >> 1]])
								break;
							int swap = openHeap[pos >> 1];
							openHeap[pos >> 1] = openHeap[pos];
							openHeap[pos] = swap;
							pos >>= 1;
						} while(true);
						openCount++;
						markGrid[nx][ny] = openMark;
						continue;
					}
					int stepCost;
					if(absolute(nx - curX) == 1 && absolute(ny - curY) == 1)
						stepCost = 14;
					else
						stepCost = 10;
					int newCost;
					if((newCost = costGrid[curX][curY] + stepCost) < costGrid[nx][ny])
					{
						parentX[nx][ny] = curX;
						parentY[nx][ny] = curY;
						costGrid[nx][ny] = newCost;
						for(int k = 1; k <= openCount; k++)
						{
							if(nodeX[openHeap[k]] != nx || nodeY[openHeap[k]] != ny)
								continue;
							nodeScore[openHeap[k]] = costGrid[nx][ny] + nodeEstimate[openHeap[k]];
							int pos = k;
							do
							{
								if(pos == 1 || nodeScore[openHeap[pos]] >= nodeScore[openHeap[pos >> 1]])
									break;
								int swap = openHeap[pos >> 1];
								openHeap[pos >> 1] = openHeap[pos];
								openHeap[pos] = swap;
								pos >>= 1;
							} while(true);
							break;
						}

					}
				}

			}

		} while(markGrid[goalX][goalY] != openMark);
		// If the open list ran dry before reaching the goal, the path leads to the visited cell
		// with the smallest estimate. bestX stays -1 when no cell was ever added, which clears the
		// whole path.
		if(openCount == 0)
		{
			goalX = bestX;
			goalY = bestY;
		}
		int last = -1;
		if(goalX != -1 && goalY != -1)
		{
			int x = goalX;
			int y = goalY;
			do
			{
				// The first walk only counts steps, so last becomes the goal's slot. path must be
				// longer than the step count.
				last++;
				int prevX = parentX[x][y];
				y = parentY[x][y];
				x = prevX;
			} while(x != startX || y != startY);
			for(int k = path.length - 1; k > last; k--)
				path[k] = -1;

			x = goalX;
			y = goalY;
			do
			{
				int cell = x + (y + searchTop) * 14;
				path[last--] = cell;
				int prevX = parentX[x][y];
				y = parentY[x][y];
				x = prevX;
			} while(x != startX || y != startY);
			if(openCount == 0)
			{
				// For a partial path, entries after the one furthest along cellToPixelY are dropped.
				int farthest = cellToPixelY(startX + (startY + searchTop) * 14);
				int farthestIndex = -1;
				for(int k = 0; k < path.length; k++)
					if(path[k] != -1)
					{
						int pixel;
						if((pixel = cellToPixelY(path[k])) > farthest)
						{
							farthest = pixel;
							farthestIndex = k;
						}
					}

				for(int k = farthestIndex + 1; k < path.length; k++)
					path[k] = -1;

			}
		} else
		{
			for(int k = path.length - 1; k > -1; k--)
				path[k] = -1;

		}
	}

	public final void planCreaturePath(int slot, boolean force) {
		int startCol = pixelXToColumn(boxes[slot + 1]);
		int startRow = pixelYToRow(boxes[slot + 2]);
		int goalCol = startCol;
		int goalRow = startRow;
		if(boardCells != null && boardCells.length != 0 && (stateFlags[0] & 0x2800) == 0) {
			int targetBoard = -1;
			int bestDist = 0x7fffffff;
			int targetPiece = -1;
		    for(int i = 0; i < boardCells.length; i += 4) {
				if((boardCells[i + 0] & 1) != 0) {
					int cell = gridIndex(boardCells[i + 2], boardCells[i + 1]);
					int dist;
				    // Compares the sum of both distances. A blocked record is kept only if it was
				    // the best at the moment it was seen.
				    if((dist = absolute(boardCells[i + 1] - boxes[slot + 1]) + absolute(boardCells[i + 2] - boxes[slot + 2])) < bestDist) {
						bestDist = dist;
						targetPiece = i;
						if(isWalkable(cell))
								targetBoard = i;
					}
				}
			}

			if(targetBoard == -1)
				targetBoard = targetPiece;
			goalCol = pixelXToColumn(boardCells[targetBoard + 1]);
			goalRow = pixelYToRow(boardCells[targetBoard + 2]);
			boxes[slot + 14] = targetBoard;
		} else {
			goalRow += 9;
		}
		int mapSlot = slot / 22;
		if(force)
			startRow++;
		// Offsets the search window so the piece's row lands on search row 10. force moves it one
		// row further.
		searchTop = startRow - 10;
		findPath(startCol, 10, goalCol, goalRow - startRow + 10, creaturePaths[mapSlot]);
	}

	private int isUnwalkableAt(int col, int row) {
		if(isWalkable((row + searchTop) * 14 + col))
			return 0;
		return 1;
	}

	/**
	 * Row 0 and column 0 are never blocked, and a blocked cell needs both it and its left
	 * neighbour to be special tiles.
	 */
	boolean isWalkable(int cell) {
		if(cell < 14)
			return false;
		if(floodRecord.length > 0 && cellToPixelY(cell) + 3072 < floodRecord[2])
				return false;
		if(AssetLoader.isSolid(cell) || AssetLoader.isSolid(cell - 1))
			return false;
		if(cell % 14 == 0)
			return false;
		if(isFullSquare(boardGrid[cell]) && isFullSquare(boardGrid[cell - 1]))
			return true;
		return false;
	}

	public static int startJump(int[] creatures, int slot) {
		int vx;
		int vy;
		int angle;
		int direction;
		// From 21504 on, the angle is 300 to 329 and the result is -1. Otherwise it is 30 to 59
		// and the result is 1.
		if(creatures[slot + 1] >= 21504) {
			angle = GameUtil.randomInt(30) + 300;
			direction = -1;
		} else {
			angle = GameUtil.randomInt(30) + 30;
			direction = 1;
		}
		// Scales the sine by 129 to 160 parts of 256 and the cosine by 257 to 320, before the >> 8
		// below.
		vx = (sinFixed(angle) << 7) + sinFixed(angle) * (GameUtil.randomInt(32) + 1);
		vy = (cosFixed(angle) << 8) + cosFixed(angle) * (GameUtil.randomInt(64) + 1);
		creatures[slot + 18] = vx >> 8;
		creatures[slot + 19] = vy >> 8;
		creatures[slot + 17] = -64;
		creatures[slot + 16] = creatures[slot + 2];
		creatures[slot + 0] |= 0x400;
		AssetLoader.setEntityState(creatures, slot, 15);
		return direction;
	}
    static int[] lookupTable;
    static int[] auxValues;
    public static int[][] animData;
    public static Image[] thumbnails;
    public static Image arrowImage;
    public static int[] colors;

    private void drawMenu(Graphics graphics) {
        int titleId = this.currentRecord[0];
        int itemCount = this.currentRecord[2];
        int menuType = this.currentRecord[1] & 255;
        this.paintBackdrop(graphics);
        graphics.setClip(0, 0, 176, 220);
        // Items are 24 px apart. With 5 items, listHeight is 96 and the first item lands at y 65,
        // centring the list on y 113 inside the 27..200 clip.
        int listHeight = (itemCount - 1) * 24;
        if (titleId != -1) {
            this.drawString(graphics, this.getText(titleId), 88, 13, 3);
            graphics.setClip(4, 2, 169, 217);
            graphics.setColor(-16777216);
            graphics.drawLine(0, 27, 176, 27);
            graphics.setClip(0, 0, 176, 220);
        }
        // First line below the title rule at y 27.
        int top = 27 + (getFontHeight() >> 1) + 2;
        switch (menuType) {
            case 3: {
                if ((this.currentRecord[5] & 1) != 0) {
                    int margin = this.arrowReserve(0, 173, true);
                    this.drawTextBox(0, graphics, 11, 27 + margin + 2, 173 - (margin << 1) - 2, 1, true);
                }
                break;
            }
            case 16: {
                int y = this.drawPageHeader(graphics, 17, top, currentLevel);
                this.drawPanel(graphics, y, 56, currentLevel, true, frameIndexes, levelScripts);
                y += 50;
                graphics.setClip(0, 0, 176, 220);
                this.drawString(graphics, this.getText(1056), 88, y, 17);
                y += getFontHeight();
                this.drawString(graphics, this.getText(1057), 58, y, 17);
                this.drawString(graphics, this.getText(1058), 116, y, 17);
                y += getFontHeight();
                // levelRecords holds two values per level: the even entry is shown as a plain
                // number, the odd one through formatTime.
                this.drawString(graphics, "" + levelRecords[currentLevel << 1], 58, y, 17);
                int length = formatTime(levelRecords[(currentLevel << 1) + 1]);
                this.drawCharsAligned(graphics, glyphs, 0, length, 116, y, 17);
                y += getFontHeight();
                // recordInitials holds 6 cells per level, shown as two groups of three.
                this.drawCodeDigits(graphics, currentLevel * 6, 0, 58, y);
                this.drawCodeDigits(graphics, currentLevel * 6, 3, 116, y);
                break;
            }
            case 17: {
                int y = this.drawPageHeader(graphics, 17, top, currentLevel);
                this.drawPanel(graphics, y, 34, cursorValue, false, menuData, cellStates);
                graphics.setClip(0, 0, 176, 220);
                y += 50;
                this.drawString(graphics, this.getText(1056), 88, y, 17);
                y += getFontHeight();
                // A value of 3 shows both columns. Otherwise bit 1 chooses the first column and
                // its absence the second.
                if (changeFlags == 3) {
                    this.drawString(graphics, this.getText(1057), 58, y, 17);
                    this.drawString(graphics, this.getText(1058), 116, y, 17);
                    y += getFontHeight();
                    this.drawString(graphics, "" + levelRecords[currentLevel << 1], 58, y, 17);
                    int length = formatTime(levelRecords[(currentLevel << 1) + 1]);
                    this.drawCharsAligned(graphics, glyphs, 0, length, 116, y, 17);
                    y += getFontHeight();
                    this.drawCodeDigits(graphics, currentLevel * 6, 0, 58, y);
                    this.drawCodeDigits(graphics, currentLevel * 6, 3, 116, y);
                    break;
                }
                boolean showFirst = (changeFlags & 1) != 0;
                this.drawString(graphics, this.getText(showFirst ? 1057 : 1058), 88, y, 17);
                y += getFontHeight();
                if (showFirst) {
                    this.drawString(graphics, "" + levelRecords[currentLevel << 1], 88, y, 17);
                } else {
                    int length = formatTime(levelRecords[(currentLevel << 1) + 1]);
                    this.drawCharsAligned(graphics, glyphs, 0, length, 88, y, 17);
                }
                y += getFontHeight();
                this.drawCodeDigits(graphics, currentLevel * 6, showFirst ? 0 : 3, 88, y);
                break;
            }
            default: {
                int y = 27 + (86 - (listHeight >> 1));
                int index = 0;
                int offset = 4;
                while (index < itemCount) {
                    graphics.setClip(0, 27, 176, 173);
                    int textId = this.currentRecord[offset + 0];
                    int flags = this.currentRecord[offset + 1];
                    String text = this.getText(textId);
                    String onText = this.getText(1035);
                    String offText = this.getText(1036);
                    // the item shows the state of an option in place of "%N"
                    int option = -1;
                    // Flags are checked in order 16, 32, 64, so the lowest set bit picks the
                    // option. An option value of 1 uses text 1035, anything else 1036.
                    if ((flags & 16) != 0) {
                        option = 0;
                    } else if ((flags & 32) != 0) {
                        option = 1;
                    } else if ((flags & 64) != 0) {
                        option = 5;
                    }
                    if (option != -1) {
                        text = replaceAll(text, "%N", this.midlet.getOption(option) == 1 ? onText : offText);
                    }
                    if (this.selectedIndex == index) {
                        drawButton(graphics, 88, y, 116, 21, 3, commandState == 1);
                    }
                    this.drawString(graphics, text, 88, y, 3);
                    y += 24;
                    index++;
                    offset += 4;
                }
                break;
            }
        }
        // A nonzero buttonIds[4] or buttonIds[8] is the text id of the right or left soft button.
        if (this.buttonIds[4] != 0) {
            graphics.setClip(0, 0, 176, 220);
            drawButton(graphics, 118, 201, 66, 35, 20, false);
            graphics.setClip(0, 0, 176, 220);
            this.drawString(graphics, this.getText(this.buttonIds[4]), 125, 219, 36);
        }
        if (this.buttonIds[8] != 0) {
            graphics.setClip(0, 0, 176, 220);
            drawButton(graphics, -8, 201, 66, 35, 20, false);
            graphics.setClip(0, 0, 176, 220);
            this.drawString(graphics, this.getText(this.buttonIds[8]), 51, 219, 40);
        }
        // scrollOffset is 16.16 fixed point, and its integer part is the y of the bottom bar.
        this.drawBottomBar(graphics, scrollOffset >> 16, 0);
    }

    private void drawCodeDigits(Graphics graphics, int base, int first, int x, int y) {
        // The three characters are centred on x, spaced one 'W' width plus 1 apart.
        int charWidth = this.measureChar('W');
        x -= charWidth + 1;
        this.drawChars(graphics, this.getCodeChar(base, first + 0), x, y, 17);
        this.drawChars(graphics, this.getCodeChar(base, first + 1), (x += charWidth + 1), y, 17);
        this.drawChars(graphics, this.getCodeChar(base, first + 2), x + charWidth + 1, y, 17);
    }

    private char[] getCodeChar(int base, int index) {
        // the character under the cursor blinks
        boolean blinkOff = ((int) this.animTime >> 7 & 1) == 1;
        if (!isMenuIdle()) {
            blinkOff = false;
        }
        // singleChar is a shared buffer overwritten on every call, so the caller must draw it
        // before asking for the next character.
        singleChar[0] = initialsCursor == index && blinkOff ? ' ' : this.getCellChar(base + index);
        return singleChar;
    }

    private char getCellChar(int cell) {
        byte code = recordInitials[cell];
        // A code of -1 is an empty cell, shown as '.'.
        if (code != -1) {
            return fontCharAt(code);
        }
        return '.';
    }

    private int drawPageHeader(Graphics graphics, int n, int y, int levelIndex) {
        // Level numbers are shown 1-based. The return value is the y below the two header lines.
        this.drawString(graphics, replaceAll(this.getText(1055), "%N", "" + (levelIndex + 1)), 88, y, 3);
        this.drawString(graphics, this.getText(1103 + levelIndex), 88, y += getFontHeight(), 3);
        return y + getFontHeight();
    }

    private void drawPanel(Graphics graphics, int y, int count, int current, boolean showMarks, int[] offsets, byte[] data) {
        this.drawSideBorders(graphics, y + 21);
        // The slide offset is slideOffset * 11008 / 65536, roughly 0.168 of slideOffset. For example,
        // slideOffset 256 gives 43.
        int slide = slideOffset * 11008 >> 16;
        int x = 17 - slide;
        this.drawCard(graphics, x, y, slide, current, count, showMarks, offsets, data);
        x += 50;
        this.drawCard(graphics, x, y, slide, current + 1, count, showMarks, offsets, data);
        this.drawCard(graphics, x + 50, y, slide, current + 2, count, showMarks, offsets, data);
        graphics.setClip(0, 0, 176, 220);
        this.drawFrame(graphics, 17, y, false);
        this.drawFrame(graphics, 67, y, true);
        this.drawFrame(graphics, 117, y, false);
    }

    private void drawSideBorders(Graphics graphics, int y) {
        int shift = (int) this.animTime >> 8 & 1;
        if (!isMenuIdle()) {
            shift = 0;
        }
        graphics.drawImage(uiImages[7], shift, y, 6);
        graphics.drawImage(uiImages[8], 176 - shift, y, 10);
    }

    private void drawFrame(Graphics graphics, int x, int y, boolean selected) {
        // The pulse runs 3, 2, 1, 0, 1, 2 as animTime advances, and holds at 1 when not animating.
        int pulse = absolute(((int) this.animTime >> 7) % 6 - 3);
        if (!isMenuIdle()) {
            pulse = 1;
        }
        if (selected) {
            graphics.setColor(-69);
            graphics.drawRect(x - 2 - pulse, y - 2 - pulse, 45 + (pulse << 1), 45 + (pulse << 1));
            graphics.drawRect(x - 1 - pulse, y - 1 - pulse, 43 + (pulse << 1), 43 + (pulse << 1));
        } else {
            graphics.setColor(-5579265);
            graphics.drawRect(x - 2, y - 2, 45, 45);
        }
    }

    private void drawCard(Graphics graphics, int x, int y, int slide, int cardIndex, int count, boolean showMarks, int[] offsets, byte[] data) {
        // The clip stays at the fixed slot (x + slide) while the card itself is drawn shifted by -slide.
        // Together with the neighbour, this shows the slide.
        graphics.setClip(x + slide, y, 42, 42);
        // The neighbour card is anchored TOP|RIGHT. When sliding left it ends 1 px before this
        // card (x - 1). Otherwise it ends at x + 85, so its left edge is at x + 43, 1 px past this
        // card's 42-pixel width.
        int neighbourX = x - (slide < 0 ? 1 : -85);
        // A card at slot index k shows tile k - 1, wrapped into [0, count). So the middle of the
        // three cards shows tile current.
        int tile = wrapIndex(cardIndex, -1, count);
        Image image;
        if (showMarks && isLevelLocked(tile)) {
            image = this.getTileImage(tile, offsets, data);
        } else {
            image = this.renderTile(tile, offsets, data);
        }
        graphics.drawImage(image, x, y, 20);
        boolean marked = isLevelLocked(tile) || effectState >> 16 == tile;
        if (showMarks && marked) {
            Image markImage;
            if (tile >= 51) {
                markImage = uiImages[13];
            } else {
                markImage = uiImages[12];
            }
            // The high 16 bits of effectState name the marked tile. The low 16 bits set the reveal
            // density: the larger they are, the more 4x4 blocks are drawn.
            if ((effectState & 65535) > 0) {
                // the mark appears in random 4x4 blocks
                for (int dx = 0; dx < 42; dx += 4) {
                    for (int dy = 0; dy < 42; dy += 4) {
                        if (GameUtil.random(20) < (effectState & 65535)) {
                            graphics.setClip(x + dx, y + dy, 4, 4);
                            graphics.drawImage(markImage, x + (42 - markImage.getWidth() >> 1), y + (42 - markImage.getHeight() >> 1), 20);
                        }
                    }
                }
            } else {
                graphics.drawImage(markImage, x + (42 - markImage.getWidth() >> 1), y + (42 - markImage.getHeight() >> 1), 20);
            }
        }
        if (slide != 0) {
            int nextTile = wrapIndex(cardIndex, slide < 0 ? -2 : 0, count);
            Image nextImage;
            if (showMarks && isLevelLocked(nextTile)) {
                nextImage = this.getTileImage(nextTile, offsets, data);
            } else {
                nextImage = this.renderTile(nextTile, offsets, data);
            }
            graphics.drawImage(nextImage, neighbourX, y, 24);
            if (showMarks && isLevelLocked(nextTile)) {
                Image markImage;
                if (nextTile >= 51) {
                    markImage = uiImages[13];
                } else {
                    markImage = uiImages[12];
                }
                graphics.drawImage(markImage, neighbourX - (42 - markImage.getWidth() >> 1), y + (42 - markImage.getHeight() >> 1), 24);
            }
        }
    }

    /**
     * Handles a single wrap only, so index + step must lie in [-count, 2*count). For example, wrapIndex(0, -1,
     * 10) returns 9.
     */
    private static int wrapIndex(int index, int step, int count) {
        int result;
        if ((result = index + step) < 0) {
            result = count + result;
        }
        if (result >= count) {
            result -= count;
        }
        return result;
    }

    private static void drawButton(Graphics graphics, int x, int y, int buttonWidth, int buttonHeight, int anchor, boolean pressed) {
        // An anchor of 0 is treated as TOP|LEFT (20). Masks 50 and 13 pick out the vertical and
        // horizontal anchor bits.
        if (anchor == 0) {
            anchor = 20;
        }
        switch (anchor & 50) {
            case 2: {
                y -= buttonHeight >> 1;
                break;
            }
            case 32: {
                y -= buttonHeight;
                break;
            }
            default:
                break;
        }
        switch (anchor & 13) {
            case 1: {
                x -= buttonWidth >> 1;
                break;
            }
            case 8: {
                x -= buttonWidth;
                break;
            }
            default:
                break;
        }
        int imageIndex = pressed ? 5 : 4;
        int imageHeight = uiImages[imageIndex].getHeight();
        int imageWidth = uiImages[imageIndex].getWidth();
        // The button image is a left cap capWidth + 8 wide, an 8-pixel middle column and a right cap.
        // Only the caps and copies of the middle column are drawn.
        int capWidth = imageWidth - 8 >> 1;
        int lastX = x + buttonWidth - (8 + capWidth);
        int extraRows = buttonHeight - imageHeight;
        int partHeight = extraRows == 0 ? imageHeight : (imageHeight >> 1) + 1;
        // The caller's clip is saved here and restored at the end, because this method overwrites
        // it many times.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, capWidth + 8, partHeight);
        graphics.drawImage(uiImages[imageIndex], x, y, 20);
        if (extraRows != 0) {
            for (int row = 0; row < extraRows; ++row) {
                if (y + row < 220) {
                    graphics.setClip(x, y + partHeight + row, capWidth + 8, 1);
                    // The image is shifted up by row while the clip moves down by row, so image row
                    // partHeight is repeated extraRows times to stretch the button to height buttonHeight.
                    graphics.drawImage(uiImages[imageIndex], x, y + row, 20);
                }
            }
        }
        graphics.setClip(x, y + partHeight + extraRows, capWidth + 8, partHeight);
        graphics.drawImage(uiImages[imageIndex], x, y + extraRows, 20);
        // Columns start at an offset chosen so that the 8-pixel steps land exactly on lastX, where
        // the last copy draws the right cap ending at x + buttonWidth.
        for (int columnX = x + (capWidth + (buttonWidth - (capWidth << 1)) % 8); columnX <= lastX; columnX += 8) {
            if (columnX >= 0 && columnX <= 176) {
                graphics.setClip(columnX, y, imageWidth - capWidth, partHeight);
                graphics.drawImage(uiImages[imageIndex], columnX - capWidth, y, 20);
                if (extraRows != 0) {
                    for (int row = 0; row < extraRows; ++row) {
                        if (y + row < 220) {
                            graphics.setClip(columnX, y + partHeight + row, imageWidth - capWidth, 1);
                            graphics.drawImage(uiImages[imageIndex], columnX - capWidth, y + row, 20);
                        }
                    }
                }
                if (y + partHeight + extraRows < 220) {
                    graphics.setClip(columnX, y + partHeight + extraRows, imageWidth - capWidth, partHeight);
                    graphics.drawImage(uiImages[imageIndex], columnX - capWidth, y + extraRows, 20);
                }
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawBottomBar(Graphics graphics, int barY, int colour) {
        // Missing wave images (failed load) disable the whole bar.
        if (uiImages[21] == null) {
            return;
        }
        if (barY < 220) {
            // barY is rounded down to an even y. The layout is the 8-pixel top strip, then 120 pixels
            // of gradient body, then a solid fill to the screen bottom.
            int top = barY & ~1;
            graphics.setClip(0, top, 176, 8);
            // The strip image is shifted up by 0 to 40 in steps of 8, so the 8-pixel clip shows
            // one frame of a back-and-forth animation.
            int stripShift = absolute((updateCount >> 1) % 10 - 5) * 8;
            // uiImages[21 + 2k] is the gradient body and uiImages[22 + 2k] the top strip for
            // colour k, with k from 0 to 4.
            for (int x = 0; x < 176; x += uiImages[21 + (colour << 1) + 1].getWidth()) {
                graphics.drawImage(uiImages[21 + (colour << 1) + 1], x, top - stripShift, 20);
            }
            graphics.setClip(0, 0, 176, 220);
            top += 8;
            for (int x = 0; x < 176; x += 16) {
                graphics.drawImage(uiImages[21 + (colour << 1)], x, top, 20);
            }
            top += 120;
            graphics.setColor(colors[colour]);
            graphics.fillRect(0, top, 176, 220 - top);
        }
    }

    private void loadImages() {
        colors = GameUtil.readIntArray(193);
        try {
            loadWaveMask();
            for (int colour = 0; colour < 5; ++colour) {
                uiImages[21 + (colour << 1)] = this.createWaveBody(colour);
                uiImages[21 + (colour << 1) + 1] = this.createWaveTop(colour);
                this.loadProgress++;
            }
        } catch (Exception exception) {
            // images that failed stay null; drawBottomBar skips drawing then
        }
        // The shared buffers are needed only while building, and are dropped even if loading
        // failed.
        releaseWaveBuffers();
    }

    private Image createWaveBody(int colour) {
        return buildGradientImage(colour);
    }

    private Image createWaveTop(int colour) {
        return buildTintedMask(colour);
    }

    private static String replaceAll(String text, String target, String replacement) {
        int index;
        // Each pass searches from the start of the updated text, so replacement must not contain
        // target or the loop never ends.
        do {
            if ((index = text.indexOf(target)) >= 0) {
                text = new StringBuffer().append(text.substring(0, index)).append(replacement).append(text.substring(index + target.length())).toString();
            }
        } while (index >= 0);
        return text;
    }

    public GameScreen(GameUtil midlet) throws IOException {
        // With false, key events are still delivered to keyPressed and related methods.
        super(false);
        int[] is = {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304, 16777216};
        this.volume = 100;
        this.init(midlet);
    }

    private static void loadWaveMask() throws IOException {
        waveMask = GameUtil.readImage(194);
        // The buffer must hold both the 16x120 gradient (1920 pixels) and the whole mask.
        pixelBuffer = new int[max(1920, waveMask.getHeight() * waveMask.getWidth())];
    }

    private static void releaseWaveBuffers() {
        pixelBuffer = null;
        waveMask = null;
    }

    private static Image buildGradientImage(int colour) {
        int pos = 0;
        int alpha = 135;
        for (int row = 0; row < 120; ++row) {
            for (int col = 0; col < 16; ++col) {
                // colors[colour] is ORed under the alpha byte, so colors entries need a zero top byte.
                // Alpha rises by 1 per row, from 135 to 254 over 120 rows.
                pixelBuffer[pos++] = (alpha & 255) << 24 | colors[colour];
            }
            ++alpha;
        }
        return Image.createRGBImage(pixelBuffer, 16, 120, true);
    }

    private static Image buildTintedMask(int colour) {
        int width = waveMask.getWidth();
        int height = waveMask.getHeight();
        waveMask.getRGB(pixelBuffer, 0, width, 0, 0, width, height);
        for (int i = 0; i < width * height; ++i) {
            // Only opaque black pixels take the tint. Alpha 0x87 (135) matches the first row of
            // the gradient body, so the strip joins it without a step.
            if (pixelBuffer[i] == -16777216) {
                pixelBuffer[i] = 0x87000000 | colors[colour];
            }
        }
        return Image.createRGBImage(pixelBuffer, width, height, true);
    }

    public final void initThumbnails(int count) {
        thumbnails = new Image[count];
        arrowImage = this.loadImage(156);
    }

    public static void loadThumbnail(int index, byte[] data, int start, int size) {
        // initThumbnails must have sized the array first. start and size are the offset and length into
        // data.
        thumbnails[index] = Image.createImage(data, start, size);
    }

    private static void drawThumbnail(Graphics graphics, int index, int x, int y, boolean mirrored) {
        int width = thumbnails[index].getWidth();
        int height = thumbnails[index].getHeight();
        graphics.drawRegion(thumbnails[index], 0, 0, width, height, mirrored ? 2 : 0, x, y, 20);
    }

    private static void drawArrow(Graphics graphics, int x, int y, boolean mirrored) {
        // Mirrored, the arrow is anchored at its left edge. Otherwise it is anchored at its right
        // edge.
        graphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), mirrored ? 2 : 0, x, y, mirrored ? 20 : 24);
    }

    private static void drawSpriteFrame(Graphics graphics, int[] data, int k, int x, int y, int frame) {
        Image image = pageImages[data[k + 10]];
        int frameWidth = data[k + 3];
        int frameHeight = data[k + 4];
        // Frames are laid out data[k + 6] per row. For example, with 4 per row, frame 6 is column
        // 2, row 1.
        int srcX = frame % data[k + 6] * frameWidth;
        int srcY = frame / data[k + 6] * frameHeight;
        // the top bit of the first entry mirrors the frame
        int transform = (data[k + 0] & 0x80000000) != 0 ? 2 : 0;
        int hotX = data[k + 8];
        int hotY = data[k + 9];
        if (transform != 0) {
            // When mirrored, the hotspot x is measured from the frame's right edge.
            hotX = frameWidth - hotX;
        }
        x -= hotX;
        y -= hotY;
        graphics.setClip(x, y, frameWidth, frameHeight);
        graphics.drawRegion(image, srcX, srcY, frameWidth, frameHeight, transform, x, y, 20);
    }

    private static void drawTriangle(Graphics graphics, int x, int y, int triangle, int sizeIndex, int colour) {
        // The low 16 bits pick the triangle, 1-based, and 0 draws nothing. Triangle k uses entries
        // 6(k-1) to 6(k-1)+5 of pieceTable[sizeIndex], as three x,y pairs.
        if ((triangle &= 65535) == 0) {
            return;
        }
        triangle--;
        int base = triangle * 6;
        graphics.setColor(colour);
        graphics.fillTriangle(x + pieceTable[sizeIndex][base + 0], y + pieceTable[sizeIndex][base + 1], x + pieceTable[sizeIndex][base + 2], y + pieceTable[sizeIndex][base + 3], x + pieceTable[sizeIndex][base + 4], y + pieceTable[sizeIndex][base + 5]);
    }

    /** The menu is idle: no command queued and the curtain at rest at the bottom. */
    private static boolean isMenuIdle() {
        return commandState == 0 && isAtBottom();
    }

    private static void setScrollStep(int step) {
        scrollSpeed = step;
    }

    private void returnToTitle() {
        setState(4098);
    }

    /** A full square: both triangles are set and complementary (1 with 3, 2 with 4). */
    private static boolean isFullSquare(int v) {
        int a = v & 15, b = v >> 4 & 15;
        return a != 0 && b != 0 && (a - b & 3) == 2;
    }

    /** The low triangle is kind k (floodCellGroup swaps a lone high triangle down first). */
    private static boolean hasTileKind(int v, int k) {
        return (v & 15) == k;
    }

    /**
     * An active platform (type 11, not sliding in) fills cell n: its ledge is the top of row [4] - 1
     * (drawn from y [2] down), over columns [3] to [3] + [5] - 1.
     */
    static boolean isPlatformCell(int n) {
        for (int i = 0; i < blockedAreas.length; i += 8)
            if ((blockedAreas[i] & 5) == 1 && n / 14 == blockedAreas[i + 4] - 1
                    && n % 14 >= blockedAreas[i + 3] && n % 14 < blockedAreas[i + 3] + blockedAreas[i + 5])
                return true;
        return false;
    }

    /** Cell i (row-major, row 0 on top) of the piece's grid for its rotation [8]. */
    private static int getTileAt(int[] d, int o, int i, int[] bars) {
        int n = bars[d[o + 7] + 7];
        return bars[d[o + 7] + 24 + d[o + 8] * n * n + i];
    }

    /**
     * True when the piece at (x, y) overlaps a board triangle, a platform, the floor or a side
     * wall. Sideways, slide, spawn, rotation and ghost probes all test alike, so s is not needed.
     */
    private boolean probeCollision(int[] d, int o, int x, int y, int[] bars, boolean s) {
        return collidePiece(d, o, x, y, 0, bars, false) != 0;
    }

    /**
     * ORs checkCollision (0, 256 or 512) over every pair of a piece triangle and a triangle of a
     * board cell it overlaps. Grid row r of an n-grid lies n - 1 - r cells above y. Below the floor,
     * beside the 14 columns and on a platform count as full squares; above the board is empty.
     * With mark, each board cell hit gets bit 8.
     */
    private int collidePiece(int[] d, int o, int x, int y, int vy, int[] bars, boolean mark) {
        int n = bars[d[o + 7] + 7], r = 0;
        for (int i = 0; i < n * n; i++) {
            int a = getTileAt(d, o, i, bars);
            if ((a & 255) == 0)
                continue;
            int px = x + i % n * 3072, py = y + (n - 1 - i / n) * 3072 - boardLimit;
            int c0 = (px < 0 ? px - 3071 : px) / 3072, r0 = (py < 0 ? py - 3071 : py) / 3072;
            for (int row = r0; row <= r0 + (py % 3072 != 0 ? 1 : 0); row++)
                for (int col = c0; col <= c0 + (px % 3072 != 0 ? 1 : 0); col++) {
                    int k = row * 14 + col, hit = 0;
                    boolean in = row >= 0 && col >= 0 && col < 14 && !isPlatformCell(k);
                    int b = !in ? 0x31 : k < boardGrid.length ? boardGrid[k] : 0;
                    for (int s = 0; s < 8; s += 4)
                        for (int t = 0; t < 8; t += 4)
                            if ((a >> s & 15) != 0 && (b >> t & 15) != 0)
                                hit |= checkCollision(0, vy, a >> s & 15, px, py,
                                        b >> t & 15, col * 3072, row * 3072);
                    if (hit != 0 && mark && in)
                        boardGrid[k] |= 256;
                    r |= hit;
                }
        }
        return r;
    }

    /**
     * Shifts x so the occupied columns (left gap getBlockTop, width getBlockBottom) stay inside
     * the 14 columns; true if it moved. The floor is left to the collision tests.
     */
    private static boolean clampToBounds(int[] d, int o, boolean f, int[] bars) {
        int l = getBlockTop(d, o, bars) * 3072, x = d[o + 1];
        if (x + l < 0)
            x = -l;
        if (x + l + getBlockBottom(d, o, bars) * 3072 > 14 * 3072)
            x = 14 * 3072 - l - getBlockBottom(d, o, bars) * 3072;
        if (x == d[o + 1])
            return false;
        d[o + 1] = x;
        return true;
    }

    /**
     * Contacts of the piece where it stands, with this step as the speed (6 units when boosted,
     * else [2] - [3]); marks the board cells hit unless preview.
     */
    private int collideAll(int[] d, int o, boolean f, int[] bars, boolean preview) {
        return collidePiece(d, o, d[o + 1], d[o + 2],
                (d[o] & 8) != 0 ? 6 << 8 : d[o + 2] - d[o + 3], bars, !preview);
    }

    /** A landing contact (512) is a legal rest. */
    private static boolean isLegalMove(int[] d, int o, int r, int[] bars) {
        return (r & 512) != 0;
    }

    /**
     * An icon piece of kind 1 to 3 breaks the board cells it landed on (marked by collideAll):
     * they are emptied, the piece is used up and the dust colour is returned for its burst.
     * Otherwise 0.
     */
    private static int processMarkedTile(int[] d, int o, int[] bars) {
        int c = 0;
        if (hasSprite(d[o + 7], bars) && getObjectKind(d[o + 7], bars) > 0)
            for (int i = 0; i < boardGrid.length; i++)
                if ((boardGrid[i] & 0xFF00) != 0) {
                    boardGrid[i] = 0;
                    c = 0xffdaae50;
                }
        return c;
    }

    /**
     * The fall step. [3] - [2] is the last step (so [3] is the previous y); updateInput adds soft
     * drop and level speed to it. Gravity adds 64, and above 320 half the excess is lost, so the
     * plain fall settles at 384 (1.5 px per update) and the full soft drop near 1920.
     */
    private static void applyGravity(int[] d, int o) {
        int v = d[o + 3] - d[o + 2] + 64;
        if (v > 320)
            v = 320 + (v - 320 >> 1);
        d[o + 3] = d[o + 2];
        d[o + 2] -= v;
    }

    /**
     * The bounce on landing: up at 70/256 of the landing speed, or a stop when that is below 512
     * (2 px), so only a full soft drop hops, once, even with Down still held.
     */
    private static void bounceOnLanding(int[] d, int o) {
        int v = (d[o + 3] - d[o + 2]) * 70 >> 8;
        d[o + 3] = d[o + 2] - (v < 512 ? 0 : v);
    }
}
