/*
 * Engine-wide settings kept as static fields and mirrored from script VM global variables.
 * reload() copies the screen size, resource URL, debug flag, frame rate and OS values out of the
 * VM, and GsManager.checkQuality calls it on every update step. The set* methods push values back
 * into the VM. A 100-entry palette of ColorRgba objects is also held here and changed in place.
 */
package engine;

import common.ColorRgba;
import common.ScriptObj;

public final class EngineConfig {
   public static int realWidth;
   public static int realHeight;
   public static String resourceUrl;
   public static boolean debug;
   public static int framesPerSecond;
   public static int osType;
   public static int frameTick;
   public static ColorRgba[] palette;
   /**
    * 临时对象，用来辅助设置引擎变量
    */
   public static ScriptObj scratchObj;

   static {
      // Slot 0 starts as ARGB 0, slot 1 as 0x00FFFFFF, and every other slot as 0, so a fresh
      // palette has no null entries.
      palette = new ColorRgba[100];
      palette[0] = new ColorRgba(0);
      palette[1] = new ColorRgba(0x00FFFFFF);

      for(int i = 2; i < palette.length; ++i) {
         palette[i] = new ColorRgba(0);
      }

      scratchObj = new ScriptObj();
   }

   /**
    * Changes the shared ColorRgba in place, so any object returned earlier by getColor for the
    * same index sees the new value. An index outside 0..99 fails on the array access before the
    * null check is reached.
    */
   public static void setColor(int index, int argb) {
      ColorRgba color = palette[index];
      if(color == null) {
         throw new EngineException("Invalid color index " + index);
      } else {
         color.setArgb(argb);
      }
   }

   /**
    * A variable missing from the VM reads as false here, as 0 in readInt and as null in
    * readString.
    */
   public static boolean readBool(String name) {
      ScriptObj value = GsVM.getVar(name);
      return value != null?value.getBol():false;
   }

   public static int readInt(String name) {
      ScriptObj value = GsVM.getVar(name);
      return value != null?value.getNum():0;
   }

   public static String readString(String name) {
      ScriptObj value = GsVM.getVar(name);
      return value != null?value.getStr():null;
   }

   public static ColorRgba getColor(int index) {
      ColorRgba color = palette[index];
      if(color == null) {
         throw new EngineException("Invalid color index " + index);
      } else {
         return color;
      }
   }

   /**
    * Records frameTick from GsManager.frameCount so that readers can tell which frame the values
    * were taken on.
    */
   public static void reload() {
      realWidth = readInt("RealScreenW");
      realHeight = readInt("RealScreenH");
      resourceUrl = readString("ResourceURL");
      debug = readBool("Debug");
      framesPerSecond = readInt("FramesPerSecond");
      osType = readInt("OS");
      frameTick = GsManager.frameCount;
   }

   /**
    * Each typed setter fills the same scratchObj and passes it to GsVM.setVar. setObject instead
    * passes the caller's own object.
    */
   public static void setBool(String name, boolean value) {
      scratchObj.setBol(value);
      GsVM.setVar(name, scratchObj);
   }

   public static void setFloat(String name, float value) {
      scratchObj.setDec(value);
      GsVM.setVar(name, scratchObj);
   }

   public static void setInt(String name, int value) {
      scratchObj.setNum(value);
      GsVM.setVar(name, scratchObj);
   }

   public static void setString(String name, String value) {
      scratchObj.setStr(value);
      GsVM.setVar(name, scratchObj);
   }

   public static void setObject(String name, ScriptObj value) {
      GsVM.setVar(name, value);
   }

   public static ScriptObj getObject(String name) {
      return GsVM.getVar(name);
   }
}
