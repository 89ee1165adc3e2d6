package unnamed;

public final class RandomParameters implements fm {
  public RandomParameters() {
  }
}
