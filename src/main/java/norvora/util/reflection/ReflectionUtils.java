package norvora.util.reflection;

/**
 * Reflection helpers.
 */
public final class ReflectionUtils {

  /**
   * Disallow instantiation.
   */
  private ReflectionUtils() {

  }

  /**
   * Loads a class by name through the thread's context class loader, else
   * through the loader of this class.
   *
   * @param className The fully qualified class name.
   * @return The class.
   * @throws ClassNotFoundException The class was not found.
   */
  public static Class<?> getClass(String className)
    throws ClassNotFoundException {

    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    if (cl != null) {
      try {
        return Class.forName(className, true, cl);
      } catch (ClassNotFoundException e) {
        // Fall back on the loader of this class.
      }
    }

    return Class.forName(className, true, ReflectionUtils.class.getClassLoader());
  }
}
