/*
 * Random subclass whose values come from a ByteSink rather than the inherited generator: each
 * default-constructed instance shares one static source and feeds it the current time as a seed,
 * and nextInt and next pull bytes through fill and pack them big-endian.
 */
package unnamed;

import java.util.Random;

public final class CryptoRandom extends Random {
   private static final ByteSink defaultSource = new RollingKeyCipher(new Sha1Digest());
   private ByteSink source;

   static {
      new RollingKeyCipher(new TimerEntropy());
   }

   public CryptoRandom() {
      this(defaultSource);
      this.setSeed(System.currentTimeMillis());
   }

   private CryptoRandom(ByteSink source) {
      super(0L);
      this.source = source;
   }

   public final void fill(byte[] bytes) {
      this.source.writeBytes(bytes);
   }

   public final void setSeed(long seed) {
      // also reached from Random's constructor before source is set; seed is 0 there
      if (seed != 0L) {
         this.source.writeLong(seed);
      }

   }

   public final int nextInt() {
      byte[] bytes = new byte[4];
      this.fill(bytes);
      int result = 0;

      for(int i = 0; i < 4; ++i) {
         result = (result << 8) + (bytes[i] & 255);
      }

      return result;
   }

   /**
    * Reads whole bytes, then masks: for bits = 5 one byte is read and masked with 31; for 17 bits
    * three bytes are read and the top 7 bits are dropped.
    */
   protected final int next(int bits) {
      int size = (bits + 7) / 8;
      byte[] bytes = new byte[size];
      this.fill(bytes);
      int result = 0;

      for(int i = 0; i < size; ++i) {
         result = (result << 8) + (bytes[i] & 255);
      }

      // keep only the requested number of low bits
      return bits >= 32 ? result : result & (1 << bits) - 1;
   }
}
