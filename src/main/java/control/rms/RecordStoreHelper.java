/*
 * Stores int arrays in MIDP record stores, each array as one record of big-endian four-byte ints
 * written with DataOutputStream. The create methods open or create a store and append a
 * zero-filled record; the save methods overwrite record 1 or add a record; the load methods read a
 * fixed number of ints back from record 1. Each method opens and closes the store itself, so the
 * store field holds a handle only during a call. Exceptions are printed and swallowed, and a
 * failed load returns its array with whatever ints were read before the failure and zeros after.
 */
package control.rms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import ui.game.GameCanvas;

public final class RecordStoreHelper {
  /**
   * Set to null again after each call.
   */
  private RecordStore store;

  /**
   * Creates the store if missing and appends numInts zeros; e.g. numInts 8 gives a 32-byte record.
   */
  public final void createRecordStore(String storeName, int numInts) {
    try {
      store = RecordStore.openRecordStore(storeName, true);
      ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
      DataOutputStream dataOutput = new DataOutputStream(byteArrayOutput);
      for (int i = 0; i < numInts; i++)
        dataOutput.writeInt(0);
      byte[] ints = byteArrayOutput.toByteArray();
      // On a fresh store addRecord assigns id 1, the id the save and load methods address.
      store.addRecord(ints, 0, ints.length);

      dataOutput.close();
      byteArrayOutput.close();
      store.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Runs even after an exception.
    store = null;
  }

  /**
   * Opens without creating, so a missing store throws, the exception is printed and nothing is
   * saved.
   */
  public final void saveInts(int intData[], String storeName) {
    try {
      store = RecordStore.openRecordStore(storeName, false);
      ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
      DataOutputStream dataOutput = new DataOutputStream(byteOutput);
      for (int i = 0; i < intData.length; i++) {
        dataOutput.writeInt(intData[i]);
      }
      byte[] ints = byteOutput.toByteArray();
      // An empty store gets the data added as a new record; otherwise record 1 is overwritten.
      if (store.getNumRecords() == 0)
        store.addRecord(ints, 0, ints.length);
      else
        store.setRecord(1, ints, 0, ints.length);

      dataOutput.close();
      byteOutput.close();
      store.closeRecordStore();
      store = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads exactly 8 ints whatever the record's length; a shorter record stops with an
   * EOFException, leaving the unread slots zero.
   */
  public final int[] loadInts(String storeName) {
    int intData[] = new int[8];
    try {
      store = RecordStore.openRecordStore(storeName, false);
      DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      for (int i = 0; i < intData.length; i++) {
        intData[i] = dataInput.readInt();
      }
      dataInput.close();
      store.closeRecordStore();
      store = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return intData;
  }

  /**
   * Same as loadInts but reads 15 ints.
   */
  public final int[] loadIntsFixed15(String storeName) {
    int intData[] = new int[15];
    try {
      store = RecordStore.openRecordStore(storeName, false);
      DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      for (int i = 0; i < intData.length; i++) {
        intData[i] = dataInput.readInt();
      }
      dataInput.close();
      store.closeRecordStore();
      store = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return intData;
  }

  /**
   * Unlike saveInts, the choice between adding and overwriting rests on getNextRecordID instead of
   * the record count.
   */
  public final void saveIntsNext(int intData[], String storeName) {
    try {
      store = RecordStore.openRecordStore(storeName, false);
      ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
      DataOutputStream dataOutput = new DataOutputStream(byteOutput);
      for (int i = 0; i < intData.length; i++) {
        dataOutput.writeInt(intData[i]);
      }
      byte[] ints = byteOutput.toByteArray();
      if (store.getNextRecordID() == 0)
        store.addRecord(ints, 0, ints.length);
      else
        store.setRecord(1, ints, 0, ints.length);

      dataOutput.close();
      byteOutput.close();
      store.closeRecordStore();
      store = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Same as loadInts but reads 9 ints.
   */
  public final int[] loadIntsFixed9(String storeName) {
    int intData[] = new int[9];
    try {
      store = RecordStore.openRecordStore(storeName, false);
      DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      for (int i = 0; i < intData.length; i++) {
        intData[i] = dataInput.readInt();
      }
      dataInput.close();
      store.closeRecordStore();
      store = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return intData;
  }

  /**
   * Writes rows times row-0 columns zeros, ignoring the values; e.g. a 23 by 2 array gives 46
   * ints, 184 bytes, the shape loadGrid reads. An empty outer array skips the loop, so row 0 is
   * never touched.
   */
  public final void createGrid(String storeName, int intData[][]) {
    try {
      store = RecordStore.openRecordStore(storeName, true);
      ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
      DataOutputStream dataOutput = new DataOutputStream(byteArrayOutput);
      for (int i = 0; i < intData.length; i++) {
        for (int j = 0; j < intData[0].length; j++)
          dataOutput.writeInt(0);
      }
      byte[] ints = byteArrayOutput.toByteArray();
      store.addRecord(ints, 0, ints.length);

      dataOutput.close();
      byteArrayOutput.close();
      store.closeRecordStore();
      store = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
    store = null;
  }

  /**
   * Like createRecordStore, taking the count from the array's length and ignoring its contents.
   */
  public final void createInts(String storeName, int intData[]) {
    try {
      store = RecordStore.openRecordStore(storeName, true);
      ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
      DataOutputStream dataOutput = new DataOutputStream(byteArrayOutput);
      for (int i = 0; i < intData.length; i++)
        dataOutput.writeInt(0);
      byte[] ints = byteArrayOutput.toByteArray();
      store.addRecord(ints, 0, ints.length);

      dataOutput.close();
      byteArrayOutput.close();
      store.closeRecordStore();
      store = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
    store = null;
  }

  public final void saveIntsNextAlt(int intData[], String storeName) {
    try {
      store = RecordStore.openRecordStore(storeName, false);
      ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
      DataOutputStream dataOutput = new DataOutputStream(byteOutput);
      for (int i = 0; i < intData.length; i++) {
        dataOutput.writeInt(intData[i]);
      }
      byte[] ints = byteOutput.toByteArray();
      if (store.getNextRecordID() == 0)
        store.addRecord(ints, 0, ints.length);
      else
        store.setRecord(1, ints, 0, ints.length);

      dataOutput.close();
      byteOutput.close();
      store.closeRecordStore();
      store = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The count comes from the size of ui.game.GameCanvas.eventTable at call time, so the record
   * must hold at least that many ints to load fully.
   */
  public final int[] loadIntsPerEvent(String storeName) {
    int intData[] = new int[GameCanvas.eventTable.size()];
    try {
      store = RecordStore.openRecordStore(storeName, false);
      DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      for (int i = 0; i < intData.length; i++) {
        intData[i] = dataInput.readInt();
      }
      dataInput.close();
      store.closeRecordStore();
      store = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return intData;
  }

  /**
   * Written row by row, using row 0's length for every row; e.g. cell [1][0] of a 23 by 2 grid is
   * the third int.
   */
  public final void saveGrid(int intData[][], String storeName) {
    try {
      store = RecordStore.openRecordStore(storeName, false);
      ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
      DataOutputStream dataOutput = new DataOutputStream(byteOutput);
      for (int i = 0; i < intData.length; i++) {
        for (int j = 0; j < intData[0].length; j++) {
          dataOutput.writeInt(intData[i][j]);
        }
      }
      byte[] ints = byteOutput.toByteArray();
      if (store.getNextRecordID() == 0)
        store.addRecord(ints, 0, ints.length);
      else
        store.setRecord(1, ints, 0, ints.length);

      dataOutput.close();
      byteOutput.close();
      store.closeRecordStore();
      store = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Always reads 23 rows of 2 ints.
   */
  public final int[][] loadGrid(String storeName) {
    int intData[][] = new int[23][2];
    try {
      store = RecordStore.openRecordStore(storeName, false);
      DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      for (int i = 0; i < intData.length; i++) {
        for (int j = 0; j < intData[0].length; j++) {
          intData[i][j] = dataInput.readInt();
        }
      }
      dataInput.close();
      store.closeRecordStore();
      store = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return intData;
  }

  /**
   * listRecordStores returns null when the suite owns no stores, which counts as not found.
   */
  public static boolean recordStoreExists(String storeName) {
    boolean exists = false;
    String[] stores = RecordStore.listRecordStores();
    if (stores == null)
      return false;
    int i = stores.length;
    // Pre-decrement visits indices from length - 1 down to 0.
    while( --i >= 0)
      if (stores[i].equals(storeName)) {
        exists = true;
        break;
      }
    return exists;
  }
}
