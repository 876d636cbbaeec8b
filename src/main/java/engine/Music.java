/*
 * Plays music tracks and sound effects through AdaMusic players, each loaded from a resource and
 * held in a memory buffer sized by the MusicMemory setting. init must run first because it creates
 * the buffer. Music uses kind 1 and the music deque, and sounds use kind 2 and the sounds deque;
 * the head of each deque is kept from eviction. Only one music track is current at a time, while
 * sounds may overlap. Muting forces the effective volume to 0 but keeps the stored volumes for
 * unmuting.
 */
package engine;

import adapter.AdaMusic;
import adapter.AdaResource;
import common.LinkedDeque;
import common.ObjectList;
import engine.detail.BufferEntry;
import engine.detail.MemoryBuffer;

import java.io.DataInputStream;

public final class Music
  implements BufferEntry
{
  private int memorySize;
  private String resourceName;
  private AdaMusic player;
  private int kind;
  /**
   * Players stopped by pauseAll, waiting for resumeAll.
   */
  private static ObjectList paused = new ObjectList();
  private static LinkedDeque music = new LinkedDeque();
  private static LinkedDeque sounds = new LinkedDeque();
  private static MemoryBuffer cache;
  /**
   * Music track currently started by playMusic, or null.
   */
  private static Music current;
  private static int musicVolume = 100;
  private static int soundVolume = 100;
  private static boolean muted;

  /**
   * Charges MemoryBudget with the bytes still available when the stream opens. The leading int
   * selects the player format and the rest becomes the player data.
   */
  private Music(String name, boolean looping, int kind) {
    try {
      DataInputStream stream = new DataInputStream(AdaResource.getResourceContent(name));
      resourceName = name;
      this.kind = kind;
      memorySize = stream.available();
      MemoryBudget.allocateMemory(memorySize);
      int format = stream.readInt();
      byte[] data = new byte[stream.available() - 2];
      stream.read(data);
      stream.close();
      player = AdaMusic.createMusicPlayer(data, looping, format);
    } catch (Exception e) {
      e.printStackTrace(System.out);
      throw new EngineException(1, "Don't load music " + name);
    }
  }

  public static void setMusicVolume(int volume) {
    musicVolume = volume;
    int effective = muted ? 0 : musicVolume;
    for (int i = 0; i < music.size(); i++)
      ((Music)music.get(i)).player.setVolume(effective);
  }

  /**
   * An entry already cached under the same kind is left alone. One cached under the other kind is
   * evicted, then reloaded and filed under the requested kind.
   */
  public static void load(int kind, String path, boolean looping)
  {
    Music m = (Music)music.touch(path);
    if (m == null) m = (Music)sounds.touch(path);
    if ((m != null) && (m.kind == kind)) return;

    if (m != null)
      cache.remove(m);
    m = new Music(path, looping, kind);
    m.player.setVolume(musicVolume);

    cache.add(m);
    if (kind == 1)
      music.addFirst(m);
    else
      sounds.addFirst(m);
  }

  public static void playMusic(String path, boolean looping) {
    Music m = (Music)music.touch(path);
    if (m == null) {
      m = new Music(path, looping, 1);
      cache.add(m);
      music.addFirst(m);
    }
    m.player.setVolume(muted ? 0 : musicVolume);
    // Replaying the current track only updates its volume and does not restart it.
    if (m != current) {
      if (current != null)
        current.player.stop();
      current = m;
      m.player.play();
    }
  }

  public static void setMuted(boolean mute){
    muted = mute;
    setMusicVolume(musicVolume);
    setSoundVolume(soundVolume);
  }

  public static void setSoundVolume(int volume) {
    soundVolume = volume;
    int effective = muted ? 0 : soundVolume;
    for (int i = 0; i < sounds.size(); i++)
      ((Music)sounds.get(i)).player.setVolume(effective);
  }

  public static void playSound(String path, boolean looping) {
    Music m = (Music)sounds.touch(path);
    if (m == null) {
      m = new Music(path, looping, 2);
      cache.add(m);
      sounds.addFirst(m);
    }
    m.player.setVolume(muted ? 0 : soundVolume);
    m.player.play();
  }

  public static void init() {
    // The setting is in kilobytes, so an unset value of 0 gives 1024 KB, which is 1 048 576 bytes.
    int capacity = Settings.getInt("MusicMemory") == 0 ? 1024 : Settings.getInt("MusicMemory");
    capacity *= 1024;
    cache = new MemoryBuffer(capacity / 2, capacity);
    MemoryBudget.addReclaimable(cache);
  }

  public static void clear() {
    cache.clear();
  }

  public static String currentName() {
    return (music.size() > 0) ? ((Music)music.getFirst()).resourceName : null;
  }

  public static void stopMusic() {
    if (current != null) {
      current.player.stop();
      current = null;
    }
  }

  public static void stopSounds() {
    for (int i = 0; i < sounds.size(); i++)
      ((Music)sounds.get(i)).player.stop();
  }

  // Remembers everything that is playing so resumeAll can restart it.
  public static void pauseAll() {
    // A second pause before a resume keeps the first list instead of emptying it.
    if (paused.size() > 0) return;
    paused.clear();

    if ((current != null) && (current.player.isPlaying())) {
      paused.add(current);
      current.player.pause();
    }
    for (int i = 0; i < sounds.size(); i++) {
      Music m = (Music)sounds.get(i);
      if (m.player.isPlaying()) {
        paused.add(m);
        m.player.pause();
      }
    }
  }

  /**
   * Volume is reapplied by kind so changes made while paused take effect.
   */
  public static void resumeAll() {
    for (int i = 0; i < paused.size(); i++) {
      Music m = (Music)paused.get(i);
      m.player.play();
      if (m.kind == 1)
        m.player.setVolume(muted ? 0 : musicVolume);
      else
        m.player.setVolume(muted ? 0 : soundVolume);
    }
    paused.clear();
  }

  @Override
  public int getSize()
  {
    return memorySize;
  }

  /**
   * The most recent entry of its own deque is never evicted.
   */
  @Override
  public boolean isEvictable() {
    boolean result = true;
    if (kind == 1) {
      if (music.get(0) == this)
        result = false;
    }
    else if (sounds.get(0) == this)
      result = false;
    return result;
  }

  /**
   * Frees the player, drops the entry from its deque by name and returns its memory.
   */
  @Override
  public void release() {
    AdaMusic.removeMusicPlayer(player);
    if (kind == 1)
      music.remove(resourceName);
    else
      sounds.remove(resourceName);
    MemoryBudget.returnMemory(memorySize);
    memorySize = 0;
  }

  @Override
  public boolean equals(Object o) {
    return resourceName.equals(o);
  }
}
