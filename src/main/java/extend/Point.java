/*
 * Holds a float x and y; set narrows double inputs to float.
 */
package extend;

public class Point {
   public float x;
   public float y;

   @Override
   public String toString() {
      return "x=" + this.x + ", y=" + this.y;
   }

   public void set(double x, double y) {
      this.x = (float)x;
      this.y = (float)y;
   }
}
