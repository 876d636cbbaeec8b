/*
 * Tracks one touch point as state 0 for up, 1 for pressed and 2 for pressed and moved at least 15
 * pixels from where it went down. On release, previousState keeps the last state so getState can
 * still report it until clearPrevious or resetState.
 */
package engine;

public final class Touch
{
  private static int previousState;
  private static int state;
  private static int x = -1;
  private static int y = -1;
  private static int downX = -1;
  private static int downY = -1;

  public static synchronized void moveTo(int newX, int newY)
  {
    // Pressed at (100,100) and moved to (100,116) differs by 16, so the state becomes 2.
    if ((state == 1) && (
      (Math.abs(downX - newX) >= 15) || (Math.abs(downY - newY) >= 15))) {
      previousState = state;
      state = 2;
    }
    x = newX;
    y = newY;
  }

  public static void reset(){}

  public static synchronized void update(int x, int y, boolean isPressed) {
    // The threshold here is strictly greater than 15, against the last reported point rather than
    // the down point.
    boolean moved = (Math.abs(x - Touch.x) > 15) || (Math.abs(y - Touch.y) > 15);
    Touch.x = x;
    Touch.y = y;

    if ((!isPressed) && (state != 0)) {
      previousState = ((moved) && (state == 1) ? 2 : state);
      state = 0;
    } else {
      if ((isPressed) && (state == 0))
        state = 1;
      // Each pressed update moves the down point, so moveTo measures from the latest pressed
      // sample.
      if (isPressed) {
        downX = x;
        downY = y;
      }
    }
  }

  public static void clearPrevious()
  {
    previousState = 0;
  }

  public static int getState() {
    return (previousState != 0) && (state == 0) ? previousState : state;
  }

  public static int getX() {
    return x;
  }

  public static int getY() {
    return y;
  }

  public static void resetState() {
    state = 0;
    previousState = state;
  }
}
