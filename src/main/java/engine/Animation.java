/*
 * Loads a binary animation resource into parts made of layered key tracks, caches it by path in a
 * shared memory buffer, and draws or queries it frame by frame. load returns the cached instance
 * or parses a new one, and stamps the current frame so the instance stays in the cache through
 * that frame. drawPart takes, for each layer, the key at or before the frame and applies its
 * transform and alpha. It then recurses into a part of this or another animation, or draws one
 * sprite sheet frame. collect and collectRecursive walk the same keys to gather event shorts, and
 * apply preloads everything a part references.
 */
package engine;

import adapter.AdaEGL11;
import adapter.AdaResource;
import common.IntList;
import common.ObjectList;
import engine.detail.BufferEntry;
import engine.detail.MemoryBuffer;
import extend.PropertyEntry;

import java.io.DataInputStream;

public class Animation
  implements BufferEntry
{
  /**
   * Animations that keys reference by negative target, where target -1 is entry 0.
   */
  private String[] names;
  /**
   * Sprite sheet paths that keys reference by positive target, where target 1 is entry 0.
   */
  private String[] paths;
  private Part[] parts;
  /**
   * Shared output of resolve and resolveName, so its fields are overwritten by the next call and
   * must be read right after each one.
   */
  private PropertyEntry resolved = new PropertyEntry();
  /**
   * Bytes charged to MemoryBudget by this instance, including the tracks, which add to it from the
   * inner Track constructor; release hands the total back.
   */
  private int memorySize;
  /**
   * Frame count when load last returned this instance; isEvictable compares it with the current
   * frame.
   */
  private int lastUsed;
  private String path;
  private static MemoryBuffer cache = new MemoryBuffer(524288, 1048576);

  static {
    MemoryBudget.addReclaimable(cache);
  }

  public static ObjectList registry = new ObjectList();
  public static IntList queue = new IntList();
  /**
   * Nesting depth of blended parts currently being drawn, shared by every animation.
   */
  public static int blendDepth;
  /**
   * Reused result array of getRect, so each call overwrites the previous result.
   */
  public static int[] colors = new int[4];
  public static int[] scratch = new int[10];

  /**
   * Parses the resource in a fixed order: magic int, name table, path table, then parts. Any
   * failure, including a wrong magic number, is printed and rethrown as an EngineException.
   */
  private Animation(String path) {
    try {
      DataInputStream stream = new DataInputStream(AdaResource.getResourceContent(path));
      int magic = stream.readInt();
      if (magic != 140)
        throw new RuntimeException();
      names = new String[stream.readShort()];
      for (int n = 0; n < names.length; n++) {
        names[n] = stream.readUTF();
        // Each name is charged names.length * 2 + 44 bytes, so 3 names cost 50 each, 150 in all.
        int entryMemory = names.length * 2 + 44;
        memorySize += entryMemory;
        MemoryBudget.allocateMemory(entryMemory);
      }
      paths = new String[stream.readShort()];
      for (int n = 0; n < paths.length; n++)
        paths[n] = stream.readUTF();
      parts = new Part[stream.readShort()];
      for (int n = 0; n < parts.length; n++)
        parts[n] = new Part(stream);
      this.path = path;
      stream.close();
    } catch (Exception ex) {
      ex.printStackTrace(System.out);
      throw new EngineException(1, "Don't load animation " + path);
    }
  }

  /**
   * Cache hit and miss both refresh lastUsed, so an animation used during a frame cannot be
   * evicted until a later frame.
   */
  public static Animation load(String resource) {
    Animation result = (Animation)cache.get(resource);
    if (result == null) {
      result = new Animation(resource);
      result.lastUsed = GameApp.getFrameCount();
      cache.add(result);
    } else {
      result.lastUsed = GameApp.getFrameCount();
    }
    return result;
  }

  /**
   * Nested blended parts must pair each enable with a disable. Only the outermost enable switches
   * to additive blending (SRC_ALPHA, ONE), and only the last disable, going from depth 1 to 0,
   * restores normal alpha blending.
   */
  private static void setBlend(AdaEGL11 gl, boolean enable) {
    if (enable) {
      if (blendDepth == 0)
        gl.glBlendFunc(AdaEGL11.GL_SRC_ALPHA, AdaEGL11.GL_ONE);
      blendDepth += 1;
    } else {
      if (blendDepth == 1)
        gl.glBlendFunc(AdaEGL11.GL_SRC_ALPHA, AdaEGL11.GL_ONE_MINUS_SRC_ALPHA);
      blendDepth -= 1;
    }
  }

  /**
   * Maps a referenced path and frame through caller mappings, defaulting to the inputs when
   * nothing matches. Entries are checked in order and the first match decides. An entry whose
   * index equals the frame replaces both text and value, while an entry with a negative index
   * replaces only the text.
   */
  private void resolve(String path, int frame, ObjectList mappings)
  {
    resolved.text = path;
    resolved.value = frame;
    if ((mappings == null) || (mappings.size() < 1)) {
      return;
    }
    for (int i = 0; i < mappings.size(); i++) {
      PropertyEntry mapping = (PropertyEntry)mappings.get(i);
      if (path.hashCode() != mapping.name.hashCode()) continue;
      if (frame == mapping.index) {
        resolved.text = mapping.text;
        resolved.value = mapping.value;
        return;
      }
      if (mapping.index < 0) {
        resolved.text = mapping.text;
        return;
      }
    }
  }

  /**
   * Same lookup as resolve but for the text alone; the first matching entry wins.
   */
  private void resolveName(String resource, ObjectList mappings) {
    resolved.text = resource;
    if ((mappings == null) || (mappings.size() < 1)) {
      return;
    }
    for (int i = 0; i < mappings.size(); i++) {
      PropertyEntry mapping = (PropertyEntry)mappings.get(i);
      if (resource.hashCode() != mapping.name.hashCode()) continue;
      resolved.text = mapping.text;
      return;
    }
  }

  /**
   * Keys are 11 floats each: keyframe, target, index, tx, ty, sx, sy, rotation, alpha, frame
   * offset and curve offset. Keys with a negative index are skipped. Target 0 applies a part of
   * this animation, a negative target loads and applies another animation, and a positive target
   * preloads a sprite sheet.
   */
  private void applyTracks(float[] trackData, ObjectList mappings) {
    for (int i = 0; i < trackData.length; i += 11) {
      int target = (int)trackData[(i + 1)];
      int index = (int)trackData[(i + 2)];
      if (index < 0) continue; if (target <= 0)
      {
        if (target < 0) {
          resolve(names[(-target - 1)], index, mappings);
          load(resolved.text).apply(resolved.value, mappings);
        } else {
          apply(index, mappings); }
      } else { resolveName(paths[(target - 1)], mappings);
        SpriteSheet.load(resolved.text);
      }
    }
  }

  public static void clearCache()
  {
    cache.clear();
  }

  @Override
  public int getSize() {
    return memorySize;
  }

  public int getPriority(int part)
  {
    return parts[part].priority;
  }

  /**
   * Passing -1 as part walks every part; any other value walks only that part.
   */
  public void apply(int part, ObjectList mappings)
  {
    for (int p = 0; p < parts.length; p++)
    {
      if ((part != p) && (part != -1)) {
        continue;
      }

      for (int base = 0; base < parts[p].tracks.length; base++) {
        Track[] layers = parts[p].tracks[base];
        for (int l = 0; l < layers.length; l++)
          applyTracks(layers[l].keys, mappings);
      }
    }
  }

  /**
   * Pushes a matrix only when there is an offset or a transform, and pops it after drawing. xform
   * 2 flips both axes, 4 mirrors horizontally and 6 mirrors vertically. Any other nonzero value
   * still pushes but applies no scale.
   */
  public void drawTransformed(AdaEGL11 gl, int part, int base, int frame, int x, int y, int xform, ObjectList mappings)
  {
    boolean pushed = (x != 0) || (y != 0) || (xform != 0);
    if (pushed) {
      gl.pushMatrix();
      gl.translate(x, y, 0.0F);
      switch (xform)
      {
      case 2:
        gl.scale(-1.0F, -1.0F, 1.0F);
        break;
      case 4:
        gl.scale(-1.0F, 1.0F, 1.0F);
        break;
      case 6:
        gl.scale(1.0F, -1.0F, 1.0F);
      }
    }
    drawPart(gl, part, base, frame, mappings);
    if (pushed) gl.popMatrix();
  }

  /**
   * Same as drawTransformed without the translation, so the matrix is pushed only for a nonzero
   * xform.
   */
  public void drawMirrored(AdaEGL11 gl, int part, int base, int frame, int xform, ObjectList mappings)
  {
    boolean pushed = xform != 0;
    if (pushed) {
      gl.pushMatrix();
      switch (xform)
      {
      case 2:
        gl.scale(-1.0F, -1.0F, 1.0F);
        break;
      case 4:
        gl.scale(-1.0F, 1.0F, 1.0F);
        break;
      case 6:
        gl.scale(1.0F, -1.0F, 1.0F);
      }
    }
    drawPart(gl, part, base, frame, mappings);
    if (pushed) gl.popMatrix();
  }

  /**
   * Draws one part at the given frame. A base of -1 draws every base and any other value draws
   * only that base. Layers run from last to first, so higher layers are drawn first and lower
   * layers end up on top.
   */
  public void drawPart(AdaEGL11 gl, int part, int base, int frame, ObjectList mappings)
  {
    if (parts[part].blended)
      setBlend(gl, true);
    for (int b = 0; b < parts[part].tracks.length; b++) {
      if ((base != -1) && (b != base)) {
        continue;
      }
      Track[] layers = parts[part].tracks[b];
      for (int l = layers.length - 1; l >= 0; l--) {
        int total = layers[l].count;
        // A looping layer with more than one frame wraps and any other layer holds its last frame:
        // with 10 frames, frame 23 becomes 3 when looping and 9 otherwise.
        int effective = (parts[part].looping) && (total > 1) ? frame % total : Math.min(frame, total - 1);
        // A negative result means no key lies at or before the frame, so the layer draws nothing
        // yet.
        int k = layers[l].findKey(effective);
        if (k < 0) {
          continue;
        }
        float[] data = layers[l].keys;
        int keyframe = (int)data[(k + 0)];
        int target = (int)data[(k + 1)];
        int index = (int)data[(k + 2)];
        if (index < 0) {
          continue;
        }

        float tx = data[(k + 3)];
        float ty = data[(k + 4)];
        float sx = data[(k + 5)];
        float sy = data[(k + 6)];
        float r = data[(k + 7)];
        float a = data[(k + 8)];
        int order = (int)data[(k + 9)];

        int c = (int)data[(k + 10)];
        // Frames elapsed since the key, which drives the curve terms below.
        int delta = effective - keyframe;
        // Velocity and acceleration terms per animated property
        if (c >= 0) {
          float[] curves = layers[l].curves;
          // Each property gains velocity * delta + acceleration * delta² / 2: with delta 4,
          // velocity 2 and acceleration 1, tx grows by 8 + 8 = 16.
          float ds = delta * delta * 0.5F;
          if (curves[(c + 0)] != 0.0F) tx += curves[(c + 0)] * delta;
          if (curves[(c + 1)] != 0.0F) tx += curves[(c + 1)] * ds;
          if (curves[(c + 2)] != 0.0F) ty += curves[(c + 2)] * delta;
          if (curves[(c + 3)] != 0.0F) ty += curves[(c + 3)] * ds;
          if (curves[(c + 4)] != 0.0F) sx += curves[(c + 4)] * delta;
          if (curves[(c + 5)] != 0.0F) sx += curves[(c + 5)] * ds;
          if (curves[(c + 6)] != 0.0F) sy += curves[(c + 6)] * delta;
          if (curves[(c + 7)] != 0.0F) sy += curves[(c + 7)] * ds;
          if (curves[(c + 8)] != 0.0F) r += curves[(c + 8)] * delta;
          if (curves[(c + 9)] != 0.0F) r += curves[(c + 9)] * ds;
          if (curves[(c + 10)] != 0.0F) a += delta * curves[(c + 10)];
          if (curves[(c + 11)] != 0.0F) a += curves[(c + 11)] * ds;

        }

        gl.pushMatrix();
        float r1 = 0.0F; float g1 = 0.0F; float b1 = 0.0F; float a1 = 0.0F;
        // Alpha multiplies the current color alpha and the original color is restored after
        // drawing, so nested parts compound: 0.5 inside 0.5 gives 0.25.
        if (a != 1.0F) {
          float[] c1 = gl.getColor();
          r1 = c1[0]; g1 = c1[1]; b1 = c1[2]; a1 = c1[3];
          gl.glColor4f(r1, g1, b1, a1 * a);
        }
        if ((tx != 0.0F) || (ty != 0.0F)) gl.translate(tx, ty, 0.0F);
        if (r != 0.0F) gl.rotate(r, 0.0F, 0.0F, 1.0F);
        if ((sx != 1.0F) || (sy != 1.0F)) gl.scale(sx, sy, 0.0F);

        if (target <= 0) {
          // A looping layer passes its wrapped frame to the child and any other layer passes the
          // raw frame. The child frame is that value minus the keyframe plus the key's frame
          // offset.
          int offset = (parts[part].looping) && (total > 1) ? effective : frame;
          if (target < 0) {
            resolve(names[(-target - 1)], index, mappings);
            // resolved.text and resolved.value are read as arguments before the nested draw runs
            // resolve again.
            load(resolved.text).drawPart(gl, resolved.value, -1, offset - keyframe + order, mappings);
          } else {
            drawPart(gl, index, -1, offset - keyframe + order, mappings);
          }
        } else {
          resolve(paths[(target - 1)], index, mappings);
          SpriteSheet.load(resolved.text).drawFrameQuad(gl, resolved.value);
        }

        // Color and matrix are restored per key, so siblings don't inherit each other's alpha or
        // transform.
        if (a != 1.0F) gl.glColor4f(r1, g1, b1, a1);
        gl.popMatrix();
      }
    }
    // Matches the enable above so blendDepth returns to where it was.
    if (parts[part].blended)
      setBlend(gl, false);
  }

  /**
   * Adds to into the events of a part at a frame, first from every nested part of this or another
   * animation, following references to any depth, then from the part's own timed events.
   */
  public void collect(IntList into, int part, int frame)
  {
    for (int b = 0; b < parts[part].tracks.length; b++) {
      Track[] layers = parts[part].tracks[b];
      for (int l = layers.length - 1; l >= 0; l--) {
        int total = layers[l].count;
        int effective = (parts[part].looping) && (total > 1) ? frame % total : Math.min(frame, total - 1);
        int k = layers[l].findKey(effective);
        if (k < 0) {
          continue;
        }
        float[] data = layers[l].keys;
        int keyframe = (int)data[(k + 0)];
        int target = (int)data[(k + 1)];
        int index = (int)data[(k + 2)];
        if (index < 0)
        {
          continue;
        }

        // Slot 9 of the key, the same frame offset that drawPart adds.
        int c = k + 9;
        int offset = (int)data[c];

        if (target <= 0) {
          Animation anim = target == 0 ? this : load(names[(-target - 1)]);
          int time = (parts[part].looping) && (total > 1) ? effective : frame;
          anim.collect(into, index, time - keyframe + offset);
        }
      }
    }

    // Each entry header holds the frame in the high bits and the group count in the low six bits
    short[] events = parts[part].timedEvents;
    for (int i = 0; i < events.length; )
    {
      // A header of 3074 means frame 3 with 2 groups, so 10 shorts follow it. Headers must be in
      // rising frame order, because the scan stops at the first later frame.
      int moment = events[i] >>> 10;
      int count = events[i] & 0x3F;
      if (moment > frame) break;
      if (moment == frame) {
        for (int j = 0; j < count * 5; j++)
          into.add(events[(i + j + 1)]);
        break;
      }
      i += count * 5 + 1;
    }
  }

  /**
   * Like collect but reads frameEvents, and a true propagate descends exactly one level because
   * the nested call passes false.
   */
  public void collectRecursive(IntList into, int part, int frame, boolean propagate)
  {
    for (int b = 0; b < parts[part].tracks.length; b++) {
      Track[] layers = parts[part].tracks[b];
      for (int l = layers.length - 1; l >= 0; l--) {
        int total = layers[l].count;
        int effective = (parts[part].looping) && (total > 1) ? frame % total : Math.min(frame, total - 1);
        int k = layers[l].findKey(effective);
        if (k < 0) {
          continue;
        }
        float[] data = layers[l].keys;
        int keyframe = (int)data[(k + 0)];
        int target = (int)data[(k + 1)];
        int index = (int)data[(k + 2)];
        if (index < 0)
        {
          continue;
        }
        int c = k + 9;
        int offset = (int)data[c];

        if ((target <= 0) && (propagate)) {
          Animation anim = target == 0 ? this : load(names[(-target - 1)]);
          int time = (parts[part].looping) && (total > 1) ? effective : frame;
          anim.collectRecursive(into, index, time - keyframe + offset, false);
        }
      }
    }

    short[] events = parts[part].frameEvents;
    for (int i = 0; i < events.length; )
    {
      // Here the frame sits above the low six bits: a header of 130 means frame 2, followed by 2
      // shorts.
      int moment = events[i] >>> 6;
      int count = events[i] & 0x3F;
      if (moment > frame) break;
      if (moment == frame) {
        for (int j = 0; j < count; j++)
          into.add(events[(i + j + 1)]);
        break;
      }
      i += count + 1;
    }
  }

  @Override
  public boolean isEvictable()
  {
    // True once a later frame has begun without load returning this instance.
    return lastUsed < GameApp.getFrameCount();
  }

  public boolean isLooping(int part)
  {
    return parts[part].looping;
  }

  @Override
  public void release()
  {
    // Drops the parsed data and returns the charged bytes; the instance must not be drawn
    // afterwards.
    paths = null;
    names = null;
    parts = null;
    MemoryBudget.returnMemory(memorySize);
    memorySize = 0;
  }

  public int[] getRect(int part)
  {
    short[] r = parts[part].rect;
    colors[0] = r[0];
    colors[1] = r[1];
    colors[2] = r[2];
    colors[3] = r[3];
    return colors;
  }

  public int getPartCount() {
    return parts.length;
  }

  @Override
  public boolean equals(Object o) {
    // Compares the stored path with the argument, so an instance equals its resource path string.
    return path.equals(o);
  }

  /**
   * Inner class, so parsing reads the enclosing animation's stream in order. The field order is:
   * base count, then for each base a track count and its tracks, rect, looping, priority, frame
   * events, timed events and blended.
   */
  private final class Part {
    public boolean blended;
    public boolean looping;
    public int priority;
    public short[] rect;
    public short[] frameEvents;
    public short[] timedEvents;
    public Animation.Track[][] tracks;

    public Part(DataInputStream stream)
      throws Exception
    {
      int lens = stream.readShort();
      tracks = new Animation.Track[lens][];
      for (int i = 0; i < lens; i++) {
        tracks[i] = new Animation.Track[stream.readShort()];
        for (int j = 0; j < tracks[i].length; j++)
          tracks[i][j] = new Animation.Track(stream);
      }
      rect = new short[4];
      for (int i = 0; i < 4; i++)
        rect[i] = stream.readShort();
      looping = stream.readBoolean();
      priority = stream.readShort();
      int count = stream.readShort();
      frameEvents = new short[count];
      for (int i = 0; i < count; i++)
        frameEvents[i] = stream.readShort();
      count = stream.readShort();
      timedEvents = new short[count];
      for (int i = 0; i < count; i++)
        timedEvents[i] = stream.readShort();
      blended = stream.readBoolean();
    }
  }

  /**
   * Inner class so its constructor adds the size of its float arrays to the enclosing memorySize,
   * 4 bytes per float.
   */
  private final class Track {
    /**
     * Frame length of the layer, used for wrapping and clamping.
     */
    public int count;
    public float[] keys;
    public float[] curves;

    public Track(DataInputStream stream) throws Exception {
      count = stream.readShort();

      // The stored count is of keys, each taking 11 floats.
      keys = new float[stream.readShort() * 11];
      int memory = keys.length * 4;
      memorySize += memory;
      MemoryBudget.allocateMemory(memory);
      for (int j = 0; j < keys.length; j++)
        keys[j] = stream.readFloat();

      curves = new float[stream.readShort()];
      memory = curves.length * 4;
      memorySize += memory;
      MemoryBudget.allocateMemory(memory);
      for (int j = 0; j < curves.length; j++)
        curves[j] = stream.readFloat();
    }

    // Returns the exact key, otherwise the last key before the given frame
    public int findKey(int delta)
    {
      int i = 0;
      for (i = 0; i < keys.length; i += 11) {
        if (keys[i] == delta)
          return i;
        if (keys[i] > delta) {
          break;
        }
      }
      // Stepping back one key gives the last key before the frame; when the first key is already
      // later, or there are no keys, this yields -11.
      i -= 11;
      return i;
    }
  }
}
