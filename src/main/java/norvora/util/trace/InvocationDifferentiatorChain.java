package norvora.util.trace;

import norvora.util.reflection.ReflectionUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Chain of differentiators that determine whether or not an advice method
 * should be applied to an invocation and returns a string that can be a further
 * differentiator of the class that couldn't be captured in the FQN of the
 * class.
 *
 */
public class InvocationDifferentiatorChain {

  /**
   * A HashSet has no defined iteration order, so when several differentiators return non-null,
   * which one wins is unspecified. Members that are equal collapse into one.
   */
  private Set<InvocationDifferentiator> chain;

  /**
   * Create the chain of differentiators from the a text stream of fully
   * qualified class names.
   *
   * @param stream
   *                 input stream with the FQN's of the differentiators
   * @throws IOException
   * @throws ClassNotFoundException
   * @throws IllegalAccessException
   * @throws InstantiationException
   * @throws ClassCastException
   */
  public InvocationDifferentiatorChain(InputStream stream) throws IOException,
      ClassNotFoundException, InstantiationException, IllegalAccessException {
    this.chain = new HashSet<InvocationDifferentiator>();
    final BufferedReader reader = new BufferedReader(
        new InputStreamReader(stream));
    String line;
    // One fully qualified class name per line; surrounding whitespace is trimmed and blank lines
    // are skipped. The stream is read with the platform charset and left open for the caller to
    // close.
    while ((line = reader.readLine()) != null) {
      line = line.trim();
      if (StringUtils.isNotBlank(line)) {
        final Class<?> clss = ReflectionUtils.getClass(line);
        // this cast will throw a class cast if not cast via an explicit cast
        this.chain.add((InvocationDifferentiator) clss.newInstance());
      }
    }
  }

  /**
   * Create the chain from an existing set of InvocationDifferentiator's
   *
   * @param diffs
   *                the differentiators to put into the chain
   */
  public InvocationDifferentiatorChain(Set<InvocationDifferentiator> diffs) {
    // Copies the given set, so later changes to diffs do not affect the chain; a null set throws
    // NullPointerException.
    this.chain = new HashSet<InvocationDifferentiator>(diffs);
  }

  /**
   * Apply the differentiators in the chain to get a suitable differentiator
   * name.
   *
   * @param invocationTarget
   *                         the target method of this invocation to help with
   *                         determine an appropriate differentiator
   * @param parameters
   *                         the parameters of the above invocation target
   */
  public String applyDifferentiator(String invocationTarget,
      Object... parameters) {

    // The first non-null result stops the search.
    String diff = null;
    for (final InvocationDifferentiator id : this.chain) {
      diff = id.createDifferentiator(invocationTarget, parameters);
      if (diff != null) {
        break;
      }
    }
    // For example, target "Foo.bar" and result "x" give "Foo.bar-x". With no result, the target
    // comes back unchanged.
    return (diff == null) ? invocationTarget
        : new StringBuilder(String.valueOf(invocationTarget)).append("-")
            .append(diff).toString();
  }
}
