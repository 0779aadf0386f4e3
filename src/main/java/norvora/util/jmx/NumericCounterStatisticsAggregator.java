package norvora.util.jmx;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Statistics aggregator object.
 * <p>
 * Add counter values to the object. Then, retrieve the average computed from
 * the accumulated counter values. This class also computes standard deviation,
 * max and min.
 * <p>
 * Periodically, reset() the object to calculate new statistics based on
 * the newly accumulated values.
 * 
 */
public class NumericCounterStatisticsAggregator {

  private static final Logger log = Logger
    .getLogger(NumericCounterStatisticsAggregator.class.getName());

  /** The largest sample whose square still fits in a long. */
  private static final long kMaxSquarableSample = (long) Math.sqrt(Long.MAX_VALUE);

  private AtomicLong          sum;
  private AtomicLong          sumOfSquares;
  private AtomicLong          min;
  private AtomicLong          max;
  private AtomicLong          samples;

  /**
   * Create a new statistic value aggregator object.
   */
  public NumericCounterStatisticsAggregator() {

    sum = new AtomicLong();
    sumOfSquares = new AtomicLong();
    // -1 marks "no sample yet", so the first sample becomes the minimum; getMin returns -1 until
    // then.
    min = new AtomicLong(-1);
    max = new AtomicLong();
    samples = new AtomicLong();

  }

  /**
   * Adds the counter value to the aggregator.
   * <p>
   * In case of overflow, reset() is called.
   * 
   * @param sample
   *          value of the counter, must not be negative
   * @return true in case of a overflow having being detected (and
   *         object being reset), false otherwise
   */
  public boolean add(long sample) {

    // Negative samples are rejected because a negative running total is how overflow is detected.
    if (sample < 0) {
      log.severe("The sample was negative - discarded");
      return false;
    }
    
    long newSum = sum.addAndGet(sample);
    long newSamples = samples.incrementAndGet();
    // The square alone overflows once sample exceeds about 3.04 billion, which counts as an
    // overflow too.
    long newSumOfSquares = sample > kMaxSquarableSample ? -1
      : sumOfSquares.addAndGet(sample * sample);
    
    // Each field is atomic on its own, but the five are not updated as one unit, so a concurrent
    // reader may see a sample counted in some fields and not others.
    max.accumulateAndGet(sample, Math::max);
    min.accumulateAndGet(sample, (current, s) -> current < 0 ? s : Math.min(s, current));
    
    // On overflow everything is discarded, including the sample just added.
    if (newSum < 0 || newSamples < 0 || newSumOfSquares < 0) { // overflow
      reset();
      return true;
    }

    return false;

  }

  /**
   * Reset the accumulator state.
   */
  public void reset() {

    samples.set(0);
    sum.set(0);
    sumOfSquares.set(0);
    min.set(-1);
    max.set(0);

  }

  /**
   * Return the smallest counter value added so far.
   * 
   * @return minimum value
   */
  public long getMin() {

    return min.get();

  }

  /**
   * Return the highest counter value added so far.
   * 
   * @return maximum value
   */
  public long getMax() {

    return max.get();

  }

  /**
   * Return the number of samplses so far.
   * 
   * @return number of samples
   */
  public long getNumberOfSamples() {

    return samples.get();

  }

  /**
   * Returns the average of all accumulated counter values.
   * 
   * @return
   */
  public float getAverage() {

    long lsamples = samples.get();
    long lsum = sum.get();

    if (lsamples == 0) {
      return 0;
    }

    // For example, sum 10 over 4 samples gives 2.5.
    return lsum / (float) lsamples;

  }

  /**
   * Calculates the standard deviation of counter values accumulated so far.
   * 
   * @return
   */
  public float getStandardDeviation() {

    long lsamples = samples.get();
    long lsum = sum.get();
    long lsumOfSquares = sumOfSquares.get();

    if (lsamples == 0) {
      return 0;
    }

    // Uses sqrt(sum(x^2)/n - avg^2). Samples 1 and 2 give 5/2 = 2.5, minus 1.5*1.5, so the result
    // is 0.5. A rounding error below 0 counts as 0.
    double average = lsum / (double) lsamples;
    // standard deviation = sqrt(sum(x^2)/n - avg(x)^2)
    return (float) Math.sqrt(Math.max(0, (lsumOfSquares / (double) lsamples) - (average*average)));

  }

  /**
   * Returns complex statistics object that can be serialised that contains
   * all available statistics.
   * 
   * @return
   */
  public NumericCounterStatistics getAll() {

    // Each getter reads separately, so concurrent adds can leave the snapshot mixing values from
    // different moments.
    return new NumericCounterStatistics(getMin(), getMax(), getAverage(), getStandardDeviation(),
      getNumberOfSamples());

  }

}
