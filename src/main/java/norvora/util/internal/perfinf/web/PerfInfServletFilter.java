package norvora.util.internal.perfinf.web;

import java.io.IOException;
import java.security.Principal;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Parent filter class that declares some methods that are useful in the life of a servlet or jsp request.
 */
public abstract class PerfInfServletFilter implements Filter {

  private final static Logger log = Logger.getLogger(PerfInfServletFilter.class.getName()); //$NON-NLS-1$

  // used to notify the absence of any user
  private static final String kUnauthenticatedUsername = "_"; //$NON-NLS-1$

  protected PerfInfServletFilter() {
  }

  /**
   * Extracts the url off the request.
   *
   * @param request the request
   * @return the url in case the request is an HttpServletRequest, a '-' otherwise
   */
  protected String extractURL(ServletRequest request) {
    // Non-HTTP requests yield "-".
    if (request instanceof HttpServletRequest) {
      HttpServletRequest httpr = (HttpServletRequest) request;
      // The URL is rebuilt from scheme, host, port and path; the query string is not included.
      return httpr.getRequestURL().toString();
    }

    // not supported otherwise
    return "-"; //$NON-NLS-1$
  }

  /**
   * Extracts the authenticated username from the request or a predefined constant
   * in case there was no authenticated user.
   *
   * @param request the servlet request from where the username is extracted
   * @return the username or the kUnauthenticatedUsername in case the user is not authenticated
   */
  protected String extractUsername(ServletRequest request) {
    if (request instanceof HttpServletRequest) {
      HttpServletRequest httpr = (HttpServletRequest) request;
      Principal up = httpr.getUserPrincipal();
      // A null principal means the request has no authenticated user.
      if (up != null) {
        return up.getName();
      }
    }

    return kUnauthenticatedUsername;
  }

  /**
   * Verifies if the unauthenticated username is passed in.
   *
   * @param username the provided username
   * @return  true if the username provided is not the constant kUnauthenticatedUsername
   */
  protected boolean isAuthenticated(String username) {
    // A principal whose name is exactly "_" is also reported as unauthenticated.
    if (kUnauthenticatedUsername.equals(username)) {
      return false;
    }

    return true;
  }

  /* (non-Javadoc)
   * @see javax.servlet.Filter#destroy()
   */
  public void destroy() {
  }

  /* (non-Javadoc)
   * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
   */
  public void init(FilterConfig config) throws ServletException {
    // nothing really happening here
  }

  @Override
  public String toString() {
    // CompositeServletFilter's log messages print filters through this method.
    return this.getClass().getName();
  }

  /**
   * Checks the web PerfInfInit on every request. Until it reports initialised, requests go
   * straight down the chain and the subclass hook is skipped.
   */
  public void doFilter(final ServletRequest request,
      final ServletResponse response, final FilterChain filterChain)
      throws IOException, ServletException {
    // only if PerfInf is initialized we do anything otherwise we make a normal request
    if (PerfInfInit.get().isInitialised()) {
      // The hook must call filterChain.doFilter itself. The default does not, so without an
      // override the request stops here once PerfInf is initialised.
      doFilterWhenPerfInfInited(request, response, filterChain);
    } else {
      if (log.isLoggable(Level.FINEST)) log.log(Level.FINEST, "PerfInf not initialised. The request is forwarded to the next filter in the chain."); //$NON-NLS-1$
      filterChain.doFilter(request, response);
    }
  }

  /**
   * When this is invoked it means that PerfInf was initialized
   *
   * @param request the servlet request
   * @param response the servlet response
   * @param filterChain the filter chain
   * @throws IOException
   * @throws ServletException
   */
  protected void doFilterWhenPerfInfInited(final ServletRequest request,
      final ServletResponse response, final FilterChain filterChain)
      throws IOException, ServletException {
    // do nothing
  }

}
