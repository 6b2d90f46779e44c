/*
 * Static helpers for text formatting, number parsing, simple tokenizing, bitmap drawing and hex
 * dumps of byte arrays. The parsing helpers return 0 on any failure instead of throwing. The hex
 * dump builds each line from toHex and dumpchar, and dumpchar decodes Shift_JIS bytes, including
 * two-byte pairs.
 */
package net.torrario.avg.aqua_gp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class TF {

  /**
   * Left-pads a non-negative number with spaces to keta characters, e.g. toStr(7, 3) gives "  7";
   * negative numbers and numbers already at least keta long are returned unpadded.
   */
  public static String toStr(int n, int keta) {
    String result = "" + n;
    if (n >= 0) {
      for (int i = result.length(); i < keta; i++) {
        result = " " + result;
      }
    }
    return result;
  }
  /**
   * Same as toStr but pads with zeros, e.g. toStr0(7, 3) gives "007"; a negative number is never
   * padded.
   */
  public static String toStr0(int n, int keta) {
    String result = "" + n;
    if (n >= 0) {
      for (int i = result.length(); i < keta; i++) {
        result = "0" + result;
      }
    }
    return result;
  }

  /**
   * Fills digits right to left from the low 4 bits each round, so bits beyond digit*4 are dropped,
   * e.g. toHex(0x12345, 4) gives "2345" and toHex(255, 4) gives "00ff".
   */
  public static String toHex(int num, int digit) {
    byte[] tmp = new byte[digit];
    for (int i = digit - 1; i >= 0; i--) {
      tmp[i] = '0';
      tmp[i] = (byte)((num & 0xF) + '0');
      // Shifts values 10 to 15 from the characters after '9' to 'a' to 'f'.
      if (tmp[i] > '9') { tmp[i] += 'a' - '9' - 1; }
      num = num >> 4;
    }
    return new String(tmp);
  }

  public static int strToInt(String str) {
    try  {
      if (str.length() > 2 && "0x".equals(str.substring(0, 2))) {
        // Parses as long and then casts, so "0xffffffff" becomes -1 instead of failing.
        return (int)Long.parseLong(str.substring(2, str.length()), 16);
      }
      return Integer.valueOf(str).intValue();
    }
    catch (Exception e) {
      return 0;
    }
  }
  public static float strToFloat(String str) {
    try  {
      if (str.length() > 2 && "0x".equals(str.substring(0, 2))) {
        // A "0x" value is read as an integer, so hex text cannot carry a fractional part.
        return (int)Long.parseLong(str.substring(2, str.length()), 16);
      }
      return Float.valueOf(str).floatValue();
    }
    catch (Exception e) {
      return 0.0f;
    }
  }

  /**
   * Returns the index of the first character at or after i that is not a space or tab, or the
   * string length; with skipWord it steps through space-separated tokens.
   */
  public static int skipSpace(String s, int i) {
    char c;

    int len = s.length();
    for (; i < len; i++) {
      c = s.charAt(i);
      if (c == ' ' || c == '\t') continue;
      break;
    }
    return i;
  }
  public static int skipWord(String s, int i) {
    char c;
    
    int len = s.length();
    for (; i < len; i++) {
      c = s.charAt(i);
      if (c == ' ' || c == '\t') break;
    }
    return i;
  }

  /**
   * Draws the whole bitmap unscaled, with its top-left corner at (dx, dy).
   */
  public static void DrawBitmap(Canvas canvas, Bitmap bmp, int dx, int dy) {
    int sw = bmp.getWidth();
    int sh = bmp.getHeight();

    canvas.drawBitmap(bmp,
      new Rect(0, 0, sw, sh),
      new Rect(dx, dy, dx + sw, dy + sh),
      null);
  }

  /**
   * Writes 16 bytes per line: a 4-digit offset counted from ptr, then the hex bytes, then their
   * characters. With size 20 you get one full line and one line of 4 bytes padded with 12 blanks.
   */
  public static String dump(byte[] data, int ptr, int size) {
    int i, j;
    String str = "";
    String s;
    byte[] tmp = new byte[16];

    for (i = j = 0; i < size; i++) {
      tmp[j] = data[ptr];
      if (j == 0) { str += toHex(i, 4) + " "; }
      str += toHex(data[ptr] & 0xFF, 2) + " ";
      j++;
      // Masking wraps j from 16 back to 0, so it marks the end of a full line.
      if ((j &= 0xF) == 0) { s = dumpchar(tmp, 16); str += s; str += "\n"; }
      ptr++;
    }
    if (j != 0) {
      for (i = j; i < 16; i++) { str += "   "; }
      s = dumpchar(tmp, j);  str += s; str += "\n";
    }
    return str;
  }

  public static String dumpchar(byte b[], int size) {
    int i;
    boolean flag = false;
    String s = "";
    
    for (i = 0; i < size; i++) {
      if (flag) {
        flag = false;
        continue;
      }
      // Accepts printable ASCII and single-byte half-width katakana, which map onto U+FF61 to
      // U+FF9F, e.g. 0xA1 plus 0xFEC0 gives 0xFF61.
      if ((b[i] >= 0x20 &&  b[i] < 0x7F) || (b[i] >= (0xA0 - 256) && b[i] <= (0xDF - 256))) {
        s += (char)(b[i] < 0 ? (b[i] & 0xFF) + 0xFEC0 : b[i]);
      }
      else {
        // Decodes a high byte with its successor as a two-byte Shift_JIS character and sets flag
        // to skip that successor; a final unpaired byte becomes '.'.
        if (b[i] < 0 && i < size - 1) {
          try {
            s += new String(b, i, 2, "SJIS");
            flag = true;
          }
          catch (Exception e) {
            s += '.';
          }
        }
        else {
          s += '.';
        }
      }
    }
    return s;
  }

  /**
   * Returns true for half-width characters: code points below 0x100 except the listed ones, and
   * U+FF61 to U+FF9F.
   */
  public static boolean isHankaku(char c) {
    if (c == 0x00B4 || c == 0x00A8 || c == 0xFF3C || c == 0x00B1 ||
        c == 0x00D7 || c == 0x00F7 || c == '°' || c == 0xFFE0 || c == 0xFFE1 ||
        c == 0x00A7 || c == 0xFFE2 || c == 0x00B6) return false;
    if (c >= 0x0100 && (c < 0xFF61 || c > 0xFF9F)) return false;
    return true;
  }

  /**
   * Clamps n into 0..max, with max itself allowed, e.g. limit(12, 10) is 10 and limit(-3, 10) is
   * 0.
   */
  public static int limit(int n, int max) {
    return (n >= max ? max : (n < 0 ? 0 : n));
  }
  /**
   * Wraps n by one period only, e.g. round(12, 10) is 2 and round(-3, 10) is 7, but round(25, 10)
   * stays 15.
   */
  public static int round(int n, int max) {
    return (n >= max ? n - max : (n < 0 ? n + max : n));
  }
}
