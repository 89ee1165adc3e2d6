/*
 * Produces bytes from a hash. writeLong mixes a value into a feedback block. writeBytes overwrites
 * the caller's array with bytes from a key block, which is rehashed from a counter, itself and the
 * feedback each time it runs out.
 */
package unnamed;

public final class RollingKeyCipher implements ByteSink
{
   private static long rekeyInterval = 10;

   private ByteStream hash;
   private byte[] feedback;
   private byte[] keyBlock;
   private long counter;
   private long rekeyCount;

   public RollingKeyCipher(ByteStream hash)
   {
      this.hash = hash;

      this.feedback = new byte[hash.getDigestSize()];
      this.rekeyCount = 1;

      this.keyBlock = new byte[hash.getDigestSize()];
      this.counter = 1;
   }

   public final void writeLong(long v)
   {
      synchronized (this)
      {
         hashLong(v);
         hashBytes(feedback);
         hashInto(feedback);
      }
   }

   public final void writeBytes(byte[] buf)
   {
      synchronized (this)
      {
         int pos = 0;

         // A fresh key block is made on every call, so leftover bytes from the previous call are
         // dropped.
         rekey();

         for (int index = 0; index != buf.length; ++index)
         {
            if (pos == keyBlock.length)
            {
               rekey();
               pos = 0;
            }

            buf[index] = keyBlock[pos++];
         }
      }
   }

   private void rekey()
   {
      hashLong(this.counter++);
      hashBytes(this.keyBlock);
      hashBytes(this.feedback);

      hashInto(this.keyBlock);

      // The counter is checked after its increment, so the feedback is remixed after counter
      // values 9, 19 and so on.
      if (this.counter % rekeyInterval == 0L)
      {
         hashBytes(this.feedback);
         hashLong(this.rekeyCount++);

         hashInto(this.feedback);
      }
   }

   private void hashLong(long v)
   {
      for
      (
         int i = 0;

         i != 8;
         ++i
      )
      {

         // Low byte first: 0x0102 feeds 02, then 01, then six zeros.
         hash.writeByte((byte)v);
         v >>>= 8;
      }
   }

   private void hashBytes(byte[] buf)
   {
      hash.writeBytes(buf, 0, buf.length);
   }

   private void hashInto(byte[] buf)
   {
      hash.readBytes(buf, 0);
   }
}
