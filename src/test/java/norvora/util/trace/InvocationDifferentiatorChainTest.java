/*
 * Builds InvocationDifferentiatorChain from a stream of class names and from a set of instances.
 * In both cases a non-null differentiator is appended to the target after a hyphen, and a null one
 * leaves the target unchanged.
 */
package norvora.util.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The chain names traced invocations.
 */
class InvocationDifferentiatorChainTest {

  /** Differentiates invocations of "find" by their first argument. */
  public static class FirstArgument implements InvocationDifferentiator {

    @Override
    public String createDifferentiator(String target, Object... parameters) {

      // Returns null for any target but "find", and reads parameters[0], so it needs at least one
      // argument.
      return "find".equals(target) ? String.valueOf(parameters[0]) : null;
    }
  }

  @Test
  void namesInvocationsFromAStreamOfClassNamesOrASet() throws Exception {

    // Surrounds the single class name with blank lines and spaces, so the chain must skip or trim
    // them to load FirstArgument.
    String names = "\n  " + FirstArgument.class.getName() + "  \n\n";
    InvocationDifferentiatorChain chain = new InvocationDifferentiatorChain(
      new ByteArrayInputStream(names.getBytes("UTF-8")));
    // "find" with "person" gives "find-person". "save" gets null and stays "save".
    assertEquals("find-person", chain.applyDifferentiator("find", "person"));
    assertEquals("save", chain.applyDifferentiator("save", "person"));

    InvocationDifferentiatorChain fromSet = new InvocationDifferentiatorChain(
      Collections.<InvocationDifferentiator> singleton(new FirstArgument()));
    // String.valueOf(7) makes the suffix "7".
    assertEquals("find-7", fromSet.applyDifferentiator("find", 7));
  }
}
