import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The MIDlet, also the resource, string and record-store helper of GameScreen (its midlet).
 * Resources are class-path files /res/<id>: PNG images, raw bytes, or big-endian int32 arrays.
 * Texts are UTF-8 lines "id=text" in /res/lang_<code>.txt, where a literal \n is a line break.
 * Store "RSDATA" holds record slot+1 for slot 0 progress, 1 options (6 bytes), 2 language (1 byte);
 * an empty record reads as null.
 */
public class GameUtil extends MIDlet
{
  public static GameScreen canvas;
  private static Random rnd = new Random();
  private static final String[] LANGS = { "en", "fr", "it", "de", "es" };

  public boolean musicEnabled = true, soundEnabled = true;
  private byte[] options = { 1, 1, 0, 0, 0, 1 };
  private Hashtable strings = new Hashtable();
  private RecordStore rs;

  protected void startApp() throws MIDletStateChangeException
  {
    if (canvas == null)
    {
      try
      {
        canvas = new GameScreen(this);
      }
      catch (IOException e)
      {
        throw new MIDletStateChangeException(e.toString());
      }
      Display.getDisplay(this).setCurrent(canvas);
      canvas.setState(0x1000);
      canvas.startThread();
      return;
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp()
  {
    if (canvas != null) canvas.stopSounds();
  }

  public void destroyApp(boolean unconditional)
  {
    if (canvas != null)
    {
      canvas.stopThread();
      canvas.stopSounds();
    }
    try
    {
      if (rs != null) rs.closeRecordStore();
    }
    catch (Exception e)
    {
    }
    rs = null;
    notifyDestroyed();
  }

  // ---- resources ----

  public static void initialize(int mode)
  {
    rnd = new Random(System.currentTimeMillis());
  }

  public static void finishLoading()
  {
  }

  public static String resourceName(int id, String ext)
  {
    return "/res/" + id + "." + ext;
  }

  /** The bytes of a class-path file, or null if it is absent or unreadable. */
  public static byte[] readResource(String path)
  {
    try
    {
      InputStream in = GameUtil.class.getResourceAsStream(path);
      if (in == null) return null;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
      in.close();
      return out.toByteArray();
    }
    catch (IOException e)
    {
      return null;
    }
  }

  public static byte[] readResource(int id)
  {
    return readResource("/res/" + id);
  }

  public static byte[] loadBytes(int id)
  {
    return readResource(id);
  }

  /** No resources are packed; sounds are loose files found through resourceName. */
  public static byte[] loadPackedResource(int id)
  {
    return null;
  }

  public static int lastResourceType()
  {
    return 3;
  }

  public static DataInputStream openResource(int id)
  {
    byte[] b = readResource(id);
    return new DataInputStream(new ByteArrayInputStream(b == null ? new byte[0] : b));
  }

  public static Image loadImage(int id) throws IOException
  {
    byte[] b = readResource(id);
    if (b == null) throw new IOException("missing " + id);
    return Image.createImage(b, 0, b.length);
  }

  public static Image readImage(int id) throws IOException
  {
    return loadImage(id);
  }

  /** Big-endian int32 array, or null if the resource is absent. */
  public static int[] readIntArray(int id)
  {
    byte[] b = readResource(id);
    return b == null ? null : GameScreen.readIntArray(b, 0, b.length);
  }

  public static int[] loadArray(int id)
  {
    return readIntArray(id);
  }

  public static int[] loadIntArray(int id)
  {
    return readIntArray(id);
  }

  public static int[] loadInts(int id) throws IOException
  {
    int[] a = readIntArray(id);
    if (a == null) throw new IOException("missing " + id);
    return a;
  }

  /** Uniform in 0..n-1. */
  public static int random(int n)
  {
    return rnd.nextInt(n);
  }

  public static int randomInt(int n)
  {
    return random(n);
  }

  // ---- strings ----

  /** Opens the store, reads the options and the stored language (default en) and loads its texts. */
  public void init()
  {
    byte[] b = readRecord(1);
    for (int i = 0; b != null && i < b.length && i < options.length; i++) options[i] = b[i];
    musicEnabled = options[0] != 0;
    soundEnabled = options[1] != 0;
    b = readRecord(2);
    select(LANGS[b != null && b[0] >= 0 && b[0] < LANGS.length ? b[0] : 0]);
  }

  /** Loads the text table of a language; an absent table keeps the current one. */
  public void select(String lang)
  {
    byte[] b = readResource("/res/lang_" + lang + ".txt");
    if (b == null) return;
    Hashtable t = new Hashtable();
    try
    {
      String s = new String(b, "UTF-8");
      for (int p = 0, q; p < s.length(); p = q + 1)
      {
        if ((q = s.indexOf('\n', p)) < 0) q = s.length();
        String line = s.substring(p, q);
        int eq = line.indexOf('=');
        if (eq < 1 || line.charAt(0) < '0' || line.charAt(0) > '9') continue;
        StringBuffer text = new StringBuffer();
        for (int i = eq + 1; i < line.length(); i++)
        {
          char c = line.charAt(i);
          if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n')
          {
            text.append('\n');
            i++;
          }
          else if (c != '\r') text.append(c);
        }
        t.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), text.toString());
      }
    }
    catch (Exception e)
    {
      return;
    }
    strings = t;
  }

  /** The text for an id, "" if there is none. */
  public String getString(int id)
  {
    Object s = strings.get(new Integer(id));
    return s == null ? "" : (String) s;
  }

  // ---- options and records ----

  public int getOption(int o)
  {
    return options[o];
  }

  public int getSetting(int o)
  {
    return getOption(o);
  }

  public int nextOptionValue(int o)
  {
    return 1 - getOption(o);
  }

  /** Stores an option at once; options 0 and 1 switch music and sound. */
  public void setOption(int o, int v)
  {
    options[o] = (byte) v;
    musicEnabled = options[0] != 0;
    soundEnabled = options[1] != 0;
    writeRecord(1, options, true);
  }

  /** GameUtil holds no per-game state, so there is nothing to reset. */
  public void reset()
  {
  }

  private RecordStore store() throws Exception
  {
    if (rs == null)
    {
      rs = RecordStore.openRecordStore("RSDATA", true);
      while (rs.getNextRecordID() < 4) rs.addRecord(null, 0, 0);
    }
    return rs;
  }

  public byte[] readRecord(int slot)
  {
    try
    {
      byte[] b = store().getRecord(slot + 1);
      return b == null || b.length == 0 ? null : b;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /** Null data empties the slot. Every write is stored at once, so the flag is not needed. */
  public void writeRecord(int slot, byte[] data, boolean flag)
  {
    try
    {
      if (data == null) data = new byte[0];
      store().setRecord(slot + 1, data, 0, data.length);
    }
    catch (Exception e)
    {
    }
  }

  /** The first record of a store, or null if the store is absent. */
  public static byte[] readStore(String name)
  {
    try
    {
      RecordStore s = RecordStore.openRecordStore(name, false);
      try
      {
        RecordEnumeration e = s.enumerateRecords(null, null, false);
        return e.hasNextElement() ? e.nextRecord() : null;
      }
      finally
      {
        s.closeRecordStore();
      }
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /** Replaces the store by one holding the single record data. */
  public void writeStore(String name, byte[] data)
  {
    try
    {
      try
      {
        RecordStore.deleteRecordStore(name);
      }
      catch (RecordStoreNotFoundException e)
      {
      }
      RecordStore s = RecordStore.openRecordStore(name, true);
      s.addRecord(data, 0, data.length);
      s.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }
}
