/*
 * Encrypts and decrypts byte arrays with a 16-byte key, mixing each pair of 32-bit words over 32
 * rounds. Both directions turn bytes into big-endian ints with packBytes and back with
 * unpackBytes, while the key is read little-endian. The stored length lets decrypt drop the zero
 * padding of the last block.
 */
package unnamed;

public final class XorCipher {
  private int[] keyWords = new int[4];

  public XorCipher(byte[] key) {
    if (key == null) {
      throw new RuntimeException("Invalid key: Key was null");
    } else if (key.length < 16) {
      throw new RuntimeException("Invalid key: Length was less than 16 bytes");
    } else {
      int pos = 0;

      for(int word = 0; word < 4; ++word) {
        // Only the first 16 bytes are used, and bytes 01 02 03 04 become word 0x04030201.
        this.keyWords[word] = key[pos++] & 255 | (key[pos++] & 255) << 8 | (key[pos++] & 255) << 16 | (key[pos++] & 255) << 24;
      }

    }
  }

  // 32-round TEA-style block cipher; the first word of the output holds the plain length
  public final byte[] encrypt(byte[] data) {
    // One length word plus two words per started 8-byte block. For example, 5 bytes give 3 words
    // and a 12-byte output, and 16 bytes give 5 words and 20 bytes.
    int[] words = new int[(((data.length / 8 + (data.length % 8 == 0 ? 0 : 1)) << 1) + 1)];
    words[0] = data.length;
    packBytes(data, words, 1);

    for (int block = 1; block < words.length; block += 2) {
      int rounds = 32;
      int v0 = words[block];
      int v1 = words[block + 1];
      int sum = 0;

      while (rounds-- > 0) {
        sum -= 1640531527;
        v0 += ((v1 << 4) + this.keyWords[0] ^ v1) + (sum ^ v1 >>> 5) + this.keyWords[1];
        v1 += ((v0 << 4) + this.keyWords[2] ^ v0) + (sum ^ v0 >>> 5) + this.keyWords[3];
      }

      words[block] = v0;
      words[block + 1] = v1;
    }

    return unpackBytes(words, 0, words.length << 2);
  }

  public final byte[] decrypt(byte[] data) {
    if (data == null) {
      throw new RuntimeException("Invalid data: Data was null");
    } else if (data.length % 8 != 4) {
      throw new RuntimeException("Invalid data: Length was not a whole number of blocks");
    }

    int[] words = new int[data.length / 4];
    packBytes(data, words, 0);

    for (int block = 1; block < words.length; block += 2) {
      int rounds = 32;
      int v0 = words[block];
      int v1 = words[block + 1];
      // This equals 32 times the per-round step wrapped to 32 bits, which is the sum encrypt ends
      // with, so the rounds are undone in reverse order.
      int sum = -957401312;

      while (rounds-- > 0) {
        v1 -= ((v0 << 4) + this.keyWords[2] ^ v0) + (sum ^ v0 >>> 5) + this.keyWords[3];
        v0 -= ((v1 << 4) + this.keyWords[0] ^ v1) + (sum ^ v1 >>> 5) + this.keyWords[1];
        sum += 1640531527;
      }

      words[block] = v0;
      words[block + 1] = v1;
    }

    // Rejects a decoded length larger than the data words can hold, for example above 8 for a
    // 12-byte input.
    if (words[0] < 0 || words[0] > (words.length - 1) << 2) {
      throw new RuntimeException("Invalid data: Length field out of range");
    }

    return unpackBytes(words, 1, words[0]);
  }

  // Packs bytes big-endian into ints, starting at the given word
  private static void packBytes(byte[] data, int[] words, int offset) {
    int index = 0;
    int shift = 24;
    int word = offset;

    for(words[offset] = 0; index < data.length; ++index) {
      words[word] |= (data[index] & 255) << shift;
      if (shift == 0) {
        shift = 24;
        ++word;
        if (word < words.length) {
          words[word] = 0;
        }
      } else {
        shift -= 8;
      }
    }

  }

  private static byte[] unpackBytes(int[] words, int offset, int length) {
    byte[] result = new byte[length];
    int word = offset;
    int byteInWord = 0;

    for(int index = 0; index < length; ++index) {
      // The byte cast keeps only the low 8 bits, so sign extension from >> has no effect.
      result[index] = (byte)(words[word] >> 24 - (byteInWord << 3));
      ++byteInWord;
      if (byteInWord == 4) {
        byteInWord = 0;
        ++word;
      }
    }

    return result;
  }
}
