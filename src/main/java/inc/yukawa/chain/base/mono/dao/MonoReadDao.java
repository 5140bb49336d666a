package inc.yukawa.chain.base.mono.dao;

import reactor.core.publisher.Mono;

/**
 * Reactive read access to values by key.
 *
 * @param <K> the key type
 * @param <V> the value type
 * @param <F> the filter type
 */
public interface MonoReadDao<K, V, F> {

  /**
   * @param key the key
   * @return the value of the key, empty when there is none
   */
  Mono<V> load(K key);
}
