package unnamed;

/** Marker for the values a cipher is set up with (keys, IVs, flags). */
public interface CipherParameters {
}
