package norvora.util.resources;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * This class provides a thread local storage for XML parsers to avoid the use
 * of non thread safe static methods, but to also avoid the overhead of creating
 * new parsers every time an XML resource is required.
 *
 */
public class XMLParserCache {

  /**
   * Specifies a thread local doc builder to avoid the contention of using a
   * single DocumentBuilders and the synchronized class methods.
   *
   */
  private static ThreadLocal<DocumentBuilder> docBuilder = new ThreadLocal<DocumentBuilder>() {

    // Runs once per thread on its first get; a configuration failure is rethrown unchecked and
    // nothing is stored, so the next get on that thread tries again.
    @Override
    protected DocumentBuilder initialValue() {
      // create new doc builder factory
      final DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
          .newInstance();
      // create new doc builder object
      try {
        return docBuilderFactory.newDocumentBuilder();
      } catch (final ParserConfigurationException e) {
        throw new RuntimeException(e);
      }
    }
  };

  /**
   * Specifies a thread local SAXParser to avoid the contention of using a
   * single non threadsafe SAXParser.
   *
   */
  private static ThreadLocal<SAXParser> saxParser = new ThreadLocal<SAXParser>() {

    @Override
    protected SAXParser initialValue() {
      // create new SAX parser factory
      final SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
      // create new SAX parser object
      try {
        return saxParserFactory.newSAXParser();
      } catch (final SAXException e) {
        throw new RuntimeException(e);
      } catch (final ParserConfigurationException e) {
        throw new RuntimeException(e);
      }
    }
  };

  /**
   * Utility method for getting a document builder from the cache.
   *
   * @return on thread document builder
   */
  public static DocumentBuilder getDocumentBuilder() {
    final DocumentBuilder ret = docBuilder.get();
    // Reset drops any error handler, entity resolver or other state left by an earlier caller on
    // this thread. A nested get on the same thread returns and resets this same instance, so a
    // builder must not be reused while still in use or handed to another thread.
    ret.reset();
    return ret;
  }

  /**
   * Utility method for getting a SAXParser builder from the cache.
   *
   * @return on thread SAXParser
   */
  public static SAXParser getSAXParser() {
    final SAXParser ret = saxParser.get();
    // Same reset rule as the document builder: one shared instance per thread.
    ret.reset();
    return ret;
  }
}
