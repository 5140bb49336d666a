package inc.yukawa.chain.base.core.filter;

/**
 * Sort direction; the constants are named as the search engine's sort orders.
 */
public enum OrderDir {
  /** ascending */
  ASC,
  /** descending */
  DESC
}
