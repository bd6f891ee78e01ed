package elements;

import java.io.DataInputStream;
import java.util.Hashtable;

import ui.game.EventScreen;

/**
 * One quest or event record of the event table. requires holds four lists of event ids, each
 * paired with the state in requireStates: 0 gates the talk promotion, 2 the entry conditions and
 * 3 the entries set on success. rewards and costs are rows of code and amount.
 */
public final class EventEntry {
   public int state = 0;
   public int[][] rewards = null;
   public String[][] requires = null;
   public int[][] requireStates = null;
   public int[][] costs = null;
   public String failMessage = null;

   /**
    * The file holds a UTF "EventB" tag and a byte count, then per entry: state byte, rewards, four
    * require lists (byte count, then id UTF and state byte each), costs, and the fail message UTF
    * ("NULL" for none). Rewards and costs are a byte count, then code byte and amount int each.
    * Entries are keyed "0" to "n-1" in file order.
    */
   public static Hashtable load(String path) throws Exception {
      DataInputStream data = new DataInputStream(EventScreen.openResource(EventEntry.class, path));
      if (!data.readUTF().startsWith("EventB")) {
         throw new IllegalStateException("EventB file error");
      }
      Hashtable table = new Hashtable();
      byte count = data.readByte();

      for(int i = 0; i < count; ++i) {
         EventEntry entry = new EventEntry();
         entry.state = data.readByte();
         entry.rewards = readPairs(data);
         entry.requires = new String[4][];
         entry.requireStates = new int[4][];

         for(int k = 0; k < 4; ++k) {
            byte n = data.readByte();
            entry.requires[k] = new String[n];
            entry.requireStates[k] = new int[n];

            for(int j = 0; j < n; ++j) {
               entry.requires[k][j] = data.readUTF();
               entry.requireStates[k][j] = data.readByte();
            }
         }

         entry.costs = readPairs(data);
         entry.failMessage = data.readUTF();
         table.put(Integer.toString(i), entry);
      }

      data.close();
      return table;
   }

   private static int[][] readPairs(DataInputStream data) throws Exception {
      byte n = data.readByte();
      int[][] pairs = new int[n][2];

      for(int i = 0; i < n; ++i) {
         pairs[i][0] = data.readByte();
         pairs[i][1] = data.readInt();
      }

      return pairs;
   }
}
