/*
 * Wraps a double used by script arithmetic: each static operation converts its ScriptValue
 * operands through convertValue and writes the result into the given NumericValue. format turns
 * the value into text cut or zero-padded to a fixed number of decimals.
 */
package extend;

import engine.detail.ScriptValue;

import java.math.BigDecimal;

public class NumericValue {
   public double value;
   private static StringBuffer sb = new StringBuffer();

   public NumericValue(int value) {
      this.value = value;
   }

   public NumericValue(String text) {
      this.value = Double.parseDouble(text);
   }

   /**
    * A NumericValue operand gives its double, a String is parsed by Double.parseDouble and can
    * throw NumberFormatException, and anything else uses the script value's integer number.
    */
   private static double convertValue(ScriptValue scriptValue) {
      Object object = scriptValue.asObject();
      double result;
      if(object != null && object instanceof NumericValue) {
         result = ((NumericValue)object).value;
      } else if(object != null && object instanceof String) {
         result = (new NumericValue((String)object)).value;
      } else {
         result = scriptValue.getNumber();
      }

      return result;
   }

   public static int toInt(NumericValue value) {
      // The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
      return (int)value.value;
   }

   public static String format(NumericValue value, int decimals) {
      String text = String.valueOf(value.value);
      // Scientific notation, as in 1.0E7 or 1.0E-4, is written out in plain digits first.
      if(text.indexOf('E') > 0) {
         text = (new BigDecimal(text)).toPlainString();
         // 1.0E7 becomes 10000000, so .0 is appended to give the loop a separator to find.
         if(text.indexOf('.') < 0) text = text + ".0";
      }
      int length = text.length();
      sb.setLength(0);
      int end = length;
      // pads with zeros up to the requested number of decimals
      for(int i = 0; i < end; ++i) {
         if(i >= length) {
            sb.append('0');
         } else {
            char ch = text.charAt(i);
            // At character 46, decimals of zero or less stop the copy before it; otherwise end
            // moves decimals characters past it, and indexes beyond the text append zeros.
            if(ch == 46) {
               if(decimals <= 0) {
                  break;
               }

               end = i + decimals + 1;
            }

            sb.append(ch);
         }
      }

      return sb.toString();
   }

   public static void add(NumericValue value, ScriptValue operand) {
      value.value += convertValue(operand);
   }

   public static void setSum(NumericValue value, ScriptValue left, ScriptValue right) {
      value.value = convertValue(left) + convertValue(right);
   }

   public static void subtract(NumericValue value, ScriptValue operand) {
      value.value -= convertValue(operand);
   }

   public static void setDifference(NumericValue value, ScriptValue left, ScriptValue right) {
      value.value = convertValue(left) - convertValue(right);
   }

   public static void multiply(NumericValue value, ScriptValue operand) {
      value.value *= convertValue(operand);
   }

   public static void setProduct(NumericValue value, ScriptValue left, ScriptValue right) {
      value.value = convertValue(left) * convertValue(right);
   }

   public static void divide(NumericValue value, ScriptValue operand) {
      // Double division, so dividing by zero yields infinity or NaN rather than throwing.
      value.value /= convertValue(operand);
   }

   public static void setQuotient(NumericValue value, ScriptValue left, ScriptValue right) {
      value.value = convertValue(left) / convertValue(right);
   }

   public static void assign(NumericValue value, ScriptValue operand) {
      value.value = convertValue(operand);
   }

   @Override
   public String toString() {
      return Double.toString(this.value);
   }
}
