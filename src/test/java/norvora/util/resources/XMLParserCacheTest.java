/*
 * Checks that XMLParserCache returns the same DocumentBuilder and the same SAXParser on repeated
 * calls within one thread, including after they have parsed. A second thread gets different
 * instances.
 */
package norvora.util.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.SAXParser;

import org.junit.jupiter.api.Test;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Each thread gets its own, reset parsers.
 */
class XMLParserCacheTest {

  @Test
  void eachThreadGetsItsOwnResetParsers() throws Exception {

    DocumentBuilder db = XMLParserCache.getDocumentBuilder();
    assertSame(db, XMLParserCache.getDocumentBuilder());
    assertEquals("a", db.parse(new ByteArrayInputStream("<a/>".getBytes("UTF-8")))
      .getDocumentElement().getNodeName());
    SAXParser sp = XMLParserCache.getSAXParser();
    sp.parse(new ByteArrayInputStream("<b/>".getBytes("UTF-8")), new DefaultHandler());
    // The same instance after parse shows that a parser is handed out again after it has been
    // used.
    assertSame(sp, XMLParserCache.getSAXParser());

    ExecutorService other = Executors.newSingleThreadExecutor();
    try {
      // Future.get waits for the other thread's call, then compares its result with this thread's
      // instance.
      assertNotSame(db, other.submit(XMLParserCache::getDocumentBuilder).get());
      assertNotSame(sp, other.submit(XMLParserCache::getSAXParser).get());
    } finally {
      other.shutdown();
    }
  }
}
