/*
 * Keeps a fixed table of 64 color slots and thin typed accessors over script interpreter globals,
 * which all setters pass through one shared ScriptValue.
 */
package engine;

import engine.detail.Color;
import engine.detail.ScriptValue;

public final class Settings
{
  /**
   * Slots 0 and 1 start as colors 0 and 16777215; the rest are created as color 0 on first access,
   * and slots outside 0 to 63 throw.
   */
  private static Color[] values;
  /**
   * Reused for every setter, so each write refills this single object before handing it to
   * setGlobal.
   */
  private static ScriptValue holder;

  public static Color getSlot(int slot)
  {
    if (values[slot] == null) {
    	values[slot] = new Color(0);
    }

    return values[slot];
  }

  public static void setSlot(int slot, int value) {
    if (values[slot] == null)
    {
    	values[slot] = new Color(0);
    }
    values[slot].setColor(value);
  }

  public static void setInt(String key, int value) {
    holder.setNumber(value);
    ScriptInterpreter.setGlobal(key, holder);
  }

  public static void setString(String key, String value) {
    holder.setString(value);
    ScriptInterpreter.setGlobal(key, holder);
  }

  public static void setBool(String key, boolean value) {
    holder.setBoolean(value);
    ScriptInterpreter.setGlobal(key, holder);
  }
  
  /**
   * Missing globals read as false, 0 or null in these getters.
   */
  public static boolean getBool(String key){
	  ScriptValue value = ScriptInterpreter.getGlobal(key);
	  return value != null ? value.isTrue() : false;
  }

  public static int getInt(String key) {
	  ScriptValue value = ScriptInterpreter.getGlobal(key);
    return value != null ? value.getNumber() : 0;
  }

  public static String getString(String key) {
	  ScriptValue value = ScriptInterpreter.getGlobal(key);
    return value != null ? value.getString() : null;
  }

  public static ScriptValue getHolder(String key) {
    return ScriptInterpreter.getGlobal(key);
  }

  public static void remove(String key) {
    ScriptInterpreter.removeGlobal(key);
  }

  static {
    values = new Color[64];

    values[0] = new Color(0);
    values[1] = new Color(16777215);

    holder = new ScriptValue();
  }
}
