/*
 * Loads a scene's entry points, exits, NPCs, events and dialog from a tagged binary resource. load
 * checks the SceneB header, then dispatches on section tags until SceneE. The dialog section is
 * read by DialogBox.load from the same stream, so it must stop exactly at the next tag. load only
 * adds to the tables and replaces arrays, so clear should run before reusing an instance for
 * another scene.
 */
package elements;

import java.io.DataInputStream;
import java.util.Hashtable;

import dialog.DialogBox;
import ui.game.EventScreen;

public final class SceneData {
   /**
    * Six columns per entry: 0, 1, 2 and 5 are read from the file, while 3 and 4 stay 0 here.
    */
   public int[][] entryRows = null;
   public int[][] exitRows = null;
   /**
    * Parallel to entryRows by index.
    */
   public int[][] entryTargets = null;
   public Hashtable npcs = null;
   public Hashtable events = null;

   public SceneData() {
      this.npcs = new Hashtable();
      this.events = new Hashtable();
   }

   public final void clear() {
      this.npcs.clear();
      this.events.clear();
      this.entryRows = null;
      this.exitRows = null;
      this.entryTargets = null;
   }

   public final void load(String path) throws Exception {
      DataInputStream data = new DataInputStream(EventScreen.openResource(getClass(), path));
      String tag = null;
      if (!(tag = data.readUTF()).startsWith("SceneB")) {
         throw new IllegalStateException("scene file error");
      } else {
         while(!(tag = data.readUTF()).startsWith("SceneE")) {
            if (tag.startsWith("IInterfaceB")) {
               this.readEntries(data);
            } else if (tag.startsWith("OInterfaceB")) {
               this.readExits(data);
            } else if (tag.startsWith("NPCB")) {
               this.readNpcs(data);
            } else if (tag.startsWith("DialogB")) {
               DialogBox.load(data);
            } else if (tag.startsWith("EventB")) {
               this.readEvents(data);
            }
         }

         data.close();
         System.gc();
      }
   }

   private void readEntries(DataInputStream data) throws Exception {
      byte count = data.readByte();
      this.entryRows = new int[count][6];
      this.entryTargets = new int[count][];

      for(int i = 0; i < this.entryRows.length; ++i) {
         this.entryRows[i][0] = data.readByte();
         this.entryRows[i][1] = data.readByte();
         this.entryRows[i][2] = data.readByte();
         byte targetCount = data.readByte();
         // a zero count reserves ten empty target slots
         if (targetCount == 0) {
            this.entryTargets[i] = new int[10];
         } else {
            // With a count of 2 followed by bytes 7 and 9, this row becomes {7, 9}.
            this.entryTargets[i] = new int[targetCount];

            for(int j = 0; j < this.entryTargets[i].length; ++j) {
               this.entryTargets[i][j] = data.readByte();
            }
         }

         // Column 5 follows the target list, so with a zero count it is the very next byte.
         this.entryRows[i][5] = data.readByte();
      }

   }

   private void readExits(DataInputStream data) throws Exception {
      byte count = data.readByte();
      this.exitRows = new int[count][3];

      for(int i = 0; i < this.exitRows.length; ++i) {
         this.exitRows[i][0] = data.readByte();
         // The middle value is stored one lower than in the file, so 5 becomes 4.
         this.exitRows[i][1] = data.readByte() - 1;
         this.exitRows[i][2] = data.readByte();
      }

   }

   private void readNpcs(DataInputStream data) throws Exception {
      byte count = data.readByte();

      for(int i = 0; i < count; ++i) {
         // NPC keys are trimmed and a repeated key replaces the earlier NPC.
         String key = data.readUTF().trim();
         NpcData npc = new NpcData();
         npc.read(data);
         this.npcs.put(key, npc);
      }

   }

   private void readEvents(DataInputStream data) throws Exception {
      byte count = data.readByte();

      for(int i = 0; i < count; ++i) {
         // Event keys are not trimmed, so " 3" and "3" are different keys.
         String key = data.readUTF();
         NpcData event = new NpcData();
         // Events use the same record layout as NPCs.
         event.read(data);
         this.events.put(key, event);
      }

   }
}
