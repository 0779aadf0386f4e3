/*
 * Checks the sample aggregator's figures and the overflow behaviour of the aggregator and of
 * NorvoraMBeanUtil's counter helpers. An add that would overflow resets the counts and returns
 * true.
 */
package norvora.util.jmx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

/**
 * Statistics figures and overflow resets.
 */
class NumericCounterStatisticsTest {

  @Test
  void aggregatorGivesMinMaxAverageDeviationAndResetsOnOverflow() {

    NumericCounterStatisticsAggregator agg = new NumericCounterStatisticsAggregator();
    // -1 stands for no samples yet.
    assertEquals(-1, agg.getMin());
    agg.add(2);
    agg.add(4);
    // A negative sample is refused with false and not counted.
    assertFalse(agg.add(-1));
    NumericCounterStatistics all = agg.getAll();
    assertEquals(2, all.getMin());
    assertEquals(4, all.getMax());
    assertEquals(3.0f, all.getAverage());
    // For samples 2 and 4 the mean is 3, and the deviation is sqrt(((2-3)^2+(4-3)^2)/2) = 1.
    assertEquals(1.0f, all.getStandardDeviation());
    assertEquals(2, all.getNumberOfSamples());

    // Adding Long.MAX_VALUE would overflow the totals, so the aggregator resets and reports true.
    assertTrue(agg.add(Long.MAX_VALUE));
    assertEquals(0, agg.getNumberOfSamples());
    assertEquals(-1, agg.getMin());
  }

  @Test
  void mbeanUtilResetsCountersOnOverflow() {

    AtomicLong counter = new AtomicLong(Long.MAX_VALUE);
    AtomicLong related = new AtomicLong(40);
    // MAX_VALUE + 5 overflows. The counter restarts at 5 and the related counter ends at its
    // paired value 1.
    assertTrue(NorvoraMBeanUtil.increment(counter, 5, new AtomicLong[] {related},
      new long[] {1}));
    assertArrayEquals(new long[] {5, 1}, new long[] {counter.get(), related.get()});
    // 5 + 2 = 7 does not overflow, so the result is false.
    assertFalse(NorvoraMBeanUtil.increment(counter, 2, null, null));
    assertEquals(7, counter.get());
    // 7 divided by 2 samples gives 3.5.
    assertEquals(3.5f, NorvoraMBeanUtil.calculateAvg(counter, new AtomicLong(2)));
    // A zero divisor gives 0, not an exception.
    assertEquals(0f, NorvoraMBeanUtil.calculateAvg(counter, new AtomicLong()));
  }
}
