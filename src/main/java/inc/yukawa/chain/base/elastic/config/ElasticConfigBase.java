/*
 * Spring configuration base that turns the configured Elasticsearch URLs into a RestClientBuilder
 * bean, then wraps that builder in a RestHighLevelClient bean that Spring closes on shutdown.
 */
package inc.yukawa.chain.base.elastic.config;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;

public abstract class ElasticConfigBase {

  /**
   * With no property set, this falls back to one local node on port 9200.
   */
  @Value("${spring.elasticsearch.rest.uris:http://localhost:9200}")
  private List<URL> searchUrls;

  @Bean
  protected RestClientBuilder restClientBuilder() {
    List<HttpHost> hosts = new ArrayList<>();
    for (URL url : searchUrls) {
      hosts.add(new HttpHost(url.getHost(), url.getPort(), url.getProtocol()));
    }

    return RestClient.builder(hosts.toArray(new HttpHost[0]));
  }

  @Bean(destroyMethod = "close")
  public RestHighLevelClient restHighLevelClient(@Autowired RestClientBuilder builder) {
    return new RestHighLevelClient(builder);
  }

  protected String formatIndexFile(String baseName) {
    // For example, "users" becomes "classpath:/META-INF/elastic/users.json".
    return String.format("classpath:/META-INF/elastic/%s.json", baseName);
  }
}
