package inc.yukawa.chain.base.elastic.dao;

import inc.yukawa.chain.base.core.filter.OrderDir;
import inc.yukawa.chain.base.core.filter.Pager;
import inc.yukawa.chain.base.core.filter.TableFilter;

import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractElasticSearchHigh {
  private static final Logger log = LoggerFactory.getLogger(AbstractElasticSearchHigh.class);

  /** the rest high level client */
  protected final RestHighLevelClient client;

  /** the request options */
  protected RequestOptions requestOptions = RequestOptions.DEFAULT;

  /** the default maximum result set size */
  protected static final int SEARCH_SIZE_MAX = 10000;

  /**
   * Constructor
   * 
   * @param client the RestHighLevelClient
   */
  public AbstractElasticSearchHigh(RestHighLevelClient client) {
    this.client = client;
  }

  /**
   * Add search order source
   * 
   * @param source the SearchSourceBuilder
   * @param orderBy the order by
   * @param orderDir the order direction
   */
  protected void searchOrder(SearchSourceBuilder source, String orderBy, OrderDir orderDir) {
    if (orderBy != null) {
      // The OrderDir constant name must equal a SortOrder constant (ASC or DESC), or valueOf
      // throws IllegalArgumentException. A null direction sorts ascending; a null field adds no
      // sort.
      source.sort(orderBy, orderDir != null ? SortOrder.valueOf(orderDir.name()) : SortOrder.ASC);
    }
  }

  /**
   * Add search pager source
   * 
   * @param source the SearchSourceBuilder
   * @param pager the optional Pager to apply
   */
  protected void searchPager(SearchSourceBuilder source, Pager pager) {
    if (pager != null) {
      // A null or zero page size leaves size unset, so the server default size applies.
      if (pager.getPageSize() != null && pager.getPageSize() != 0) {
        source.size(pager.getPageSize());
      }

      if (pager.getFirstResult() != null) {
        source.from(pager.getFirstResult());
      }
    }
  }

  /**
   * Apply the table filter parameters to the search source
   * 
   * @param searchSource the search source
   * @param filter the table filter
   */
  protected void searchTableFilter(SearchSourceBuilder searchSource, TableFilter filter) {
    // The filter must be non-null. Its timeout is in milliseconds and replaces any timeout already
    // set on the source.
    if (filter.getTimeout() != null) {
      searchSource.timeout(TimeValue.timeValueMillis(filter.getTimeout()));
    }

    // The order field passes through mapOrderBy so subclasses can rename bean properties to index
    // fields. A null field stays null and no sort is added.
    searchOrder(searchSource, mapOrderBy(filter.getOrderBy()), filter.getOrderDir());
    searchPager(searchSource, filter.getPager());
  }

  /**
   * Construct a BoolQueryBuilder query for keyword searching in the specified string fields
   * 
   * @param value the string value
   * @param fields the field names to search for value
   * @return the BoolQueryBuilder builder
   */
  @Deprecated
  protected BoolQueryBuilder searchKeywordBuilder(String value, String... fields) {
    BoolQueryBuilder keyQuery = QueryBuilders.boolQuery();
    // Wildcard queries are not analyzed, so the value is lowercased to meet lowercased indexed
    // terms. The value is used as the pattern as given and must be non-null.
    String keyword = value.toLowerCase();
    for (String field : fields) {
      keyQuery.should(QueryBuilders.wildcardQuery(field, keyword));
    }
    return keyQuery;
  }

  /**
   * Map from bean property name to search column name. If the bean and search field names are
   * different, the map from source arg to search field name is performed by this method. The
   * default implementation converts {@code "id"} to {@code "_id"}. Override to provide additional
   * or different mappings
   * 
   * @param field the bean property name
   * @return the mapped search field name
   */
  protected String mapOrderBy(String field) {
    // The bean id is the document id, which is sorted and searched as "_id".
    if ("id".equals(field)) {
      return "_id";
    }

    return field;
  }

}
