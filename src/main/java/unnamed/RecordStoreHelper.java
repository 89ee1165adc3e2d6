/*
 * Wraps the MIDP record store, both for objects that serialize themselves through writeTo and
 * readFrom and for raw byte records. Most static helpers open the named store, creating it if
 * absent, do one job and close it in a finally block, so a missing store behaves as an empty one.
 * writeRecord, writeRecordAt, readRecord and findFirstRecordId work on a store the caller has
 * already opened, and the name-based helpers share them. The instance side is a packet encoder
 * that wraps data slices in ShortPacket objects tagged with a version byte, with a payload limit
 * derived from the session key.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStoreHelper implements ImageEncoder
{
   /**
    * Limit returned by getMaxDataLength. It stays 0 when the no-argument constructor is used.
    */
   private int maxPayloadLength;
   /**
    * Version byte stamped on every packet. It is 1 from the two-argument constructor and 0
    * otherwise.
    */
   private byte version;
   private Random random;

   public RecordStoreHelper()
   {
   }

   /**
    * Close errors are swallowed, so a failing close inside a finally block cannot replace an
    * exception already in flight. Returns null so callers may write rs = closeStore(rs).
    */
   public static RecordStore closeStore(RecordStore rs)
   {
      try
      {
         if (rs != null)
         {
            rs.closeRecordStore();
         }
      }
      catch (RecordStoreException e)
      {
      }

      return null;
   }

   /**
    * Appends holder as a new record. The result is always -1; writeRecord on an open store returns
    * the new record id.
    */
   public static int saveNewRecord(StateHolder holder, String storeName) throws RecordStoreException, IOException
   {
      RecordStore rs = null;

      try
      {
         writeRecord(holder, rs = RecordStore.openRecordStore(storeName, true));
      }
      finally
      {
         closeStore(rs);
      }

      return -1;
   }

   /**
    * Serializes holder fully into memory first, then adds it in one call and returns the id the
    * store assigned.
    */
   public static int writeRecord(StateHolder holder, RecordStore rs) throws RecordStoreException, IOException
   {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      try
      {
         holder.writeTo(dos);

         byte[] data = baos.toByteArray();

         return rs.addRecord(data, 0, data.length);
      }
      finally
      {
      }
   }

   public static int updateRecord(int recId, StateHolder holder, String storeName) throws RecordStoreException, IOException
   {
      RecordStore rs = null;

      try
      {
         return writeRecordAt(recId, holder, rs = RecordStore.openRecordStore(storeName, true));
      }
      finally
      {
         closeStore(rs);
      }
   }

   /**
    * Replaces the bytes of an existing record and returns recId unchanged. An id not in the store
    * raises a RecordStoreException subtype.
    */
   public static int writeRecordAt(int recId, StateHolder holder, RecordStore rs) throws RecordStoreException, IOException
   {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      try
      {
         holder.writeTo(dos);

         byte[] data = baos.toByteArray();

         rs.setRecord(recId, data, 0, data.length);

         return recId;
      }
      finally
      {
      }
   }

   public static StateHolder loadRecord(int recId, StateHolder holder, String storeName) throws RecordStoreException, IOException
   {
      RecordStore rs = null;

      try
      {
         return readRecord(recId, holder, rs = RecordStore.openRecordStore(storeName, true));
      }
      finally
      {
         closeStore(rs);
      }
   }

   /**
    * Fills rec in place and returns that same object, or null when the stored record has no data.
    */
   public static StateHolder readRecord(int recId, StateHolder rec, RecordStore rs) throws RecordStoreException, IOException
   {
      try
      {
         byte[] data = rs.getRecord(recId);

         if (data != null)
         {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            rec.readFrom(new DataInputStream(bais));

            return rec;
         }

         return null;
      }
      finally
      {
      }
   }

   public static int findRecordId(RecordFilter filter, String storeName) throws RecordStoreException
   {
      RecordStore rs = null;

      try
      {
         return findFirstRecordId(filter, rs = RecordStore.openRecordStore(storeName, true));
      }
      finally
      {
         closeStore(rs);
      }
   }

   /**
    * Returns -1 when nothing matches. With no comparator the enumeration order is unspecified, so
    * with several matches any one of them may come first.
    */
   public static int findFirstRecordId(RecordFilter filter, RecordStore rs) throws RecordStoreException
   {
      RecordEnumeration renum = null;
      int rt = -1;

      try
      {
         renum = rs.enumerateRecords(filter, null, false);

         if (renum.hasNextElement())
         {
            rt = renum.nextRecordId();
         }
      }
      finally
      {
         if (renum != null)
         {
            // destroy releases the enumeration's resources and runs even when enumerating fails.
            renum.destroy();
         }
      }

      return rt;
   }

   /**
    * One holder, sample, is reused for every record: each read overwrites the last, and sample
    * ends up holding the final record. The array collects each holder's getId value in comparator
    * order, not the store's record ids.
    */
   public static int[] loadAllRecords(RecordFilter filter, RecordComparator comp, StateHolder sample, String storeName) throws RecordStoreException, IOException
   {
      RecordEnumeration renum = null;
      RecordStore rs = null;

      try
      {
         int pos = 0;

         renum = (rs = RecordStore.openRecordStore(storeName, true)).enumerateRecords(filter, comp, false);

         int[] rt = new int[renum.numRecords()];

         while (renum.hasNextElement())
         {
            sample = readRecord(renum.nextRecordId(), sample, rs);

            rt[pos] = sample.getId();

            ++pos;
         }

         return rt;
      }
      finally
      {
         if (renum != null)
         {
            renum.destroy();
         }

         closeStore(rs);
      }
   }

   /**
    * Returns store record ids without reading any data. They are ordered by comp, or in
    * unspecified order when comp is null.
    */
   public static int[] listRecordIds(RecordComparator comp, String storeName) throws RecordStoreException, IOException
   {
      RecordEnumeration renum = null;
      RecordStore rs = null;

      try
      {
         int pos = 0;

         renum = (rs = RecordStore.openRecordStore(storeName, true)).enumerateRecords(null, comp, false);

         int[] rt = new int[renum.numRecords()];

         while (renum.hasNextElement())
         {
            rt[pos] = renum.nextRecordId();

            ++pos;
         }

         return rt;
      }
      finally
      {
         if (renum != null)
         {
            renum.destroy();
         }

         closeStore(rs);
      }
   }

   /**
    * Deletes every record but keeps the store itself. The enumeration is not kept updated, so
    * deleting during iteration does not disturb it.
    */
   public static void clearStore(String storeName) throws RecordStoreException
   {
      RecordStore rs = null;
      RecordEnumeration renum = null;

      try
      {
         renum = (rs = RecordStore.openRecordStore(storeName, true)).enumerateRecords(null, null, false);

         while (renum.hasNextElement())
         {
            rs.deleteRecord(renum.nextRecordId());
         }
      }
      finally
      {
         if (renum != null)
         {
            renum.destroy();
         }

         closeStore(rs);
      }
   }

   /**
    * Returns each record's raw bytes in enumeration order.
    */
   public static Vector readAllRecords(String storeName) throws RecordStoreException
   {
      Vector rt;
      RecordEnumeration renum = null;
      RecordStore rs = null;

      try
      {
         renum = (rs = RecordStore.openRecordStore(storeName, true)).enumerateRecords(null, null, false);
         rt = new Vector(rs.getNumRecords());

         while (renum.hasNextElement())
         {
            rt.addElement(renum.nextRecord());
         }
      }
      finally
      {
         if (renum != null)
         {
            renum.destroy();
         }

         closeStore(rs);
      }

      return rt;
   }

   /**
    * Returns the bytes of whichever record the enumeration yields last, or null for an empty
    * store. With no comparator, that need not be the newest record.
    */
   public static byte[] readLastRecord(String storeName) throws RecordStoreException
   {
      RecordEnumeration renum = null;
      RecordStore rs = null;
      byte[] rt = null;

      try
      {
         renum = (rs = RecordStore.openRecordStore(storeName, true)).enumerateRecords(null, null, false);

         while (renum.hasNextElement())
         {
            rt = renum.nextRecord();
         }
      }
      finally
      {
         if (renum != null)
         {
            renum.destroy();
         }

         closeStore(rs);
      }

      return rt;
   }

   /**
    * Gives every record the same bytes, newVal. The record count and ids stay unchanged.
    */
   public static void overwriteAllRecords(String storeName, byte[] newVal) throws RecordStoreException
   {
      RecordEnumeration renum = null;
      RecordStore rs = null;

      try
      {
         renum = (rs = RecordStore.openRecordStore(storeName, true)).enumerateRecords(null, null, false);

         while (renum.hasNextElement())
         {
            rs.setRecord(renum.nextRecordId(), newVal, 0, newVal.length);
         }
      }
      finally
      {
         if (renum != null)
         {
            renum.destroy();
         }

         closeStore(rs);
      }
   }

   /**
    * Each record is read into a fresh sample.copy(), so the result holds distinct objects. A
    * non-null rids receives the store ids in the same order, after any elements it already holds.
    */
   public static Vector loadAllEntries(String storeName, StateHolder sample, RecordComparator cmp, Vector rids) throws RecordStoreException, IOException
   {
      Vector rt;
      RecordStore rs = null;
      RecordEnumeration renum = null;

      try
      {
         renum = (rs = RecordStore.openRecordStore(storeName, true)).enumerateRecords(null, cmp, false);

         rt = new Vector(rs.getNumRecords());

         while (renum.hasNextElement())
         {
            int recid = renum.nextRecordId();

            if (rids != null)
            {
               rids.addElement(new Integer(recid));
            }

            rt.addElement(readRecord(recid, (StateHolder)sample.copy(), rs));
         }

         return rt;
      }
      finally
      {
         if (renum != null)
         {
            renum.destroy();
         }

         closeStore(rs);
      }
   }

   /**
    * Null elements are skipped; every other element must be a byte array.
    */
   public static void appendRecords(String storeName, Vector records) throws RecordStoreException
   {
      RecordStore rs = null;

      try
      {
         rs = RecordStore.openRecordStore(storeName, true);

         for (int i = 0; i < records.size(); ++i)
         {
            Object o = records.elementAt(i);

            if (o != null)
            {
               byte[] buf = (byte[])o;
               rs.addRecord(buf, 0, buf.length);
            }
         }
      }
      finally
      {
         closeStore(rs);
      }
   }

   /**
    * Each holder's id is set to the store's next record id before writing, so the stored bytes
    * carry the id that addRecord then assigns. Example: with next id 7, two entries get ids 7 and
    * 8, in both rids and the result.
    */
   public static int[] saveEntries(String storeName, Vector data, Vector rids) throws RecordStoreException, IOException
   {
      RecordStore rs = null;

      try
      {
         rs = RecordStore.openRecordStore(storeName, true);

         int dim = data.size();
         int[] rt = new int[dim];

         for (int i = 0; i < dim; ++i)
         {
            StateHolder rec = (StateHolder)data.elementAt(i);
            int recid = rs.getNextRecordID();

            rec.setId(recid);

            if (rids != null)
            {
               rids.addElement(new Integer(recid));
            }

            rt[i] = writeRecord(rec, rs);
         }

         return rt;
      }
      finally
      {
         closeStore(rs);
      }
   }

   public static int countRecords(String storeName) throws RecordStoreException
   {
      RecordStore rs = null;

      try
      {
         return (rs = RecordStore.openRecordStore(storeName, true)).getNumRecords();
      }
      finally
      {
         closeStore(rs);
      }
   }

   /**
    * Opening creates the store if needed, so a new name yields that store's first id.
    */
   public static int nextRecordId(String storeName) throws RecordStoreException
   {
      RecordStore rs = null;

      try
      {
         return (rs = RecordStore.openRecordStore(storeName, true)).getNextRecordID();
      }
      finally
      {
         closeStore(rs);
      }
   }

   public RecordStoreHelper(String sessionKey, byte ver)
   {
      this.version = 1;
      // Subtracts 6 from the maximum data length reported for the session key.
      this.maxPayloadLength = Packet.maxDataLength(sessionKey, 0, 1) - 6;

      this.random = new Random();
      this.random.nextInt();
   }

   /**
    * Builds a packet with no payload, packet id 0 and flags 2.
    */
   public Packet createPacket(short clientId)
   {
      return new ShortPacket(clientId, (byte)0, (byte)2, this.version, (byte)0, (byte)0, new byte[] {});
   }

   /**
    * Copies dim bytes from offset into a new array, so the packet never shares buf. An offset plus
    * dim past the end of buf throws.
    */
   public Packet encode(byte[] buf, int offset, int dim, short clientId, byte packetId, byte flags)
   {
      byte[] data = new byte[dim];

      System.arraycopy(buf, offset, data, 0, dim);

      return new ShortPacket(clientId, packetId, flags, this.version, (byte)0, (byte)0, data);
   }

   public int getMaxDataLength()
   {
      return this.maxPayloadLength;
   }

   public static Packet createEmptyPacket(short clientId)
   {
      return new ConnectionClosedClientPacket(clientId);
   }
}
