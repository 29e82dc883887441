package app.ads2;

import android.content.Context;

import com.google.android.gms.dynamite.DynamiteModule;

/** Helper class to wrap interactions with dynamite library. */
public final class DynamiteLoader {
  /** Instantiates the given class from the module and applies the provided mapper to it. */
  public static Object loadAndApply(Context context, String packageName, Mapper mapper)
      throws LoaderException {
    try {
      // Any exception, including one the mapper throws, comes out as LoaderException. A failed
      // module load is wrapped twice.
      return mapper.apply(loadDynamiteModule(context).instantiate(packageName));
    } catch (Exception e) {
      throw new LoaderException(e);
    }
  }

  /** Load dynamite module for given Context. */
  private static DynamiteModule loadDynamiteModule(Context context) throws LoaderException {
    try {
      // DynamiteModule.b selects the version policy for choosing between the local and the remote
      // module.
      return DynamiteModule.load(
          context, DynamiteModule.b, "com.google.android.gms.ads.dynamite");
    } catch (Exception e) {
      throw new LoaderException(e);
    }
  }
}
