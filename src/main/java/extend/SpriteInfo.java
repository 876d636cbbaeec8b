package extend;

import engine.SpriteSheet;

public class SpriteInfo {
   public String name;
   public int offset;
   public int[] frameData;
   public int spacing;
   public int frame;

   /**
    * The frame comes before the spacing in the parameters. With loadFrames set, frameData holds
    * the width of every quad in the sheet.
    */
   public SpriteInfo(String name, int frame, int offset, int spacing, boolean loadFrames) {
      this.name = name;
      this.spacing = spacing;
      this.frame = frame;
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
      return SpriteSheet.load(this.name);
   }
}
