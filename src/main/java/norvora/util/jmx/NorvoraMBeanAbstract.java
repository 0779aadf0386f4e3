package norvora.util.jmx;

import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * Norvora MBeans should extend this class. When Norvora MBeans are registered by 
 * the application server then this class will inject the "context" objects 
 * (bean instances) in its derived objects.
 * 
 */
public abstract class NorvoraMBeanAbstract  {

  private static final Logger log = Logger.getLogger(NorvoraMBeanAbstract.class
    .getName());

  protected static final String kGenericUserName = "-";

  protected NorvoraMBeanContext context;

  /**
   * Volatile because the configuration observer may replace it on another thread while statistics
   * are being recorded; null means no per-user tracking.
   */
  protected volatile Pattern patternUsername;

  protected NorvoraMBeanAbstract() {

  }

  /**
   * Sets the context of the MBean. An observer is added to listen for changes
   * to the Norvora configuration so that it can invalidate and update itself. 
   * 
   * @param context
   */
  public final void setContext(NorvoraMBeanContext context) {

    this.context = context;

    // Every call adds another observer, and the configuration observable keeps a reference to this
    // MBean through it.
    this.context.getConfiguration().getObservable().addObserver(new Observer() {

      @Override
      public void update(Observable o, Object arg) {

        handleConfigurationChangeNotification(arg);

      }

      public String toString() {

        return NorvoraMBeanAbstract.this.getClass().getName() + ".Observer";

      }

    });

    // The pattern is set up before initialize(), so subclasses can already rely on getUsernameKey
    // there.
    setupUsernamePattern();

    initialize();

  }

  /**
   * 
   * Initialization code.
   * 
   */
  protected void initialize() {

  }

  /**
   * Generic handler for a Norvora configuration change notification. Called for
   * any event that is fired when any configuration property changes.
   * 
   * @param o
   *          Object Contains property Id of changed configuration property.
   */
  protected void handleConfigurationChange(Object o) {

    // by default will do nothing

  }

  /**
   * Override if you need a callback when a change ot the username pattern is
   * detected. By default will do nothing.
   * 
   */
  protected void handleUsernamePatternChange() {

    //by default will do nothing

  }

  /**
   * 
   * Returns true if the passed in username is the generic username (used for all
   * the usernames that are not to be tracked separately).
   * 
   * @param username
   * @return true when "username" equals generic username
   */
  protected boolean isGenericUsername(String username) {

    return kGenericUserName.equals(username);

  }

  private void setupUsernamePattern() {

    // A blank or unset filter turns off per-user statistics. An invalid regular expression throws
    // from compile: from setContext the exception propagates, from a notification it is logged.
    String patt = context.getConfiguration().getString(
      "norvora.jmx.per_user_statistics_filter");
    if (StringUtils.isNotBlank(patt)) {
      patternUsername = Pattern.compile(patt);
    } else {
      patternUsername = null;
    }

    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST, "Username pattern set up: " + patternUsername);
    }

  }

  private boolean isUsernameAMatch(String username) {

    if (patternUsername == null) {
      return false;
    }

    // The whole username must match, not just a substring.
    return patternUsername.matcher(username).matches();

  }

  /**
   * Returns the username that can be used "as key" (i.e. key used for storing
   * statistics in a map).
   * 
   * @param username
   * @return key to use when tracking statistics for user
   */
  protected String getUsernameKey(String username) {

    String usernameKey = kGenericUserName;

    // With filter "admin.*", "admin1" is keyed as itself and "user1" is keyed as "-".
    if ((patternUsername != null) && isUsernameAMatch(username)) {
      usernameKey = username;
    }

    return usernameKey;

  }

  private void handleConfigurationChangeNotification(Object o) {

    try {

      if (log.isLoggable(Level.FINEST)) {
        log.log(Level.FINEST,
          "Configuration change notification received for: " + o);
      }

      // Reloaded for every notification, not only the filter key, so the handlers below already
      // see the current pattern.
      setupUsernamePattern();

      handleConfigurationChange(o);

      if ("norvora.jmx.per_user_statistics_filter".equals(o)) {

        if (log.isLoggable(Level.FINEST)) {
          log.log(Level.FINEST, "Username pattern has changed.");
        }

        handleUsernamePatternChange();

      }

    } catch (Exception e) {

      // The failure is logged and swallowed, so one MBean cannot break notification delivery to
      // other observers.
      log.log(Level.SEVERE, "Failed on update to configuration", e);

    }

  }

}
