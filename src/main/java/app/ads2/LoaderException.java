package app.ads2;

/** Thrown when loading the dynamite module or applying the mapper fails. */
public final class LoaderException extends Exception {
  /**
   * Initializes a new instance of the LoaderException class.
   * @param t the cause
   */
  public LoaderException(final Throwable t) {
    // Wraps the cause unchanged so callers handle one checked type.
    super(t);
  }
}
