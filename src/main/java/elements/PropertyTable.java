package elements;

import java.io.DataInputStream;

import ui.game.EventScreen;

/**
 * The file holds, in order: a base-name list, then records, then one unused byte, then a
 * special-name list.
 */
public final class PropertyTable {
   public String[] baseNames = null;
   public String[] names = null;
   public String[] descriptions = null;
   public int[][] stats = null;
   public String[] specialNames = null;

   public final void load(String path) throws Exception {
      DataInputStream data = new DataInputStream(EventScreen.openResource(getClass(), path));
      if (!data.readUTF().startsWith("PropertyB")) {
         throw new IllegalStateException("PropertyB file error");
      } else {
         // Each list is prefixed by a signed byte count, so it holds at most 127 entries.
         byte count = data.readByte();
         this.baseNames = new String[count];

         for(int i = 0; i < count; ++i) {
            this.baseNames[i] = data.readUTF();
         }

         count = data.readByte();
         this.names = new String[count];
         this.descriptions = new String[count];
         this.stats = new int[count][7];

         // Field order in the file: int, name, six ints, description. stats[i][0] holds the
         // first int.
         for(int i = 0; i < count; ++i) {
            this.stats[i][0] = data.readInt();
            this.names[i] = data.readUTF();
            this.stats[i][1] = data.readInt();
            this.stats[i][2] = data.readInt();
            this.stats[i][3] = data.readInt();
            this.stats[i][4] = data.readInt();
            this.stats[i][5] = data.readInt();
            this.stats[i][6] = data.readInt();
            this.descriptions[i] = data.readUTF();
         }

         // skipped byte
         data.readByte();
         count = data.readByte();
         this.specialNames = new String[count];

         for(int i = 0; i < count; ++i) {
            this.specialNames[i] = data.readUTF();
         }

         data.close();
      }
   }
}
