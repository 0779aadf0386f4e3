package norvora.util.jmx.internal.web.enduser;

import norvora.util.configuration.NorvoraConfigurationUtil;
import norvora.util.internal.perfinf.web.BufferedSerlvetResponse;
import norvora.util.internal.perfinf.web.PerfInfServletFilter;
import norvora.util.jmx.internal.web.enduser.mbean.NorvoraEndUserStats;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Servlet filter that instruments the HTML pages so that end to end statistics are gathered
 * for the URLs.
 * 
 */
public class EndUserStatsFilter extends PerfInfServletFilter {

	/**
	 * Every HEAD/BODY/SCRIPT/DOJO field below is filled once by the static block; if loading fails
	 * part way, the fields not yet assigned stay null.
	 */
	private static final Logger	log							   = Logger.getLogger(EndUserStatsFilter.class.getName());

	// Default time to wait before uploading end user statistics to the server
	private static final Integer kDefaultUploadDelaySeconds = 7;

	private static String		HEAD_START;

	private static String		HEAD_END;

	private static String		BODY_START;

	private static String		BODY_END;


	private static String		DOJO_ID;


	private static String		SCRIPT_END;



	private static String		SCRIPT_INCLUDE_DOJO;

	private static String		SCRIPT_INCLUDE_CUSTOM;

	private static String		SCRIPT_SETUP;

	private static String		SCRIPT_ADD_ON_LOAD;

	private static String		HTML_DISPLAY_DIV;

	private volatile boolean	initalized;


	/**
	 * True if this filter instruments the rendered pages.
	 */
	private volatile boolean	enabled;


	/**
	 * True if this filter also display the statistics in the rendered page.
	 */
	private volatile boolean	displayEnabled;

	/**
	 * Delay in ms between the first available time to upload the end user statistics
	 * and the actual upload attempt.
	 */
	private volatile int	uploadDelay;


	/**
	 * The pattern used to match the name of the user making the request.
	 * If set it restricts the end user statistics to the matching usernames.
	 * If blank or null all users will be included.
	 */
	private volatile Pattern userPattern;



	/**
	 * Track modifications to the configuration
	 */
	private Observer			configObserver			   = new Observer() {

																// The argument is the name of the configuration key
																// that changed; keys not listed here are ignored.
																public void update(Observable o, Object arg) {

																	if ("norvora.jmx.end_user_statistics_enabled".equals(arg)) {
																		setEnabled();
																	} else if ("norvora.jmx.end_user_statistics_display_enabled".equals(arg)) {
																		setDisplayEnabled();
																	} else if ("norvora.jmx.end_user_statistics_upload_delay".equals(arg)) {
																		setUploadDelay();
																	} else if ("norvora.jmx.end_user_statistics_user_filter".equals(arg)) {
																		setUserPattern();
																	}

																}

																@Override
																public String toString() {

																	return new StringBuilder(EndUserStatsFilter.class.getName()).append(".Observer")
																			.toString();
																}

															};

	static {

		// An error here is only logged, so the class still loads even when a resource is absent.
		try {
			Properties prop = new Properties();

			try (InputStream isProps = EndUserStatsFilter.class.getResourceAsStream("EndUserStatsFilter.properties")) {
				prop.load(isProps);
			}

			HEAD_START = prop.getProperty("head_start");
			HEAD_END = prop.getProperty("head_end");
			BODY_START = prop.getProperty("body_start");
			BODY_END = prop.getProperty("body_end");

			DOJO_ID = prop.getProperty("dojo_id");
			SCRIPT_END = prop.getProperty("script_end");

			SCRIPT_INCLUDE_DOJO = streamJSToString(EndUserStatsFilter.class.getResourceAsStream("script-include-dojo.txt"));

			SCRIPT_INCLUDE_CUSTOM = streamJSToString(EndUserStatsFilter.class.getResourceAsStream("script-include-custom.txt"));

			SCRIPT_ADD_ON_LOAD = streamJSToString(EndUserStatsFilter.class.getResourceAsStream("script-add-on-load.txt"));

			HTML_DISPLAY_DIV = streamJSToString(EndUserStatsFilter.class.getResourceAsStream("html-display-div.txt"));


			// SCRIPT_SETUP is a format string; updateContent supplies the JS-escaped URL and the
			// upload delay in ms as its two arguments.
			SCRIPT_SETUP = streamJSToString(EndUserStatsFilter.class.getResourceAsStream("script-setup.txt"));

		} catch (Exception e) {
			log.log(Level.SEVERE,
					new StringBuilder("Failed to initialize ").append(EndUserStatsFilter.class.getName()).toString(), e);
		}
	}

	/**
	 * Destroy the servlet filter.
	 */
	@Override
	public void destroy() {

		super.destroy();
		// Unregistering stops the shared configuration observable from holding this filter and
		// calling it after destroy.
		NorvoraConfigurationUtil.getConfiguration().getObservable().deleteObserver(configObserver);
	}

	/**
	 * Called when the filter is used for the first time to preseed it with
	 * configuration parameters.
	 */
	private void init() {

		setEnabled();
		setDisplayEnabled();
		setUploadDelay();
		setUserPattern();

		// The observer is registered only after all four values are loaded, so a change event
		// always updates values that already exist.
		NorvoraConfigurationUtil.getConfiguration().getObservable().addObserver(configObserver);

		initalized = true;
	}

	/**
	 * Instruments the HTML page that uploads the end user statistics once the page has been rendered.
	 */
	@Override
	protected void doFilterWhenPerfInfInited(ServletRequest request, ServletResponse response, FilterChain filterChain)
			throws IOException, ServletException {

		// Configuration is read lazily on the first request rather than when the filter is
		// created.
		if (!initalized)
			init();

		// The instrumented pages upload their render times here; they go to the end user statistics MBean.
		if (enabled && extractURL(request).endsWith("/EndUserStats.do")) {
			NorvoraEndUserStats.addEndUserURLStats(request.getParameter("url"), NumberUtils.toLong(request.getParameter("rt1")),
					NumberUtils.toLong(request.getParameter("rt2")), NumberUtils.toLong(request.getParameter("rt3")));
			return;
		}

		if (isEnabledForThisUser(request)) {

			if (log.isLoggable(Level.FINEST))
				log.log(Level.FINEST,
						new StringBuilder("Buffering and instrumenting response for ").append(extractURL(request)).toString());

			// The whole page is buffered so that scripts can be inserted before anything reaches
			// the client.
			BufferedSerlvetResponse bufferedResponse = new BufferedSerlvetResponse((HttpServletResponse) response);
			filterChain.doFilter(request, bufferedResponse);

			// Get the rendered document
			String content = bufferedResponse.getContent();

			// Empty or null content writes nothing to the real response.
			if (content != null && content.length() > 0) {

				String url = extractURL(request);

				// Pages whose URL contains "test" or "logon", or ends in ".js", are written back
				// unchanged.
				if (!(url.contains("test") || url.contains("logon") || url.endsWith(".js"))) {
					content = updateContent(content, url);
				}

				response.getWriter().write(content);
			}
		} else {

			filterChain.doFilter(request, response); // pass to next link in chain
		}
	}

	/**
	 * Returns true if collection end user statistics is enabled for the user
	 * that made the call.
	 * @param request The incoming request
	 * @return true if the response should be instrumented
	 */
	private boolean isEnabledForThisUser(ServletRequest request) {

		// With no pattern configured every request qualifies; with a pattern, a request with no
		// username never does.
		if (enabled) {

			if (userPattern == null)
				return true;

			String username = extractUsername(request);

			// find() accepts a match anywhere in the name, e.g. pattern "adm" matches "sysadmin".
			if (username != null && userPattern.matcher(username).find())
				return true;

			return false;

		} else
			return false;
	}

	/**
	 * Instrument the HTML document.
	 * @param content Original HTML document as a string
	 * @param url The URL of the document
	 * @return Instrumented HTML document
	 */
	private String updateContent(String content, String url) {

		StringBuilder buff = new StringBuilder(content);

		// Insert the setup script right after the head start tag
		int idx1 = buff.indexOf(HEAD_START);
		// Without HEAD_START nothing is inserted and the content comes back unchanged.
		if (idx1 >= 0) {
			idx1 += HEAD_START.length();

			buff.insert(idx1, String.format(SCRIPT_SETUP, StringEscapeUtils.escapeJavaScript(url), uploadDelay));

			// If we are using custom dojo make sure we include the script that hooks an action to the page load
			int idx = buff.indexOf(DOJO_ID);
			boolean usingDojo = false;
			if (idx > 0) {
				usingDojo = true;

				// insert the script at the first line in script end after the dojo id
				idx = buff.indexOf(SCRIPT_END, idx);
				if (idx >= 0) {
					idx += SCRIPT_END.length();
					buff.insert(idx, SCRIPT_INCLUDE_CUSTOM);
				}

			}

			// Dojo and the custom script go in before HEAD_END only when the page does not already
			// load Dojo; otherwise the custom script was placed after its existing script tag.
			int idx2 = buff.indexOf(HEAD_END, idx1);
			if (idx2 >= 0 && !usingDojo) {

				// insert dojo before the head end
				buff.insert(idx2, SCRIPT_INCLUDE_DOJO);
				idx2 += SCRIPT_INCLUDE_DOJO.length();

				// insert custom after dojo
				buff.insert(idx2, SCRIPT_INCLUDE_CUSTOM);
				idx2 += SCRIPT_INCLUDE_CUSTOM.length();
			}


			// If HEAD_END was not found idx2 is -1, and indexOf treats a negative start as 0.
			idx1 = buff.indexOf(BODY_START,idx2);
			if (idx1 >= 0) {
				// Skips to the end of the body tag so attributes on the tag are not split by the
				// insertion.
				idx1 = buff.indexOf(">", idx1 + BODY_START.length());  // get to the first > after the BODY_START
				
				if(idx1 >=0){
					idx1++; // advance past the ">"
					
					
					if (displayEnabled) {
						// insert the display div right after the body start
						buff.insert(idx1, HTML_DISPLAY_DIV);
					}

					// insert the script to be called on load
					idx2 = buff.indexOf(BODY_END,idx1);
					if (idx2 >= 0) {
						idx2 += BODY_END.length();

						buff.insert(idx2, SCRIPT_ADD_ON_LOAD);
					}
				}
			}

		}

		return buff.toString();
	}



	/**
	 * Loads the upload delay from the server configuration.
	 */
	private void setUploadDelay() {

		Integer delay = NorvoraConfigurationUtil.getConfiguration().getInt("norvora.jmx.end_user_statistics_upload_delay");

		if (delay == null)
			delay = kDefaultUploadDelaySeconds;

		// Seconds are converted to ms, e.g. the default 7 gives 7000.
		uploadDelay = 1000 * delay;  // convert to milliseconds

		if (log.isLoggable(Level.FINEST))
			log.log(Level.FINEST, new StringBuilder("Upload delay: ").append(uploadDelay).toString());
	}

	/**
	 * Loads the username match pattern from the server configuration
	 */
	private void setUserPattern() {

		String pat = NorvoraConfigurationUtil.getConfiguration().getString("norvora.jmx.end_user_statistics_user_filter");

		// A blank or missing value clears the pattern, which turns the user filter off.
		if (StringUtils.isNotBlank(pat))
			userPattern = Pattern.compile(pat);
		else
			userPattern = null;

		if (log.isLoggable(Level.FINEST))
			log.log(Level.FINEST, new StringBuilder("Username pattern set up: ").append(userPattern).toString());
	}

	/**
	 * Loads the display flag from the server configuration. If true the end user
	 * statistics are displayed in the UI.
	 */
	private void setDisplayEnabled() {

		displayEnabled = NorvoraConfigurationUtil.getConfiguration()
				.getBoolean("norvora.jmx.end_user_statistics_display_enabled");

		if (log.isLoggable(Level.FINEST))
			log.log(Level.FINEST, new StringBuilder("Display enabled: ").append(displayEnabled).toString());
	}

	/**
	 * Loads the enabled flag given in the server configuration.
	 */
	private void setEnabled() {

		enabled = NorvoraConfigurationUtil.getConfiguration().getBoolean("norvora.jmx.end_user_statistics_enabled");

		if (log.isLoggable(Level.FINEST))
			log.log(Level.FINEST, new StringBuilder("Enabled: ").append(enabled).toString());

	}


	/**
	 * Reads the content of a stream that contains JS scripts. Lines starting with "//" are
	 * removed
	 * @param inputStream The stream containing scripts
	 * @return The remaining lines, each terminated by CRLF
	 * @throws IOException
	 */
	private static String streamJSToString(InputStream inputStream) throws IOException {

		StringWriter sw = new StringWriter();
		// Closing the reader closes the stream too, once read or on an error.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream))) {

			String line;
			while ((line = in.readLine()) != null) {
				String trimmedLine = line.trim();

				// Only the trimmed copy is tested, so indented comment lines are dropped too; kept
				// lines are written with their original indentation.
				if (!trimmedLine.startsWith("//")) {
					sw.write(line);
					sw.write("\r\n");
				}
			}
		}
		return sw.getBuffer().toString();
	}

}
