/*
 * Turns an animation, or a bare rectangle, into a touch button whose state (0 idle, 1 pressed, 2
 * dragged, 3 clicked, 4 disabled) is stepped by handleInput each frame. Each state is mapped
 * through stateFrames to an animation sequence and an optional sound. draw copies the current
 * render matrix so that isTouchInside can map touches back into the button's local space, so draw
 * should run before input is handled. Static fields let at most one button hold focus, and
 * releasePending keeps hasFocus true until the next updateFocus after that button lets go.
 */
package extend;

import adapter.AdaEGL11;

import common.IntList;
import engine.Animation;
import engine.Music;
import engine.RenderQueue;
import engine.ScriptInterpreter;
import engine.SpriteSheet;

public class Button2 {
   /**
    * The only button allowed to change state; other buttons ignore input until this is cleared.
    */
   private static Button2 focused;
   private static IntList frameData = new IntList();
   private static boolean releasePending;
   private static Point screenPoint = new Point();
   private static Point localPoint = new Point();
   private boolean disabled;
   // animation sequence shown for each button state
   private int[] stateFrames;
   private int currentState;
   public AnimationPlayer animation;
   private int localX;
   private int localY;
   private int offsetX;
   private int offsetY;
   private boolean hovered;
   private boolean wasTouched;
   private int[] bounds;
   private String[] soundNames;
   private Transform transform = new Transform();
   private int state = 0;

   public static void updateFocus() {
      // Focus is dropped only when no touch is active and no release happened since the last call;
      // the flag is reset either way.
      if(engine.Touch.getState() == 0 && !releasePending) {
         focused = null;
      }

      releasePending = false;
   }

   private String soundFileName(int soundId) {
      String fileName = "";

      // pads the id with leading zeros; an id of 0 or below pads as 1 does, so 0 gives "0000.wav"
      for(int digits = Math.max(soundId, 1); digits < 1000; digits *= 10) {
         fileName = fileName + "0";
      }

      return fileName + soundId + ".wav";
   }

   private void setState(int state) {
      // Nothing happens when the mapped sequence is already showing, so repeated calls neither
      // restart the animation nor replay the sound; sounds are skipped while dragged (state 2).
      if(this.currentState != this.stateFrames[state]) {
         this.currentState = this.stateFrames[state];
         if(this.soundNames != null && this.soundNames[state] != null && this.state != 2) {
            Music.playSound(this.soundNames[state], false);
         }

         if(this.animation != null) {
            this.animation.setSequence(this.stateFrames[state]);
         }

      }
   }

   public static boolean hasFocus() {
      return focused != null || releasePending;
   }

   private boolean isTouchInside(boolean widened) {
      screenPoint.set(engine.Touch.getX(), engine.Touch.getY());
      this.transform.transformPoint(screenPoint, localPoint);
      this.localX = (int)localPoint.x;
      this.localY = (int)localPoint.y;
      // bounds holds x, y, width and height; widened adds 32 on every side, so bounds 0,0,100,40
      // accept a local x strictly between -32 and 132.
      return this.localX > this.bounds[0] - (widened?32:0) && this.localX < this.bounds[0] + this.bounds[2] + (widened?32:0) && this.localY > this.bounds[1] - (widened?32:0) && this.localY < this.bounds[1] + this.bounds[3] + (widened?32:0);
   }

   private void changeState(int state) {
      // Another button's focus blocks this change. Entering 0 hands focus back and sets
      // releasePending; any other state takes focus.
      if(focused == this || focused == null) {
         if(state == 0) {
            if(focused == this) {
               releasePending = true;
               focused = null;
            }
         } else {
            focused = this;
         }

         // a release right after a click keeps the current frame
         boolean skipState = this.state == 3 && state == 0;
         this.state = state;
         if(!skipState) {
            switch(this.state) {
            case 1:
               this.setState(1);
               break;
            case 2:
               // While dragged, the pressed look shows only when the touch is still within the
               // widened bounds.
               this.setState(this.hovered?1:0);
               break;
            default:
               this.setState(state);
            }
         }

      }
   }

   public int handleInput(ScriptInterpreter interpreter) {
      // Once a non-looping pass ends, or with no animation or a single frame, an idle button is
      // set back to the sequence for state 0.
      if(this.animation == null || this.animation.advance() || this.animation.frameCount == 1) {
         if(this.state == 0) {
            this.setState(0);
         }
      }

      if(this.disabled) {
         return 0;
      } else {
         int touchState = 0;
         // In state 3 the touch is read as 0, so the next call returns the button to 0 while
         // skipState keeps the click frame.
         if(interpreter.isIdle() && this.state != 3) {
            touchState = engine.Touch.getState();
         }

         if(touchState == 0) {
            // Letting go while pressed, or while dragged inside, is a click (3); any other release
            // goes idle.
            if(this.state != 1 && (this.state != 2 || !this.hovered)) {
               this.changeState(0);
            } else {
               this.changeState(3);
            }

            this.wasTouched = false;
         }

         if(touchState == 1) {
            // wasTouched limits presses to the first call with touch state 1 after a release, and
            // that press only counts when idle and inside the exact bounds.
            if(this.state == 0 && !this.wasTouched && this.isTouchInside(false)) {
               this.changeState(1);
            }

            this.wasTouched = true;
         }

         if(touchState == 2 && (this.state == 1 || this.state == 2)) {
            this.hovered = this.isTouchInside(true);
            this.changeState(2);
         }

         return this.state;
      }
   }

   public void setOffset(int offsetX, int offsetY) {
      if(this.offsetX != offsetX || this.offsetY != offsetY) {
         // bounds always include the offset, so the old offset is taken out before the new one is
         // added.
         this.bounds[0] -= this.offsetX;
         this.bounds[1] -= this.offsetY;
         this.offsetX = offsetX;
         this.offsetY = offsetY;
         this.bounds[0] += this.offsetX;
         this.bounds[1] += this.offsetY;
      }

   }

   public void draw(AdaEGL11 egl) {
      // Saves the matrix in use at draw time for the next hit test.
      this.transform.copyFrom(RenderQueue.currentMatrix);
      if(this.animation != null) {
         this.animation.getSprite().drawTransformed(egl, this.animation.sequence, -1, this.animation.frame, this.offsetX, this.offsetY, this.animation.anchor, this.animation.events);
      }

   }

   public void setProperty(String name, String text) {
      if(this.animation != null) {
         this.animation.setEventText(name, text);
      }

   }

   public void setDisabled(boolean disabled) {
      if(this.disabled != disabled) {
         this.disabled = disabled;
         if(disabled) {
            // Disabled shows stateFrames[4]; enabling returns to 0, and a focused button gives up
            // focus.
            this.state = 4;
         } else {
            this.state = 0;
         }

         this.setState(this.state);
         if(focused == this) {
            focused = null;
         }

      }
   }

   public Button2(String animationName, int stateCount, int anchor) {
      this(animationName, stateCount, 0, 0, anchor);
   }

   public Button2(int width, int height, int alignment, int anchor) {
      this((String)null, 4, 0, 0, anchor);
      this.bounds[0] = SpriteSheet.frameOffsetX(alignment, width);
      this.bounds[1] = SpriteSheet.frameOffsetY(alignment, height);
      this.bounds[2] = width;
      this.bounds[3] = height;
      this.setOffset(0, 0);
   }

   public Button2(String animationName, int stateCount, int x, int y, int anchor) {
      this.bounds = new int[4];
      if(animationName != null) {
         this.animation = new AnimationPlayer(animationName, -1, anchor);
         this.animation.setSequence(0);
         frameData.clear();
         Animation sprite = this.animation.getSprite();
         // Entries 1 to 4 of the collected data become the bounds, and the first value collected
         // for each state names that state's sound file.
         sprite.collect(frameData, 0, 0);

         for(int i = 1; i < 5; ++i) {
            this.bounds[i - 1] = frameData.get(i);
         }

         this.soundNames = new String[5];

         for(int i = 0; i < stateCount; ++i) {
            frameData.clear();
            sprite.collectRecursive(frameData, i, 0, false);
            if(frameData.size() >= 1) {
               int soundId = frameData.get(0);
               this.soundNames[i] = this.soundFileName(soundId);
            }
         }
      }

      // Maps states 0 to 4 to sequences; with fewer sequences, several states share one.
      switch(stateCount) {
      case 1:
         this.stateFrames = new int[]{0, 0, 0, 0, 1};
         break;
      case 2:
         this.stateFrames = new int[]{0, 1, 0, 0, 2};
         break;
      case 3:
      case 4:
         this.stateFrames = new int[]{0, 1, 0, 2, 3};
      }

      int left = this.bounds[0];
      int top = this.bounds[1];
      //2旋转180度
      //4水平翻转
      //6垂直翻转
      switch(anchor) {
      // Mirrors the box around the origin: left 10 with width 30, spanning 10 to 40, becomes -40,
      // spanning -40 to -10.
      case 2:
         this.bounds[0] = -left - this.bounds[2];
         this.bounds[1] = -top - this.bounds[3];
         break;
      case 4:
         this.bounds[0] = -left - this.bounds[2];
         break;
      case 6:
         this.bounds[1] = -top - this.bounds[3];
      }

      this.setOffset(x, y);
   }

   public void setSoundNames(String[] soundNames) {
      this.soundNames = soundNames;
   }

   public void register() {
      RenderQueue.queueButton(this);
   }

   public void release() {
      // A disabled button keeps its state; otherwise this goes idle only if the button holds focus
      // or none does.
      if(this.state != 4) {
         this.changeState(0);
      }

   }

   public int[] getBounds() {
      return this.bounds;
   }
}
