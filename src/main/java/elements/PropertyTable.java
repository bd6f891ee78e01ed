package elements;

import java.io.DataInputStream;
import java.io.InputStream;

import ui.game.EventScreen;

/**
 * The file holds, in order: a key list, then records, then one unused byte, then a tag list.
 */
public final class PropertyTable {
   public String[] keys = null;
   public String[] names = null;
   public String[] descriptions = null;
   public int[][] numbers = (int[][])null;
   public String[] tags = null;

   public final void load(String path) throws Exception {
      InputStream input = EventScreen.openResource(getClass(), path);
      DataInputStream data;
      if (!(data = new DataInputStream(input)).readUTF().startsWith("PropertyB")) {
         throw new IllegalStateException("PropertyB file error");
      } else {
         // Each list is prefixed by a signed byte count, so it holds at most 127 entries.
         byte count = data.readByte();
         this.keys = new String[count];

         for(int i = 0; i < count; ++i) {
            this.keys[i] = data.readUTF();
         }

         count = data.readByte();
         this.names = new String[count];
         this.descriptions = new String[count];
         this.numbers = new int[count][7];

         // Field order in the file: int, name, six ints, description. numbers[i][0] holds the
         // first int.
         for(int i = 0; i < count; ++i) {
            this.numbers[i][0] = data.readInt();
            this.names[i] = data.readUTF();
            this.numbers[i][1] = data.readInt();
            this.numbers[i][2] = data.readInt();
            this.numbers[i][3] = data.readInt();
            this.numbers[i][4] = data.readInt();
            this.numbers[i][5] = data.readInt();
            this.numbers[i][6] = data.readInt();
            this.descriptions[i] = data.readUTF();
         }

         // skipped byte
         data.readByte();
         count = data.readByte();
         this.tags = new String[count];

         for(int i = 0; i < count; ++i) {
            this.tags[i] = data.readUTF();
         }

         data.close();
      }
   }
}
