/*
 * Tests the index admin against the shared test node. The build helper turns the callback form of
 * buildIndex into a CompletableFuture and waits up to 30 seconds, so a failure shows up as an
 * ExecutionException whose cause is the Throwable handed to onError. The tests cover building from
 * a mapping file, building from mappings written in code, and each form of loadMapping, including
 * its failure on an index that does not exist.
 */
package inc.yukawa.chain.base.elastic.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inc.yukawa.chain.base.elastic.ElasticTestContext;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetMappingsResponse;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.junit.jupiter.api.Test;

class ElasticIndexAdminTest {

  /**
   * This is the example's admin of the "item" index, whose mappings come from
   * META-INF/elastic/item.json.
   */
  private final ElasticIndexAdmin admin = ElasticTestContext.CONTEXT.getBean(ElasticIndexAdmin.class);

  private static String build(ElasticIndexAdmin admin, String index, boolean recreate) throws Exception {
    CompletableFuture<String> built = new CompletableFuture<>();
    admin.buildIndex(index, recreate, built::complete, built::completeExceptionally);
    // If neither callback runs within 30 seconds, get throws TimeoutException instead of hanging
    // the test.
    return built.get(30, TimeUnit.SECONDS);
  }

  private static String properties(Map<String, ?> mappings, String index) {
    // Each mapping value is cast to MappingMetaData, and its "properties" map is printed, e.g.
    // "{tag={type=keyword}}" for the coded index.
    return ((MappingMetaData) mappings.get(index)).getSourceAsMap().get("properties").toString();
  }

  @Test
  void recreatePutsTheMappingFileAndPutOnlyNeedsTheIndex() throws Exception {
    // When a mapping file is used, the success value is that resource's description.
    assertEquals("class path resource [META-INF/elastic/item.json]", build(admin, "built", true));
    // Without recreate only the mappings are put, which works because the line above has already
    // created "built".
    assertEquals("class path resource [META-INF/elastic/item.json]", build(admin, "built", false));
    // Recreating an index that already exists also succeeds, so it is deleted before it is
    // created.
    assertTrue(build(admin, "built", true).contains("item.json"));

    // Without recreate nothing creates the index, so putting mappings on "missing" fails with
    // index_not_found.
    ExecutionException missing = assertThrows(ExecutionException.class, () -> build(admin, "missing", false));
    assertTrue(missing.getCause().getMessage().contains("index_not_found"));
    // Elasticsearch rejects upper-case index names, and that error reaches onError as well.
    ExecutionException badName = assertThrows(ExecutionException.class, () -> build(admin, "Bad", true));
    assertTrue(badName.getCause().getMessage().contains("invalid_index_name"));
  }

  @Test
  void recreateFromCodeHandsOnTheMappingJson() throws Exception {
    // This admin writes its mappings in code through mappingProperties, and its success value is
    // the JSON it built.
    ElasticIndexAdmin coded = new ElasticIndexAdmin("coded",
        ElasticTestContext.CONTEXT.getBean(RestHighLevelClient.class)) {
      @Override
      protected void mappingProperties(XContentBuilder builder) throws IOException {
        builder.startObject("properties").startObject("tag").field("type", "keyword").endObject().endObject();
      }
    };
    assertEquals("{\"properties\":{\"tag\":{\"type\":\"keyword\"}}}", build(coded, "coded", true));
    // loadMapping of this admin is keyed by its own index name, "coded".
    assertEquals("{tag={type=keyword}}", properties(coded.loadMapping().block(), "coded"));
  }

  @Test
  void loadMappingInEachForm() throws Exception {
    assertEquals("item", admin.getIndexName().block());
    // item.json maps rank as an integer; each form of loadMapping below must show it.
    String rank = "rank={type=integer}";
    assertTrue(properties(admin.loadMapping().block(), "item").contains(rank));

    CompletableFuture<Map<String, ?>> byCallback = new CompletableFuture<>();
    admin.loadMapping(byCallback::complete, byCallback::completeExceptionally);
    assertTrue(properties(byCallback.get(30, TimeUnit.SECONDS), "item").contains(rank));

    CompletableFuture<GetMappingsResponse> byListener = new CompletableFuture<>();
    // The listener form hands on the raw GetMappingsResponse, whose mappings() is keyed by index
    // name like the other forms.
    admin.loadMapping("item", ActionListener.wrap(byListener::complete, byListener::completeExceptionally));
    assertTrue(properties(byListener.get(30, TimeUnit.SECONDS).mappings(), "item").contains(rank));

    CompletableFuture<Map<String, ?>> missing = new CompletableFuture<>();
    // Naming an index that does not exist makes the callback form fail through its error consumer.
    admin.loadMapping("missing", missing::complete, missing::completeExceptionally);
    assertThrows(ExecutionException.class, () -> missing.get(30, TimeUnit.SECONDS));
  }
}
