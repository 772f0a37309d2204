import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundManager
{
  private static Hashtable soundTable;
  private static Player player;
  private static int currentIndex = -1;
  private static int currentLoops = 1;
  private static int pausedIndex = -1;

  private static String[] soundNames;

  private static int[] soundIds;

  private static boolean loaded = false;

  public static void load()
  {
    if (!loaded) {
      if (soundTable == null) {
        soundTable = ConfigReader.loadConfig("/sound.ini", 0, 3, "SOUND", "UTF-8");
      }
      loaded = true;
    }

    // The table must be keyed by consecutive Integer indexes from 0, or the lookup below returns
    // null and fails.
    int j = soundTable.size();
    soundNames = new String[j];

    soundIds = new int[j];
    for (int i = 0; i < j; i++) {
      Integer localInteger = new Integer(i);
      String[] arrayOfString = (String[])soundTable.get(localInteger);
      soundNames[i] = arrayOfString[0];
      soundIds[i] = i;
    }
  }

  private static Player createPlayer(String paramString)
  {
    InputStream localInputStream = null;
    Player localPlayer = null;
    String str = "audio/midi";
    // Any file not ending in .wav is treated as MIDI.
    if (paramString.toLowerCase().endsWith(".wav"))
      str = "audio/x-wav";
    try
    {
      localInputStream = Display2.openStream(new StringBuffer().append("/").append(paramString).toString());
      (localPlayer = Manager.createPlayer(localInputStream, str)).prefetch();
      return localPlayer;
    } catch (IOException localIOException) {
      new StringBuffer().append("io异常：").append(localIOException.toString());
    } catch (MediaException localMediaException) {
      new StringBuffer().append("media异常：").append(localMediaException.toString());
    } catch (Exception localException) {
      localException.printStackTrace();
    }
    // A failed load releases what it opened.
    if (localPlayer != null) localPlayer.close();
    try {
      if (localInputStream != null) localInputStream.close();
    } catch (IOException localIOException) {
    }
    return null;
  }

  public static void play(int paramInt1, int paramInt2)
  {
    // Sound plays only while this flag is set.
    if (!GameScreen.soundOn) return;
    // A new player is created only for a different sound or after a failed load; 400 is the MIDP
    // Player STARTED state, so a sound already playing is not restarted.
    if (paramInt1 != currentIndex || player == null) {
      if (player != null) player.close();
      int i = soundIds[paramInt1];
      player = createPlayer(soundNames[i]);
    } else if (player.getState() == 400) return;

    if (player == null) return;
    try
    {
      player.setLoopCount(paramInt2);
      player.start();
      currentIndex = paramInt1;
      currentLoops = paramInt2;
    } catch (MediaException localMediaException) {
      new StringBuffer().append("播放异常：").append(localMediaException.toString());
    }
  }

  public static void stop() {
    if (player == null) return;
    try {
      player.stop();
    } catch (MediaException localMediaException) {
      new StringBuffer().append("停止player异常：").append(localMediaException.toString());
    }
  }

  public static void pause()
  {
    // Only a playing sound is remembered, so resume() restarts nothing if it was already stopped.
    if ((player != null) && (player.getState() == 400))
    {
      pausedIndex = currentIndex;
      stop();
    }
    new StringBuffer().append("声音pause：").append(pausedIndex);
  }

  public static void resume()
  {
    if (pausedIndex >= 0) {
      // Resume uses the last loop count that played, not the count that was active when paused.
      play(pausedIndex, currentLoops);
      pausedIndex = -1;
    }
  }
}
