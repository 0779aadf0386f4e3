/*
 * Starts the example through ExampleClient on a free port, reads the page and the visit counter as
 * admin, then checks that a request without credentials is refused; the server is stopped in the
 * finally block, so a failed assertion does not leave it running.
 */
package norvora.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The start: the example serves its page measured, behind BASIC
 * authentication, and uses the cache API.
 */
class ExampleServerTest {

  static {
    ExampleClient.configure();
  }

  @Test
  void exampleServesThePageAndCountsVisits() throws Exception {

    ExampleClient client = new ExampleClient();
    try {
      String page = new String(client.get("/index.html"), "UTF-8");
      assertEquals(200, client.status);
      assertTrue(page.contains("<h1>norvora-util example</h1>"), page);
      assertTrue(page.trim().endsWith("</html>"), page);
      assertTrue(page.contains("var norvoraEUS"), page);
      client.get("/visits");
      // The /visits servlet keeps a count per remote user in the cache "visits": the first call
      // stores 1 for admin and this second call stores and prints 2.
      assertEquals("Visits of admin: 2", new String(client.get("/visits"), "UTF-8").trim());
      client.get("/index.html", false);
      assertEquals(401, client.status);
    } finally {
      client.server.stop();
    }
  }
}
