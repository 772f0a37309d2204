/*
 * Plays one sound at a time through a single shared MMAPI Player, with file names read from
 * sound.ini. load reads the table once and rebuilds the name and id arrays on each call. play
 * replaces the player when the index changes, while pause and resume keep the index and loop count
 * so playback can continue. Nothing starts while GameScreen.soundOn is off.
 */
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
  /**
   * Index of the last sound started; -1 until one plays.
   */
  private static int currentIndex = -1;
  private static int currentLoops = 1;
  /**
   * Index saved by pause; -1 when nothing waits to resume.
   */
  private static int pausedIndex = -1;

  private static String[] soundNames;

  /**
   * soundIds[i] equals i, so indices map straight to table rows.
   */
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

    // Rows are read by keys 0 to count-1, so the table must use consecutive integer keys starting
    // at 0.
    int count = soundTable.size();
    soundNames = new String[count];

    soundIds = new int[count];
    for (int i = 0; i < count; i++) {
      String[] row = (String[])soundTable.get(new Integer(i));
      soundNames[i] = row[0];
      soundIds[i] = i;
    }
  }

  private static Player createPlayer(String fileName)
  {
    InputStream in = null;
    Player newPlayer = null;
    String contentType = "audio/midi";
    // The content type follows the extension: .wav as audio/x-wav, anything else as MIDI.
    if (fileName.toLowerCase().endsWith(".wav"))
      contentType = "audio/x-wav";
    try
    {
      in = EngineCanvas.openStream(new StringBuffer().append("/").append(fileName).toString());
      (newPlayer = Manager.createPlayer(in, contentType)).prefetch();
      return newPlayer;
    } catch (IOException e) {
      new StringBuffer().append("io异常：").append(e.toString());
    } catch (MediaException e) {
      new StringBuffer().append("media异常：").append(e.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
    // A failed load releases what it opened.
    if (newPlayer != null) newPlayer.close();
    try {
      if (in != null) in.close();
    } catch (IOException e) {
    }
    return null;
  }

  public static void play(int index, int loopCount)
  {
    if (!GameScreen.soundOn) return;
    // A new player is created only for a different sound or after a failed load; a sound already
    // playing (Player.STARTED) is not restarted.
    if (index != currentIndex || player == null) {
      if (player != null) player.close();
      int i = soundIds[index];
      player = createPlayer(soundNames[i]);
    } else if (player.getState() == Player.STARTED) return;

    // A failed load leaves player null, so nothing plays.
    if (player == null) return;
    try
    {
      player.setLoopCount(loopCount);
      player.start();
      currentIndex = index;
      currentLoops = loopCount;
    } catch (MediaException e) {
      new StringBuffer().append("播放异常：").append(e.toString());
    }
  }

  public static void stop() {
    if (player == null) return;
    try {
      player.stop();
    } catch (MediaException e) {
      new StringBuffer().append("停止player异常：").append(e.toString());
    }
  }

  public static void pause()
  {
    // Only a playing sound is recorded, so pausing while silent leaves pausedIndex as it was.
    if ((player != null) && (player.getState() == Player.STARTED))
    {
      pausedIndex = currentIndex;
      stop();
    }
    new StringBuffer().append("声音pause：").append(pausedIndex);
  }

  public static void resume()
  {
    if (pausedIndex >= 0) {
      // With the same index and a non-null player, play reuses the stopped player, and MMAPI start
      // continues from where stop left off.
      play(pausedIndex, currentLoops);
      pausedIndex = -1;
    }
  }
}
