package inc.yukawa.chain.base.mono.repos;

import java.util.Map;
import java.util.function.Consumer;

import reactor.core.publisher.Mono;

/**
 * Builds a search index and loads its mappings.
 */
public interface SearchIndexAdmin {

  /**
   * @return the name of the index
   */
  Mono<String> getIndexName();

  /**
   * Build an index: with recreate delete and create it first, then put its mappings.
   *
   * @param searchIndex the index name
   * @param recreate whether to delete and create the index first
   * @param onSuccess the function to accept the mapping result
   * @param onError the function to accept an error
   */
  void buildIndex(String searchIndex, boolean recreate,
      Consumer<String> onSuccess, Consumer<Throwable> onError);

  /**
   * @return the mappings keyed by index name
   */
  Mono<Map<String, ?>> loadMapping();
}
