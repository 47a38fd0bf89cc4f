/*
 * Keeps the three best times and three-byte names for each of four bike classes on one level and
 * track, in a single record of a record store named by that level and track. open clears the times
 * and loads the record if one exists; insertRecord changes only memory, and flush packs everything
 * into one byte buffer and writes it. The buffer holds 60 bytes of times, then 36 bytes of names,
 * 96 in all. Times count hundredths of a second, as formatTimes shows, and 0 marks an empty slot.
 * close releases the store, and deleteAll removes every record store but one named store.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Best times per level and track: CLASS_COUNT bike classes with RANK_COUNT ranks each, kept as one
 * record in a store named by level and track.
 */
public class ScoreStore {
   private static final int RANK_COUNT = 3;
   private static final int CLASS_COUNT = 4;
   public static final int NAME_LENGTH = 3;
// long是8 byte, 然後fit in 5
   private static final int TIME_BYTES = 5;
   /**
    * Each class row is kept in ascending order with empty 0 slots at the end, so findRank can stop
    * at the first larger or empty slot.
    */
   private long[][] times = new long[CLASS_COUNT][RANK_COUNT];
   private byte[][][] names = new byte[CLASS_COUNT][RANK_COUNT][NAME_LENGTH];
   private RecordStore store = null;
   private int recordId = -1; 
   // 紀錄唯一一筆record的ID, -1表示尚未建立
   private static final int SECONDS_PER_MINUTE = 60;
   private static final int NAME_BLOCK_SIZE = CLASS_COUNT * RANK_COUNT * NAME_LENGTH;
   /**
    * Reused by every flush; with the sizes here it is 4*3*5 + 36 = 96 bytes.
    */
   private byte[] buffer = new byte[CLASS_COUNT * RANK_COUNT * TIME_BYTES + NAME_BLOCK_SIZE];
   private String storeName = null;
  //開啟並讀取紀錄
   public void open(int level, int track) {
      // Only times are cleared. Names from an earlier track stay, but formatTimes hides slots
      // whose time is 0.
      clear(); //讀取前清除所有時間
      try {
         // The store name is the two numbers joined as text; level 2, track 3 gives "23".
         storeName = ""+level+track;
         store = RecordStore.openRecordStore(storeName, true);
      } 
      catch (RecordStoreException e) {
         store = null;
         recordId = -1;
         return;
      }
      recordId = -1;
      RecordEnumeration re = null;
      try 
      {re = store.enumerateRecords(null, null, false); } 
      catch (RecordStoreNotOpenException rse) 
      {return;
      }
      if (re.numRecords() > 0) {
         byte[] d = null;
         try {
            // The first record's data is read, then the enumeration is reset to read that same
            // record's ID, which flush later overwrites.
            d = re.nextRecord();
            re.reset();
            recordId = re.nextRecordId();
         } catch (RecordStoreNotOpenException e) {
            return;
         } catch (InvalidRecordIDException e) {
            return;
         } catch (RecordStoreException e) {
            return;
         } finally {
            // The enumeration is released whether or not the reads succeeded; after an error,
            // unpack is skipped and recordId stays -1.
            re.destroy();
         }
         unpack(d);
         re = null;
      } else {
         re.destroy();
      }
   }
  //read multiple-byte, little-endian
   private long readLong(byte[] source, int offset) {
      long result = 0;
      long d = 1;
      for (int i = offset; i < offset + TIME_BYTES; i++) {
         // Adding 256 and taking mod 256 turns a signed byte into 0..255. For example, bytes 16,
         // 39, 0, 0, 0 read as 16 + 39*256 = 10000.
         result += d * ((source[i] + 256) % 256);
         d *= 256;
      }
      return result;
   }
  //Write multi
   private void writeLong(byte[] dest, int offset, long value) {
      for (int i = offset; i < offset + TIME_BYTES; i++) {
         // Low byte first, the reverse of readLong. 10000 writes 16, 39, 0, 0, 0.
         dest[i] = (byte)(value % 256);
         value /= 256;
      }
   }
  //由byte陣列還原資料
   private void unpack(byte[] source) {
      // Reads in the same order pack writes: all times class by class, then all names.
      int index = 0;
   
      for (int i = 0; i < CLASS_COUNT; i++) {
         for (int j = 0; j < RANK_COUNT; j++) {
            times[i][j] = readLong(source, index);
            index += TIME_BYTES;
         }
      }
      for (int i = 0; i < CLASS_COUNT; i++) {
         for (int j = 0; j < RANK_COUNT; j++) {
            for (int k = 0; k < NAME_LENGTH; k++) {
               names[i][j][k] = source[index++];
            }
         }
      }
   }
  //把資料寫入byte陣列
   private void pack(byte[] buf) {
      int index = 0;
     //write the long
      for (int i = 0; i < CLASS_COUNT; i++) {
         for (int j = 0; j < RANK_COUNT; j++) {
            writeLong(buf, index, times[i][j]);
            index += TIME_BYTES;
         }
      }
      //write the names
      for (int i = 0; i < CLASS_COUNT; i++) {
         for (int j = 0; j < RANK_COUNT; j++) {
            for (int k = 0; k < NAME_LENGTH; k++) {
               buf[index++] = names[i][j][k];
            }
         }
      }
   }
  //清除所有時間
   private void clear() {
      for (int i = 0; i < CLASS_COUNT; i++) {
         for (int j = 0; j < RANK_COUNT; j++) {
            times[i][j] = 0;
         }
      }
   }

  
   public String[] formatTimes(int bikeClass) {
      String[] result = new String[RANK_COUNT];
      for (int i = 0; i < RANK_COUNT; i++) {
         if (times[bikeClass][i] != 0) {
            // The cast applies to the stored time before dividing. For example, 7523 gives s = 75
            // and h = 23, shown as name, then " 01:15.23".
            int s = (int)times[bikeClass][i]/100;
            
            int h  = (int)times[bikeClass][i]%100;
            // The name bytes are decoded with the platform's default character encoding.
            result[i] = "" + new String(names[bikeClass][i]) + " ";
            if ((s/SECONDS_PER_MINUTE) < 10) {
               result[i] = result[i] + " 0" + (s/SECONDS_PER_MINUTE);
            } else {
               result[i] = result[i] + " " + (s/SECONDS_PER_MINUTE);
            }
            if ((s%SECONDS_PER_MINUTE) < 10) {
               result[i] = result[i] + ":0" + (s%SECONDS_PER_MINUTE);
            } else {
               result[i] = result[i] + ":" + (s%SECONDS_PER_MINUTE);
            }
            if (h < 10) {
               result[i] = result[i] + ".0" + h;
            } else {
               result[i] = result[i] + "." + h;
            }
         } else {
            result[i] = null;
         }
      }
      return result;
   }

   public void flush() {
      pack(buffer);
      // The first flush adds the record and keeps its ID; later flushes overwrite that record. Any
      // store error drops the write silently, as does a store that did not open.
      if (store == null) {
         return;
      }
      if (recordId == -1) {
         // 在第一个record
         try {
            recordId = store.addRecord(buffer, 0, buffer.length);
         } catch (RecordStoreNotOpenException e) {
            return;
         } catch (RecordStoreException e) {
            return;
         }
      } else {
         try {
            store.setRecord(recordId, buffer, 0, buffer.length);
         } catch (RecordStoreNotOpenException e) {
            return;
         } catch (RecordStoreException e) {
            return;
         }
      }
   }
   //回傳名次, RANK_COUNT表示沒有進榜
   public int findRank(int bikeClass, long time) {
      for (int i = 0; i < RANK_COUNT; i++) {
         // A tie does not beat an existing time. With times 500, 700, 0, a time of 700 gets rank 2
         // and 600 gets rank 1.
         if (times[bikeClass][i] > time || times[bikeClass][i] == 0) {
            return i;  //得名
         }
      }
      return RANK_COUNT;
     
   }
  //findrank決定把他塞那
   public void insertRecord(int bikeClass, byte[] newName, long time) {
      int rank = findRank(bikeClass, time);
      if (rank == RANK_COUNT) {  //lose
         return;
      }
      // Larger times are stored as this cap; the rank was already found from the uncapped time.
      if (time > 16777000) {
         time = 16777000;
      }
      // newName must hold at least NAME_LENGTH bytes. The change stays in memory until flush.
      shiftDown(bikeClass, rank);
      times[bikeClass][rank] = time;
      for (int i = 0; i < NAME_LENGTH; i++) {
         names[bikeClass][rank][i] = newName[i];
      }
   }
  //把rank以下的名次往下移一格
   private void shiftDown(int bikeClass, int rank) {
      // Works from the bottom up, so each slot is copied before being overwritten; the last entry
      // falls off. With rank 1, slot 2 takes slot 1, which insertRecord then replaces.
      for (int i = RANK_COUNT-1; i > rank; i--) {
         times[bikeClass][i] = times[bikeClass][i-1];
         System.arraycopy(names[bikeClass][i-1], 0, names[bikeClass][i], 0, NAME_LENGTH);
      }
   }
  //clean up for reset
   public void deleteAll() {
      String[] recordList = RecordStore.listRecordStores();
      // With no record stores at all the list is null.
      if (recordList == null) {
         return;
      }
      for (int i = 0; i < recordList.length; i++) {
         // Every other store is deleted, and each failed deletion is skipped.
         if (!recordList[i].equals("GDTRStates")) {
            try {
               RecordStore.deleteRecordStore(recordList[i]);
            } catch (RecordStoreException e) {
            }
         }
      }
   } 

   public void close() {
      if (store != null) {
         try {
            // Errors on close are ignored.
            store.closeRecordStore();
         } catch (RecordStoreException e) {
         }
      }
   }
}
