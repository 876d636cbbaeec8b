package extend;

import engine.SpriteSheet;

public class SpriteInfo {
   public String name;
   public int offset;
   public int[] frameData;
   public int width;
   public int height;

   /**
    * Height comes before width in the parameters. With loadFrames set, frameData holds the width
    * of every quad in the sheet.
    */
   public SpriteInfo(String name, int height, int offset, int width, boolean loadFrames) {
      this.name = name;
      this.width = width;
      this.height = height;
      this.offset = offset;
      if(loadFrames) {
         SpriteSheet sheet = this.getResource();
         this.frameData = new int[sheet.getQuadCount()];

         for(int i = 0; i < this.frameData.length; ++i) {
            this.frameData[i] = sheet.getQuadWidth(i);
         }
      }

   }

   public SpriteSheet getResource() {
      SpriteSheet sheet = SpriteSheet.load(this.name);
      return sheet;
   }
}
