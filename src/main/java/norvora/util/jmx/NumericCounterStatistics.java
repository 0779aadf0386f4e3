package norvora.util.jmx;

/**
 * Object for passing the value of a numeric counter, together with
 * its dispersion information.
 */
public class NumericCounterStatistics {

  /**
   * Snapshot whose values are fixed at construction, with no setters. When built by an aggregator
   * that has no samples, min is -1.
   */
  private long   min;
  private long   max;
  private float  average;
  private float  stadardDeviation;
  private long   samples;

  /**
   * Constructor of the object.
   * 
   * @param min
   * @param max
   * @param average
   * @param stadardDeviation
   * @param samples
   */
  public NumericCounterStatistics(long min, long max, float average, float stadardDeviation, long samples) {
    
    this.min = min;
    this.max =  max;
    this.average = average;
    this.stadardDeviation = stadardDeviation;    
    this.samples = samples;
    
  }

  /**
   * @return the min
   */
  public long getMin() {
  
    return min;
  
  }

  /**
   * @return the max
   */
  public long getMax() {
  
    return max;
  
  }

  /**
   * @return the average
   */
  public float getAverage() {
  
    return average;
  
  }

  /**
   * @return the stadardDeviation
   */
  public float getStandardDeviation() {
  
    return stadardDeviation;
  
  }

  /**
   * @return the samples
   */
  public long getNumberOfSamples() {
  
    return samples;
  
  }
  
  @Override
  public String toString() {
    
    // Field order here differs from the constructor's parameter order.
    return "Average: " + average + ", Min: " + min + ", Max: " + max + ", StdDev: " + stadardDeviation + ", Samples: " + samples; 

  }

}
