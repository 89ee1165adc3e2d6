/*
 * A marker CipherParameters type with no state or behaviour of its own.
 */
package unnamed;

public final class RandomParameters implements CipherParameters {
  public RandomParameters() {
  }
}
