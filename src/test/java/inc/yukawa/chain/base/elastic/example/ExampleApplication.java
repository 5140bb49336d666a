package inc.yukawa.chain.base.elastic.example;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.core.domain.entity.EntityFilter;
import inc.yukawa.chain.base.core.domain.organization.Organized;
import inc.yukawa.chain.base.elastic.config.ElasticConfigBase;
import inc.yukawa.chain.base.elastic.dao.ElasticIndexAdmin;
import inc.yukawa.chain.base.elastic.dao.OrganizedElasticReadDao;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest.RefreshPolicy;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * Example application: builds the item index, indexes the JSON documents of a file, then prints
 * what find and count return for a keyword and an orgId, and what load returns for an id.
 * Arguments: {@code --spring.elasticsearch.rest.uris=URL FILE KEYWORD ORGID ID}.
 */
@Configuration
public class ExampleApplication extends ElasticConfigBase {

  /** the index of the items */
  public static final String INDEX = "item";

  /**
   * @return the mapper of the items
   */
  @Bean
  public ObjectMapper objectMapper() {
    return new ObjectMapper();
  }

  /**
   * @param client the client
   * @param resourceLoader the loader of the mapping file
   * @return the admin of the item index, its mappings from META-INF/elastic/item.json
   */
  @Bean
  public ElasticIndexAdmin itemIndexAdmin(RestHighLevelClient client, ResourceLoader resourceLoader) {
    return new ElasticIndexAdmin(INDEX, client) {
      @Override
      protected Resource getMappingFile() {
        return resourceLoader.getResource(formatIndexFile(INDEX));
      }
    };
  }

  /**
   * @param client the client
   * @param objectMapper the mapper of the items
   * @return the DAO of the items, searching name and owner name by keyword
   */
  @Bean
  public OrganizedElasticReadDao<String, Item, EntityFilter> itemDao(RestHighLevelClient client,
      ObjectMapper objectMapper) {
    return new OrganizedElasticReadDao<String, Item, EntityFilter>(INDEX, client, objectMapper,
        new String[] { "name", "owner.name" }, Item.class) {};
  }

  /**
   * Build the item index anew and index the JSON documents of a file, one a line, each with its id.
   *
   * @param context the context of this application
   * @param file the file of the documents
   * @throws Exception when the index is not built or a document not indexed
   */
  public static void load(ApplicationContext context, String file) throws Exception {
    CompletableFuture<String> built = new CompletableFuture<>();
    context.getBean(ElasticIndexAdmin.class)
        .buildIndex(INDEX, true, built::complete, built::completeExceptionally);
    built.get(30, TimeUnit.SECONDS);
    RestHighLevelClient client = context.getBean(RestHighLevelClient.class);
    ObjectMapper mapper = context.getBean(ObjectMapper.class);
    for (String line : Files.readAllLines(Paths.get(file))) {
      if (!line.trim().isEmpty()) {
        client.index(new IndexRequest(INDEX, "_doc", mapper.readTree(line).get("id").asText())
            .source(line, XContentType.JSON).setRefreshPolicy(RefreshPolicy.IMMEDIATE),
            RequestOptions.DEFAULT);
      }
    }
  }

  /**
   * Run the example.
   *
   * @param args the client's URL option, then the file, keyword, orgId and id
   * @throws Exception when the example fails
   */
  @SuppressWarnings("unchecked")
  public static void main(String[] args) throws Exception {
    try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
      List<String> params = context.getBean(ApplicationArguments.class).getNonOptionArgs();
      load(context, params.get(0));
      EntityFilter filter = new EntityFilter();
      filter.setKeyword(params.get(1));
      filter.setOrgId(params.get(2));
      OrganizedElasticReadDao<String, Item, EntityFilter> dao = context.getBean(OrganizedElasticReadDao.class);
      ObjectMapper mapper = context.getBean(ObjectMapper.class);
      for (Item item : dao.find(filter).toIterable()) {
        System.out.println("find: " + mapper.writeValueAsString(item));
      }
      System.out.println("count: " + dao.count(filter).block());
      System.out.println("load: " + mapper.writeValueAsString(dao.load(params.get(3)).block()));
    }
  }

  /** An item of an organization, with its owner. */
  public static class Item implements Organized {
    private String id;
    private String orgId;
    private String name;
    private Integer rank;
    private Owner owner;

    public String getId() {
      return id;
    }

    @Override
    public String getOrgId() {
      return orgId;
    }

    public String getName() {
      return name;
    }

    public Integer getRank() {
      return rank;
    }

    public Owner getOwner() {
      return owner;
    }
  }

  /** The owner of an item. */
  public static class Owner {
    private String name;

    public String getName() {
      return name;
    }
  }
}
