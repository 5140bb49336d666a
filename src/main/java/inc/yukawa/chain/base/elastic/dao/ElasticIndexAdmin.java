package inc.yukawa.chain.base.elastic.dao;

import inc.yukawa.chain.base.mono.repos.SearchIndexAdmin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.CreateIndexResponse;
import org.elasticsearch.client.indices.GetMappingsRequest;
import org.elasticsearch.client.indices.GetMappingsResponse;
import org.elasticsearch.client.indices.PutMappingRequest;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

import reactor.core.publisher.Mono;

/**
 * Creates an index and puts its mappings, and loads mappings back. All calls are asynchronous;
 * results arrive through listeners or callbacks.
 */
public class ElasticIndexAdmin implements SearchIndexAdmin {
  private static final Logger log = LoggerFactory.getLogger(ElasticIndexAdmin.class);

  /** the index name */
  protected final String index;
  
  /** the rest client */
  protected final RestHighLevelClient client;

  /** the request options */
  protected RequestOptions requestOptions = RequestOptions.DEFAULT;

  /**
   * Constructor
   *
   * @param index the index name
   * @param client the RestHighLevelClient
   */
  public ElasticIndexAdmin(String index, RestHighLevelClient client) {
    this.index = index;
    this.client = client;
  }
  
  public Mono<String> getIndexName() {
    return Mono.just(index);
  }

  /**
   * With recreate the steps run in order: delete, create, then put mappings. Without it only the
   * mappings are put onto the existing index. Exactly one of onSuccess or onError is called.
   */
  public void buildIndex(String searchIndex, boolean recreate,
      Consumer<String> onSuccess, Consumer<Throwable> onError) {

    // delete the index
    if (recreate) {
      deleteIndex(new ActionListener<AcknowledgedResponse>() {
        @Override
        public void onResponse(AcknowledgedResponse response) {
          log.debug("deleteIndex: {} isAcknowledged {}", searchIndex, response.isAcknowledged());
          createIndex(searchIndex, onSuccess, onError);
        }
  
        @Override
        public void onFailure(Exception e) {
          log.error("deleteIndex: {} failed: {}", searchIndex, e.getMessage());
          // A failed delete, such as for an index that does not exist yet, is only logged.
          // Creation still runs, so recreate also works the first time.
          createIndex(searchIndex, onSuccess, onError);
        }
      }, searchIndex);
    }
    else {
      // The index must already exist here, or the mapping put fails and onError is called.
      createMappings(searchIndex, onSuccess, onError);
    }
  }
  
  /**
   * Delete an index asynchronously
   * 
   * @param listener the action listener
   * @param index the index name
   */
  protected void deleteIndex(
      ActionListener<AcknowledgedResponse> listener, String... index) {
    // Logged as a list because the varargs array has no readable toString.
    log.debug("deleteIndex: {}", Arrays.asList(index));
    DeleteIndexRequest req = new DeleteIndexRequest(index);
    client.indices().deleteAsync(req, requestOptions, listener);
  }
  
  /**
   * Create an index asynchronously
   * 
   * @param indexName the index to create
   * @param listener the listener to apply
   */
  protected void createIndex(String indexName, ActionListener<CreateIndexResponse> listener) {
    CreateIndexRequest request  = new CreateIndexRequest(indexName);
    // The request carries no settings or mappings; mappings are put in a separate step once
    // creation is acknowledged.
    client.indices().createAsync(request, requestOptions, listener);
  }
  
  /**
   * Create an index asynchronously. Call {@code createMappings} on success
   * 
   * @param indexName the index to create
   * @param onSuccess the function to accept the mapping result
   * @param onError the function to accept error
   */
  protected void createIndex(String indexName, Consumer<String> onSuccess, Consumer<Throwable> onError) {
    createIndex(indexName, new ActionListener<CreateIndexResponse>() {
      @Override
      public void onResponse(CreateIndexResponse response) {
        log.debug("createIndex: {} isAcknowledged {}", indexName, response.isAcknowledged());
        // Mappings are put only after creation succeeds. A failed create, for example on an index
        // that already exists, goes to onError and no mappings are put.
        createMappings(indexName, onSuccess, onError);
      }

      @Override
      public void onFailure(Exception e) {
        log.warn(e.getClass().getSimpleName() + " : " + e);
        onError.accept(e);
      }
    });
  }

  public Mono<Map<String, ?>> loadMapping() {
    // The Mono emits the mappings or signals the error.
    return Mono.create(sink -> loadMapping(sink::success, sink::error));
  }

  public void loadMapping(Consumer<Map<String, ?>> onSuccess, Consumer<Throwable> onError) {
    loadMapping(this.index, onSuccess, onError);
  }

  public void loadMapping(final String indexName, final Consumer<Map<String, ?>> onSuccess, final Consumer<Throwable> onError) {
    loadMapping(indexName, new ActionListener<GetMappingsResponse>() {

      @Override
      public void onResponse(GetMappingsResponse getMappingsResponse) {
        // The map is keyed by index name, so a pattern or alias can give several entries.
        onSuccess.accept(getMappingsResponse.mappings());
      }

      @Override
      public void onFailure(Exception e) {
        onError.accept(e);
      }
    });
  }

  /**
   * Perform the asynchronous mappings call
   *
   * @param searchIndex the index name
   * @param listener the action listener
   */
  public void loadMapping(String searchIndex, ActionListener<GetMappingsResponse> listener) {
    GetMappingsRequest getRequest  = new GetMappingsRequest();
    getRequest.indices(searchIndex);
    client.indices().getMappingAsync(getRequest, requestOptions, listener);
  }

  protected void createMappings(String indexName, 
      final Consumer<String> onSuccess, final Consumer<Throwable> onError) {
    log.debug("createMappings {}", indexName);
    PutMappingRequest request  = new PutMappingRequest(indexName);

    
    // A mapping file takes precedence; mappingProperties is used only when no file is supplied.
    Resource mappingFile = getMappingFile();
    String result;
    try {
      if (mappingFile != null) {
        XContentBuilder builder = XContentFactory.jsonBuilder();
        // The file content is sent unchanged as the mapping body, so it must already be a valid
        // JSON mapping.
        try (InputStream in = mappingFile.getInputStream()) {
          builder.rawValue(in, XContentType.JSON);
        }
        request.source(builder);
        // onSuccess receives the resource description, not the file content.
        result = mappingFile.toString();
      }
      else {
        XContentBuilder builder = XContentFactory.jsonBuilder();
        // mappingProperties writes its fields inside this enclosing object. The default writes
        // nothing, so an empty object is sent.
        builder.startObject();
        mappingProperties(builder);
        builder.endObject();
        request.source(builder);
        result = org.elasticsearch.common.Strings.toString(builder);
      }

      client.indices().putMappingAsync(request, requestOptions, new ActionListener<AcknowledgedResponse>() {
        @Override
        public void onResponse(AcknowledgedResponse response) {
          log.debug("createMappings: {} isAcknowledged {}", indexName, response.isAcknowledged());
          onSuccess.accept(result);
        }

        @Override
        public void onFailure(Exception e) {
          log.error("createMappings: " + e.getClass().getSimpleName() + " : " + e, e);
          onError.accept(e);
        }
      });
    } 
    catch (IOException e) {
      log.error(e.getClass().getSimpleName() + " creating mappings : " + e, e);
      onError.accept(e);
    }
    
  }

  /**
   * Supply a custom json mapping file. The default implementation returns null. Return a non-null 
   * value to use the supplied mapping file for index definition
   * 
   * @return the Resource or null to derive mappings from {@link #mappingProperties}
   */
  protected Resource getMappingFile() {
    return null;
  }

  /**
   * Construct the search mappings programatically using the supplied builder if {@link #getMappingFile}
   * returns null. The default implementation logs a warning. Override as needed.
   * 
   * @param builder the XContent builder
   * @throws IOException
   */
  protected void mappingProperties(XContentBuilder builder) throws IOException {
    log.warn("mappingProperties: not implemented");
  }

}
