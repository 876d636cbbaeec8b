/*
 * Holds one named, indexed event with its text and integer value, matched by
 * AnimationPlayer.setEvent on name and index.
 */
package extend;

public class PropertyEntry {
   public PropertyEntry() {
   }

   public PropertyEntry(String name, int index, String text, int value) {
      this.name = name;
      this.index = index;
      this.text = text;
      this.value = value;
   }

   public int index;
   public String name;
   public String text;
   public int value;
}
