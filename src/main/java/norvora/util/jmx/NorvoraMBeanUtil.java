package norvora.util.jmx;

import java.util.concurrent.atomic.AtomicLong;

/**
 * This class provides static utility methods to be used by the Norvora MBeans.
 * 
 */
public final class NorvoraMBeanUtil {

  /**
   * This class provides only static methods, no need to create its instances.
   */
  private NorvoraMBeanUtil() {

  }

  /**
   * Increments a counter with AtomicLong type.
   * 
   * @param counter
   * @param count
   */
  public static void increment(AtomicLong counter, long count) {

    increment(counter, count, null, null );

  }

  /**
   * Increments a counter together with some related numeric counters of the
   * same type of the counter when the counter is about to overflow.
   * 
   * @param counter
   *          primary counter
   * @param count
   *          increment value
   * @param related
   *          an array of long64 (AtomicLongs) which are reset to the values in
   *          relatedValues array when performing the reset
   * @param relatedValues
   *          an array of long64 (long values) which contain the values to which
   *          corresponding long64 counters in the related array will be set
   *          when the increment is detected to overflow
   * @return true if the counter detected to overflow and was reset, flase
   *         otherwise
   * @throws IllegalArgumentException
   *           if both arrays are non-empty and their lengths are not equal
   */
  public static boolean increment(AtomicLong counter, long count,
    AtomicLong[] related, long[] relatedValues) {

    // Overflow is detected by the sum turning negative, which assumes count is not negative. For
    // example, Long.MAX_VALUE plus 1 wraps to Long.MIN_VALUE.
    long val = counter.addAndGet(count);

    if (val < 0) { // overflow detected

      // Restart from this increment alone; the accumulated total is dropped.
      counter.set(count);

      // Related counters are reset only when both arrays are non-null and non-empty; otherwise
      // they are left untouched.
      if (related != null && related.length > 0 &&
          relatedValues != null && relatedValues.length > 0) {
        
        // Lengths are checked only after an overflow, and the primary counter has already been
        // reset when this throws.
        if (related.length != relatedValues.length)
          throw new IllegalArgumentException(
            "'related' and 'relatedValues' arrays must have the same length.");
        
        for (int i = 0; i < related.length; i++) {
          related[i].set(relatedValues[i]);
        }        
      
      }
      
      return true; // overflow occured        
      
    }

    return false; // no overflow

  }

  /**
   * Method for calculating average of sum and count.
   * 
   * @param sum
   * @param count
   * @return average of sum over count, 0 if count is zero
   */
  public static float calculateAvg(AtomicLong sum, AtomicLong count) {

    long calls = count.get();

    if (calls != 0) {

      // Float division, for example sum 7 over count 2 gives 3.5.
      return sum.get() / (float) calls;

    } else {

      return 0;

    }

  }

}
