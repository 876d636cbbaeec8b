/*
 * Prints each message to standard output, prefixed in brackets with the current time in seconds.
 */
package extend;

import common.CommonUtil;

public class Logger {
   private static StringBuffer sb = new StringBuffer();

   public static void log(String message) {
      sb.setLength(0);
      sb.append("[").append(CommonUtil.currentTimeSeconds()).append("] ").append(message);
      System.out.println(sb.toString());
   }
}
