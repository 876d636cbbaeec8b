/*
 * Tracks playback of one sequence of a named Animation resource: setSequence loads the resource,
 * applies the stored events to it and reads the loop flag and frame count, then advance or
 * setFrame move the frame index. Events must be set before setSequence, since only that call
 * passes them to the resource.
 */
package extend;

import common.ObjectList;
import engine.Animation;

public class AnimationPlayer {
   public int frameCount;
   public int frame;
   public String resourceName;
   public boolean finished;
   public int sequence;
   public int tag;
   public ObjectList events;
   public int anchor;
   public boolean loop;

   public AnimationPlayer(String resourceName, int sequence, int anchor) {
      this.anchor = anchor;
      this.resourceName = resourceName;
      // A negative sequence skips loading, so frameCount, loop and frame stay at their defaults
      // until setSequence is called.
      if(sequence < 0) {
         this.sequence = sequence;
      } else {
         this.setSequence(sequence);
      }

      this.tag = -1;
   }

   public Animation getSprite() {
      Animation obj = Animation.load(this.resourceName);
      return obj;
   }

   public void setTag(int tag) {
      this.tag = tag;
   }

   /**
    * Entries are keyed by name and index together; a matching pair is updated in place, otherwise
    * a new PropertyEntry is appended.
    */
   public void setEvent(String name, int index, String text, int value) {
      if(this.events == null) {
         this.events = new ObjectList();
      }

      for(int i = 0; i < this.events.size(); ++i) {
         PropertyEntry entry = (PropertyEntry)this.events.get(i);
         if(entry.name.equals(name) && entry.index == index) {
            entry.text = text;
            entry.value = value;
            return;
         }
      }

      PropertyEntry entry = new PropertyEntry(name, index, text, value);
      this.events.add(entry);
   }

   public void setEventText(String name, String text) {
      this.setEvent(name, -1, text, -1);
   }

   public void clearEvents() {
      this.events = null;
   }

   public void setSequence(int sequence) {
      this.sequence = sequence;
      Animation sprite = Animation.load(this.resourceName);
      sprite.apply(sequence, this.events);
      this.loop = sprite.isLooping(sequence);
      this.frameCount = sprite.getPriority(sequence);
      this.frame = 0;
   }

   public void setFrame(int frame) {
      this.frame = frame;
      // Only looping sequences with more than one frame wrap; frame 9 with four frames becomes 1.
      if(frame >= this.frameCount && this.loop && this.frameCount > 1) {
         this.frame %= this.frameCount;
      }

   }

   public boolean advance() {
      this.finished = false;
      ++this.frame;
      // With frameCount 4 and looping, frame 3 steps to 4 and resets to 0; without looping the
      // frame stays past the end and finished is true for this call only.
      if(this.frame >= this.frameCount) {
         if(this.loop) {
            if(this.frameCount > 1) {
               this.frame = 0;
            }
         } else {
            this.finished = true;
         }
      }

      return this.finished;
   }
}
