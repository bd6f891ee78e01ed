package elements;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import tools.UiHelper;

/**
 * One NPC's position, sprite sheet and animation frame lists, read from a scene stream.
 */
public final class NpcData {
   public int originX = 0;
   public int originY = 0;
   public int type = 0;
   public String defaultFrame = null;
   public String[] idleFrames = null;
   public String[] walkFrames = null;
   public String[] runFrames = null;
   public String[] talkFrames = null;
   public String[] attackFrames = null;
   public String faceFrame = null;
   public Image image = null;
   public int frameWidth = 0;
   public int frameHeight = 0;
   public int frameCount = 0;
   public boolean visible = false;

   /**
    * Drops the frame lists and the image. Position, size and type are kept.
    */
   public final void release() {
      this.defaultFrame = null;
      this.idleFrames = null;
      this.walkFrames = null;
      this.runFrames = null;
      this.talkFrames = null;
      this.attackFrames = null;
      this.faceFrame = null;
      this.image = null;
   }

   public final void read(DataInputStream data) throws Exception {
      this.originX = data.readByte();
      this.originY = data.readByte();
      // Stored one higher than in the file: a file value of 0 becomes 1.
      ++this.originX;
      ++this.originY;
      String imageName = data.readUTF();
      // Image names are resolved under /game/, so a name "a.png" loads "/game/a.png".
      this.image = UiHelper.loadImage(new StringBuffer().append("/game/").append(imageName).toString());
      this.frameWidth = data.readByte();
      this.frameHeight = data.readByte();
      this.frameCount = data.readByte();
      this.type = data.readByte();
      // Frame indices are kept as decimal strings of signed bytes, so -1 becomes "-1".
      this.defaultFrame = Integer.toString(data.readByte());
      // Each frame list is prefixed by its count and read in this order: idle, walk, run, talk,
      // attack.
      byte count = data.readByte();
      this.idleFrames = new String[count];

      int i;
      for(i = 0; i < count; ++i) {
         this.idleFrames[i] = Integer.toString(data.readByte());
      }

      count = data.readByte();
      this.walkFrames = new String[count];

      for(i = 0; i < count; ++i) {
         this.walkFrames[i] = Integer.toString(data.readByte());
      }

      count = data.readByte();
      this.runFrames = new String[count];

      for(i = 0; i < count; ++i) {
         this.runFrames[i] = Integer.toString(data.readByte());
      }

      count = data.readByte();
      this.talkFrames = new String[count];

      for(i = 0; i < count; ++i) {
         this.talkFrames[i] = Integer.toString(data.readByte());
      }

      count = data.readByte();
      this.attackFrames = new String[count];

      for(i = 0; i < count; ++i) {
         this.attackFrames[i] = Integer.toString(data.readByte());
      }

      this.faceFrame = Integer.toString(data.readByte());
   }
}
