package inc.yukawa.chain.base.elastic;

import inc.yukawa.chain.base.elastic.example.ExampleApplication;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The test node on port 9250 and the example application against it, started once for the whole
 * test run, with the documents of src/test/resources/items.jsonl indexed.
 */
public final class ElasticTestContext {

  /** the URL of the test node */
  public static final String URL = "http://127.0.0.1:9250";

  /** the example's context */
  public static final ConfigurableApplicationContext CONTEXT = start();

  private ElasticTestContext() {
  }

  private static ConfigurableApplicationContext start() {
    try {
      new ElasticNode(9250).start();
      ConfigurableApplicationContext context =
          SpringApplication.run(ExampleApplication.class, "--spring.elasticsearch.rest.uris=" + URL);
      ExampleApplication.load(context, "src/test/resources/items.jsonl");
      return context;
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
