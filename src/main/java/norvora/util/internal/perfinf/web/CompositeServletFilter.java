package norvora.util.internal.perfinf.web;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A filter made of several filters that are invoked in order before the
 * request is passed on to the servlet's filter chain.
 */
public abstract class CompositeServletFilter extends PerfInfServletFilter {

  private final static Logger log = Logger.getLogger(CompositeServletFilter.class.getName()); //$NON-NLS-1$

  /**
   * Filter chain that invokes the composite's filters one after another and
   * then the forward chain.
   */
  private static class Chain implements FilterChain {

    private Filter[] filters;

    private FilterChain forwardChain;

    /**
     * Starts at 0 and only ever increases, which is why doFilter creates a fresh Chain for every
     * request.
     */
    private int index;

    /**
     * Creates the chain over the given filters and forward chain.
     */
    public Chain(Filter[] filters, FilterChain forwardChain) {
      this.filters = filters;
      this.forwardChain = forwardChain;
      if (log.isLoggable(Level.FINEST)) log.log(Level.FINEST, "Forward chain set: " + this.forwardChain); //$NON-NLS-1$
    }

    /* (non-Javadoc)
     * @see javax.servlet.FilterChain#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse)
     */
    public void doFilter(ServletRequest request, ServletResponse response)
        throws IOException, ServletException {
      // if we have any other filters to call then call it
      if (index < filters.length) {
        if (log.isLoggable(Level.FINEST)) log.log(Level.FINEST, "Invoking composite filter : " + filters[index] + ". Index: " + index); //$NON-NLS-1$ //$NON-NLS-2$   
        // invoke the filter
        int oldIndex = index;
        // The index advances before the call, so this filter's own chain.doFilter moves on to the
        // next filter. With two filters: filters[0] runs (index 1), then filters[1] (index 2),
        // then the forward chain.
        filters[index++].doFilter(request, response, this);
        if (log.isLoggable(Level.FINEST)) log.log(Level.FINEST, "Composite filter invoked: " + filters[oldIndex] + ". Index: " + oldIndex); //$NON-NLS-1$ //$NON-NLS-2$ 
      } else {
        if (log.isLoggable(Level.FINEST)) log.log(Level.FINEST, "End of composite chain reached."); //$NON-NLS-1$ 
        
        // pass this back to the servlet's filter chain
        if (forwardChain != null) {
          if (log.isLoggable(Level.FINEST)) log.log(Level.FINEST, "Invoking forward chain " + forwardChain); //$NON-NLS-1$
          // When there is no forward chain, the request ends after the last composite filter.
          forwardChain.doFilter(request, response);
        } else {
          if (log.isLoggable(Level.FINEST)) log.log(Level.FINEST, "No forward chain found."); //$NON-NLS-1$
        }
      }
    }
  }

  // the filters that make up the composite
  private Filter[] filters;

  /**
   * Constructs the composite.
   * 
   * @param filters the filters composing it
   */
  protected CompositeServletFilter(Filter[] filters) {
    // filters must be non-null. The chain, init and destroy all iterate it, and an empty array
    // passes requests straight to the forward chain.
    this.filters = filters;
    if (log.isLoggable(Level.FINEST)) log.log(Level.FINEST, "Filters installed: " + this.filters + ". Size: " + this.filters.length);  //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Replaces the parent's initialisation check, so doDoFilter runs whether or not PerfInfInit is
   * initialised. Subclasses change behaviour only through doDoFilter.
   */
  @Override
  public final void doFilter(ServletRequest request,
      ServletResponse response, FilterChain filterChain) throws IOException,
      ServletException {
    // invoke the method
    doDoFilter(request, response, new Chain(filters, filterChain));
  }

  /**
   * The new filter for the final {@link Filter#doFilter(ServletRequest, ServletResponse, FilterChain)} method.
   * Note that for the concrete class, the post filter forward chain is a composite of the specific filters in the
   * implementation of this class.
   *
   * @param request the servlet request
   * @param response the servlet response
   * @param filterChain the composite forward chain.
   * @throws ServletException
   * @throws IOException
   */
  protected abstract void doDoFilter(final ServletRequest request,
      final ServletResponse response, final FilterChain filterChain)
      throws ServletException, IOException;

  /**
   * Calls the destroy method on all the filters composing this one.
   */
  @Override
  public void destroy() {
    // The parent runs first, then the component filters in array order.
    super.destroy();
    if (log.isLoggable(Level.FINEST)) log.log(Level.FINEST, "Destroying all composite filters.");  //$NON-NLS-1$
    for (Filter filter : filters) {
      filter.destroy();
    }
  }

  /**
   * Calls init(config) on all the filters composing this one.
   */
  @Override
  public void init(FilterConfig config) throws ServletException {
    // The same FilterConfig is passed to every component filter.
    super.init(config);
    if (log.isLoggable(Level.FINEST)) log.log(Level.FINEST, "Initializing all composite filters."); //$NON-NLS-1$
    for (Filter filter : filters) {
      filter.init(config);
    }
  }

}
