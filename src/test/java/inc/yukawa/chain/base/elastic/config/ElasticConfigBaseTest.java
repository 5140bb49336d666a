/*
 * Checks the REST client that the example configuration builds. It asserts one client node per
 * comma-separated URL in the uris option, that closing the context also closes the client, and
 * that with no option the single node is localhost on port 9200.
 */
package inc.yukawa.chain.base.elastic.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inc.yukawa.chain.base.elastic.ElasticTestContext;
import inc.yukawa.chain.base.elastic.example.ExampleApplication;

import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

class ElasticConfigBaseTest {

  private static RestHighLevelClient client(ConfigurableApplicationContext context) {
    return context.getBean(RestHighLevelClient.class);
  }

  @Test
  void clientHasOneHostPerUrlAndClosesWithTheContext() throws Exception {
    // Reading CONTEXT starts the shared test node on 9250 the first time, so the second context
    // below has a live node to ping.
    assertTrue(ElasticTestContext.CONTEXT.isActive(), "the test node runs");
    // Both URLs reach the same test node, but they are given as two hosts, so the client must hold
    // two nodes.
    ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class,
        "--spring.elasticsearch.rest.uris=" + ElasticTestContext.URL + ",http://localhost:9250");
    RestHighLevelClient client = client(context);
    assertEquals(2, client.getLowLevelClient().getNodes().size());
    assertTrue(client.ping(RequestOptions.DEFAULT));
    context.close();
    // Once the context is closed its client refuses requests, which shows the client's lifetime is
    // bound to the context.
    assertThrows(IllegalStateException.class, () -> client.ping(RequestOptions.DEFAULT));

    // Only the configured host is read here and no request is sent, so no node has to run on 9200;
    // try-with-resources closes this context.
    try (ConfigurableApplicationContext defaults = SpringApplication.run(ExampleApplication.class)) {
      assertEquals("http://localhost:9200",
          client(defaults).getLowLevelClient().getNodes().get(0).getHost().toURI());
    }
  }
}
