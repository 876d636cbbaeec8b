/*
 * Keeps script values in named stores: selectStore picks the store that every later call uses,
 * values live in an in-memory map per store name, and load and save move a whole store between
 * that map and a file of the same name. Files hold an int entry count, then for each entry a UTF
 * key and a value written by writeValue.
 */
package extend;

import adapter.AdaResource;

import common.ObjectHashMap;
import common.ObjectList;
import engine.EngineException;
import engine.detail.ScriptValue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public class DataStore {
   private static ObjectHashMap cache = new ObjectHashMap();
   private static String selectedName;

   public static void deleteStore() {
      try {
         checkSelected();
         // Errors, including no selection, are swallowed, so the call then does nothing.
         cache.remove(selectedName);
         AdaResource.deleteFile(selectedName);
      } catch (Exception e) {
      }

   }

   /**
    * Reads one tag byte: 1 boolean, 2 int, 3 UTF string, 5 a short count followed by that many
    * values read recursively; any other tag gives null.
    */
   private static void readValue(ScriptValue value, DataInputStream stream) throws IOException {
      byte type = stream.readByte();
      switch(type) {
      case 1:
         value.setBoolean(stream.readBoolean());
         break;
      case 2:
         value.setNumber(stream.readInt());
         break;
      case 3:
         value.setString(stream.readUTF());
         break;
      case 5:
         short count = stream.readShort();
         ObjectList list = new ObjectList();

         for(int i = 0; i < count; ++i) {
            ScriptValue element = new ScriptValue();
            readValue(element, stream);
            list.add(element);
         }

         value.setArray(list);
         break;
      default:
         value.setNull();
      }

   }

   /**
    * Mirrors readValue; types outside 1, 2, 3 and 5 are written as tag 0 and read back as null.
    * Array length is written as a 16-bit short.
    */
   private static void writeValue(ScriptValue value, DataOutputStream stream) throws IOException {
      int type = value.getType();
      switch(type) {
      case 1:
         stream.writeByte(1);
         stream.writeBoolean(value.isTrue());
         break;
      case 2:
         stream.writeByte(2);
         stream.writeInt(value.getNumber());
         break;
      case 3:
         stream.writeByte(3);
         stream.writeUTF(value.getString());
         break;
      case 5:
         stream.writeByte(5);
         ObjectList list = value.getArray();
         stream.writeShort(list.size());

         for(int i = 0; i < list.size(); ++i) {
            writeValue((ScriptValue)list.get(i), stream);
         }

         return;
      default:
         stream.writeByte(0);
         return;
      }

   }

   public static void setValue(String name, ScriptValue value) {
      checkSelected();
      ObjectHashMap values = (ObjectHashMap)cache.get(selectedName);
      if(values == null) {
         values = new ObjectHashMap();
         cache.put(selectedName, values);
      }

      // Stores a new ScriptValue built from value, creating the store's map on first use.
      values.put(name, new ScriptValue(value));
   }

   public static boolean selectStore(String name) {
      if(name == null) {
         throw new EngineException(2, "Data name isn\'t null");
      } else {
         selectedName = name;
         // Only reports whether a file already exists; nothing is loaded here.
         return AdaResource.fileIsExist(name);
      }
   }

   public static ScriptValue getValue(String name) {
      checkSelected();
      // The store's map exists only after load or setValue for this name; before that the cache
      // lookup is null.
      return (ScriptValue)((ObjectHashMap)cache.get(selectedName)).get(name);
   }

   public static boolean load() {
      checkSelected();
      return loadFromFile(selectedName);
   }

   public static void removeValue(String name) {
      checkSelected();
      ((ObjectHashMap)cache.get(selectedName)).remove(name);
   }

   public static boolean save() {
      checkSelected();
      return saveToFile(selectedName);
   }

   private static void checkSelected() {
      if(selectedName == null) {
         throw new EngineException(2, "Haven\'t select data");
      }
   }

   private static boolean loadFromFile(String fileName) {
      ObjectHashMap values = new ObjectHashMap();
      // The empty map replaces any cached values before reading, so a missing or unreadable file
      // leaves the store empty and returns false; entries read before a failure stay.
      cache.put(fileName, values);
      if(AdaResource.fileIsExist(fileName)) {
         try {
            DataInputStream stream = new DataInputStream(AdaResource.getFileContent(fileName));
            int count = stream.readInt();

            for(int i = 0; i < count; ++i) {
               String key = stream.readUTF();
               ScriptValue value = new ScriptValue();
               readValue(value, stream);
               values.put(key, value);
            }

            stream.close();
            return true;
         } catch (Exception e) {
            ;
         }
      }
      return false;
   }

   private static boolean saveToFile(String fileName) {
      // A store with no map makes the write fail and return false; 7168 is only the initial buffer
      // size.
      ObjectHashMap values = (ObjectHashMap)cache.get(fileName);

      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream(7168);
         DataOutputStream stream = new DataOutputStream(buffer);
         Enumeration keys = values.keys();
         stream.writeInt(values.size());

         while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            stream.writeUTF(key);
            writeValue((ScriptValue)values.get(key), stream);
         }

         // The file is written in one call, only after the whole store has been encoded.
         AdaResource.setFileContent(fileName, buffer.toByteArray(), false);
         return true;
      } catch (Exception e) {
         return false;
      }
   }
}
