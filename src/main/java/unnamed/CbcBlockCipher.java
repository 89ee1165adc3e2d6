/*
 * Runs a wrapped block cipher in cipher block chaining mode, where each block is chained to the
 * one before it through cbcV, which starts from the IV. init must run before processBlock: it
 * takes the IV from a NestedByteData, which must match the block size, resets the chain and passes
 * the inner parameters on to the wrapped cipher. Blocks must be processed in order, and reset
 * rewinds the chain to the IV.
 */
package unnamed;

public final class CbcBlockCipher implements Callback {
	private byte[] IV, cbcV, cbcNextV;
	private int blockSize;
	private Callback cipher = null;
	private boolean encrypting;

	public CbcBlockCipher(final Callback cipher) {
		this.cipher = cipher;
		this.blockSize = cipher.getBlockSize();
		this.IV = new byte[blockSize];
		this.cbcV = new byte[blockSize];
		this.cbcNextV = new byte[blockSize];
	}
	
	public final void init(final boolean forEncryption, final CipherParameters params) {
		encrypting = forEncryption;
		
		if (params instanceof NestedByteData) {
			NestedByteData ivParam = (NestedByteData) params;
			byte[] iv = ivParam.getBytes();
	
			if (iv.length != blockSize) {
				throw new IllegalArgumentException("initialisation vector must be the same length as block size");
			}
	
			// Without a NestedByteData parameter this copy is skipped, so IV keeps its earlier
			// contents, which are all zero bytes if no IV was ever set.
			System.arraycopy(iv, 0, IV, 0, iv.length);
	
			reset();
			
			cipher.init(forEncryption, ivParam.getInner());
		} else {
			reset();

			cipher.init(forEncryption, params);
		}
	}

	public final int getBlockSize() {
		return cipher.getBlockSize();
	}
	
	/**
	 * CBC Cipher Block Chaining mode (encrypt and decrypt)
	 * @param in in byte buffer to be processed
	 * @param inOff offset into in buffer
	 * @param out out buffer to hold processed data
	 * @param outOff offset into out buffer
	 */
	public final int processBlock(final byte[] in, final int inOff, final byte[] out, final int outOff) {
		int sz;
		if (encrypting) {
			if (inOff + blockSize > in.length) {
				throw new DataLengthException("input buffer too short");
			}
			for (int i = 0; i < blockSize; ++i) {
				// The plaintext is XORed into the chaining value in place, and the result is what
				// the inner cipher encrypts.
				cbcV[i] ^= in[inOff + i];
			}
			sz = cipher.processBlock(cbcV, 0, out, outOff);
			// The ciphertext becomes the chaining value for the next block.
			System.arraycopy(out, outOff, cbcV, 0, cbcV.length);
		} else {
			if (inOff + blockSize > in.length) {
				throw new DataLengthException("input buffer too short");
			}
			// The ciphertext is saved before decrypting because out may share storage with in;
			// after the XOR it becomes the next chaining value.
			System.arraycopy(in, inOff, cbcNextV, 0, blockSize);
			sz = cipher.processBlock(in, inOff, out, outOff);
			for (int i = 0; i < blockSize; ++i) {
				out[outOff + i] ^= cbcV[i];
			}
			// Swapping the two arrays moves the saved ciphertext into cbcV without another copy.
			byte[] tmp = cbcV;
			cbcV = cbcNextV;
			cbcNextV = tmp;
		}
		return sz;
	}

	public final void reset() {
		System.arraycopy(IV, 0, cbcV, 0, IV.length);
		for (int i = 0; i < cbcNextV.length; ++i) {
			cbcNextV[i] = 0;
		}
		cipher.reset();
	}
}
