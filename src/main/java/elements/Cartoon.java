/*
 * Loads a cutscene description from a tagged binary resource into public fields that other code
 * reads afterwards. load checks the header tag, reads one signed byte into nextWorld, then reads
 * section tags until it meets CartoonE, passing each known section to a helper. Each helper
 * consumes its section from the same stream, either up to its own end tag or by a leading count,
 * so the loop resumes exactly at the next tag. Sections may appear in any order, and a section
 * that never appears leaves its field null.
 */
package elements;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import ui.game.EventScreen;

/**
 * A cutscene read from a tagged resource between CartoonB and CartoonE. The next-world byte comes
 * straight after the header.
 */
public final class Cartoon {
   /**
    * Created once in the constructor and never cleared by load, so actors from an earlier load
    * stay unless a later one reuses their key.
    */
   public Hashtable actors = null;
   /**
    * Two parallel vectors: index 0 holds each pair's first value and index 1 its second, so equal
    * positions form one pair.
    */
   public Vector[] conditionPairs = null;
   public Vector[] initPairs = null;
   /**
    * Stays null without a kind-2 init line; if several appear, the last one wins.
    */
   public int[] initPosition = null;
   public int nextWorld = 0;
   public Vector scriptLines = null;
   public String[] actorImagePaths = null;

   public Cartoon() {
      this.actors = new Hashtable();
   }

   public final void load(String path) throws Exception {
      DataInputStream data = new DataInputStream(EventScreen.openResource(getClass(), path));
      String tag = null;
      if (!(tag = data.readUTF()).startsWith("CartoonB")) {
         throw new IllegalStateException("scene file error");
      } else {
         this.nextWorld = data.readByte();

         // The loop ends only on the end tag; if the stream runs out first, readUTF throws
         // EOFException.
         while(!(tag = data.readUTF()).startsWith("CartoonE")) {
            if (tag.startsWith("ConditionB")) {
               this.readConditions(data);
            } else if (tag.startsWith("InitB")) {
               this.readInits(data);
            } else if (tag.startsWith("NPCB")) {
               this.readActors(data);
            } else if (tag.startsWith("ScriptB")) {
               this.readScript(data);
            }
         }

         data.close();
         System.gc();
      }
   }

   // lines have the form kind(first,second)
   private void readConditions(DataInputStream data) throws Exception {
      String line = null;
      this.conditionPairs = new Vector[2];
      this.conditionPairs[0] = new Vector();
      this.conditionPairs[1] = new Vector();

      while(!(line = data.readUTF()).startsWith("ConditionE")) {
         // The codes 40, 44 and 41 are the characters '(', ',' and ')'. For "1(a,b)" the kind is
         // "1", first is "a" and second is "b". Lines of any other kind are skipped, and a line
         // without '(' makes substring throw.
         int open = line.indexOf(40);
         if (line.substring(0, open).equals("1")) {
            String first = line.substring(open + 1, line.indexOf(44));
            // Splitting uses the first comma and the first ')', so "1(a,b,c)" yields "a" and
            // "b,c".
            String second = line.substring(line.indexOf(44) + 1, line.indexOf(41));
            this.conditionPairs[0].addElement(first);
            this.conditionPairs[1].addElement(second);
         }
      }

   }

   private void readInits(DataInputStream data) throws Exception {
      String line = null;
      this.initPairs = new Vector[2];
      this.initPairs[0] = new Vector();
      this.initPairs[1] = new Vector();

      while(!(line = data.readUTF()).startsWith("InitE")) {
         int open = line.indexOf(40);
         if (line.substring(0, open).equals("2")) {
            // For "2(3,4)" this gives {3, 4}; non-numeric values make parseInt throw
            // NumberFormatException.
            this.initPosition = new int[2];
            this.initPosition[0] = Integer.parseInt(line.substring(open + 1, line.indexOf(44)));
            this.initPosition[1] = Integer.parseInt(line.substring(line.indexOf(44) + 1, line.indexOf(41)));
         } else if (line.substring(0, open).equals("3")) {
            String first = line.substring(open + 1, line.indexOf(44));
            String second = line.substring(line.indexOf(44) + 1, line.indexOf(41));
            this.initPairs[0].addElement(first);
            this.initPairs[1].addElement(second);
         }
      }

   }

   private void readActors(DataInputStream data) throws Exception {
      // The count is a signed byte, so a stored value above 127 reads as negative and the array
      // allocation throws.
      byte count = data.readByte();
      this.actorImagePaths = new String[count];

      for(int i = 0; i < count; ++i) {
         // The key is trimmed. actorImagePaths keeps file order, so a duplicate key overwrites the
         // table entry while both image paths stay in the array.
         String key = data.readUTF().trim();
         ElementInfo actor = new ElementInfo();
         // ElementInfo.load reads its record from the same stream, so it must consume exactly one
         // record for the next key to line up.
         actor.load(data);
         this.actorImagePaths[i] = actor.imagePath;
         this.actors.put(key, actor);
      }

   }

   private void readScript(DataInputStream data) throws Exception {
      this.scriptLines = new Vector();
      String line = null;

      // Lines are kept verbatim in file order, without the end tag.
      while(!(line = data.readUTF()).startsWith("ScriptE")) {
         this.scriptLines.addElement(line);
      }

      this.scriptLines.trimToSize();
   }
}
