package app.ads2;

/** Function which maps an input object to an output object. */
public interface Mapper {
  /**
   * Applies the function to the given input.
   */
  public Object apply(Object input);
}
