package elements;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import tools.UiHelper;

/**
 * One NPC's position, sprite sheet and dialog and event id lists, read from a scene stream.
 */
public final class NpcData {
   public int originX = 0;
   public int originY = 0;
   public int frame = 0;
   public String messageDialog = null;
   public String[] unmetDialogs = null;
   public String[] offerDialogs = null;
   public String[] successDialogs = null;
   public String[] offerEvents = null;
   public String[] questEvents = null;
   public String linkedEvent = null;
   public Image image = null;
   public int frameWidth = 0;
   public int frameHeight = 0;
   public int frameCount = 0;
   public boolean drawnBeforeHero = false;

   /**
    * Drops the dialog and event ids and the image. Position, size and frame are kept.
    */
   public final void release() {
      this.messageDialog = null;
      this.unmetDialogs = null;
      this.offerDialogs = null;
      this.successDialogs = null;
      this.offerEvents = null;
      this.questEvents = null;
      this.linkedEvent = null;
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
      this.frame = data.readByte();
      // Dialog and event ids are kept as decimal strings of signed bytes, so -1 becomes "-1".
      this.messageDialog = Integer.toString(data.readByte());
      // Each id list is prefixed by its count and read in this order: unmet, offer, success
      // dialogs, offer events, quest events.
      byte count = data.readByte();
      this.unmetDialogs = new String[count];

      int i;
      for(i = 0; i < count; ++i) {
         this.unmetDialogs[i] = Integer.toString(data.readByte());
      }

      count = data.readByte();
      this.offerDialogs = new String[count];

      for(i = 0; i < count; ++i) {
         this.offerDialogs[i] = Integer.toString(data.readByte());
      }

      count = data.readByte();
      this.successDialogs = new String[count];

      for(i = 0; i < count; ++i) {
         this.successDialogs[i] = Integer.toString(data.readByte());
      }

      count = data.readByte();
      this.offerEvents = new String[count];

      for(i = 0; i < count; ++i) {
         this.offerEvents[i] = Integer.toString(data.readByte());
      }

      count = data.readByte();
      this.questEvents = new String[count];

      for(i = 0; i < count; ++i) {
         this.questEvents[i] = Integer.toString(data.readByte());
      }

      this.linkedEvent = Integer.toString(data.readByte());
   }
}
