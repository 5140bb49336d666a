package inc.yukawa.chain.base.elastic.dao;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import inc.yukawa.chain.base.core.domain.range.DataRange;
import inc.yukawa.chain.base.core.domain.result.QueryResult;
import inc.yukawa.chain.base.core.domain.result.ResultDetail;
import inc.yukawa.chain.base.core.filter.TableFilter;
import inc.yukawa.chain.base.mono.dao.MonoReadDao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.DisMaxQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Reactive read DAO backed by an Elasticsearch index
 *
 * @param <K> the key type
 * @param <V> the value type
 * @param <F> the filter type
 */
public class ElasticReadDao<K, V, F> extends AbstractElasticSearchHigh implements MonoReadDao<K, V, F> {
  private static final Logger log = LoggerFactory.getLogger(ElasticReadDao.class);

  /** the object reader */
  protected final ObjectReader reader;

  /** the default index */
  protected final String index;

  /** the default query timeout in milliseconds */
  protected long defaultTimeout = 5 * 1000L;

  /** the class of V */
  protected final Class<V> valueClass;

  /**
   * Constructor
   * 
   * @param index the default search index
   * @param client the RestHighLevelClient
   * @param objectMapper the object mapper
   * @param clazz the bean class
   */
  public ElasticReadDao(String index, RestHighLevelClient client,
      ObjectMapper objectMapper, Class<V> clazz) {
    super(client);
    this.valueClass = clazz;
    this.index = index;
    // A single reader bound to V is reused to parse every hit.
    this.reader = objectMapper.readerFor(clazz);
  }
  
  public Flux<V> find(F filter) {
    log.debug("find by filter: {} from index: {}", filter, index);
    QueryBuilder query = findQueryBuilder(filter);
    
    SearchRequest searchRequest = searchRequestFor(query, filter);
    // Only the hits of one page are returned, limited by the pager or the default size.
    return Mono.fromFuture(queryAsync("find", valueClass.getName(),  searchRequest))
        .flatMapIterable(this::itemsOf);
  }

  public Mono<QueryResult<V>> query(F filter) {
    return query(filter,  "query", index);
  }

  /**
   * Perform a query where the operation name and fqn can be specified
   * 
   * @param op the operation name
   * @param fqn the fully qualified method name
   * @param filter the filter
   * @return the QueryResult
   */
  protected Mono<QueryResult<V>> query(F filter,  String op, String fqn) {
    log.debug("query by filter: {} from index: {}", filter, index);
    QueryBuilder query = findQueryBuilder(filter);
    
    SearchRequest searchRequest = searchRequestFor(query, filter);
    // Search failures do not signal an error on the Mono. They come back as a QueryResult carrying
    // an error message.
    return Mono.fromFuture(queryAsync(op, fqn, searchRequest));
  }
  
  @Override
  public Mono<V> load(K key) {
    log.debug("load by key: {} from index: {}", key, index);

    // The key becomes its string form, so a null key searches for the id "null". The null filter
    // means no paging, ordering or timeout from a filter.
    QueryBuilder query = QueryBuilders.idsQuery().addIds(String.valueOf(key));
    SearchRequest searchRequest = searchRequestFor(query, null);

    // An ids query on one index returns at most one hit, which singleOrEmpty requires.
    return Mono.fromFuture(queryAsync("load",  valueClass.getName(), searchRequest))
        .flatMapIterable(this::itemsOf).singleOrEmpty();
  }

  public Mono<V> read(F filter) {
    log.debug("read by filter: {} from index: {}", filter, index);
    QueryBuilder query = findQueryBuilder(filter);
    
    SearchRequest searchRequest = searchRequestFor(query, filter);
    // singleOrEmpty signals IndexOutOfBoundsException if the filter matches more than one hit in
    // the page.
    return Mono.fromFuture(queryAsync("read", index, searchRequest))
        .flatMapIterable(this::itemsOf).singleOrEmpty();
  }

  /**
   * Return an {@link SearchRequest} for the query builder
   * 
   * @param query the query
   * @param filter the filter, applied when it is a TableFilter
   * @return the SearchRequest
   */
  protected SearchRequest searchRequestFor(QueryBuilder query, F filter) {
    SearchSourceBuilder  source = new SearchSourceBuilder();
    // The default timeout is set first so a TableFilter timeout can replace it.
    source.timeout(TimeValue.timeValueMillis(defaultTimeout));
    // table filter source
    if (filter instanceof TableFilter) {
      searchTableFilter(source, (TableFilter)filter);
    }
    source.query(query);
    // Always searches the default index.
    SearchRequest searchRequest = new SearchRequest(new String[] { index  }, source );
    log.debug("search request: {}", searchRequest.toString());
    return searchRequest;
  }

  /**
   * Query the given index and search request asynchronously
   * @param op the operation qualified name
   * @param fqn the fully qualified name
   * @param searchRequest the search request
   * @return the QueryResult wrapped in a CompletableFuture
   */
  protected CompletableFuture<QueryResult<V>>  queryAsync(String op, String fqn, SearchRequest searchRequest) {
    CompletableFuture<QueryResult<V>> resFuture = new CompletableFuture<>();
    // The listener completes the future on the client's callback thread. It is completed normally
    // even on failure, never exceptionally.
    client.searchAsync(searchRequest, requestOptions, 
        mappedQueryHitsListener(op, fqn, reader, resFuture));
    return resFuture;
  }

  /**
   * Return an ActionListener that maps the SearchResponse to an QueryResult of T
   * 
   * @param op the operator name
   * @param fqn the fully qualified name
   * @param reader the reader
   * @param resultFuture the result future
   * @param <T> the result type
   * @return the ActionListener
   */
  protected <T> ActionListener<SearchResponse> mappedQueryHitsListener(String op, String fqn, ObjectReader reader,
      final CompletableFuture<QueryResult<T>> resultFuture) {
    return new ActionListener<SearchResponse>() {
      @Override
      public void onResponse(SearchResponse r) {
        log.debug("mappedQueryHitsListener: {} {}", r.status(), r.getTook());
        QueryResult<T> result = new QueryResult<T>(op, fqn);
        result.setTook(r.getTook().getMillis());
        result.addMessage(ResultDetail.info(r.status() + " " + r.getTook(), 
            "" + r.status(), "duration"));
        SearchHits hits = r.getHits();
        // The total hit count is narrowed to int; a total above Integer.MAX_VALUE would overflow.
        result.setRows((int)hits.totalHits);
        List<T> items = new ArrayList<>();
        SearchHit[] hitList = hits.getHits();
        for (SearchHit hit : hitList) {
          try {
            // A hit whose source fails to parse is skipped and recorded as an error message; the
            // other hits are still returned.
            items.add(reader.readValue(hit.getSourceAsString()));
          } 
          catch (IOException e) {
            log.error(e.getClass().getSimpleName() + " : " + e, e);
            result.addMessage(ResultDetail.error(e));
          }
        }
        log.debug("mappedQueryHitsListener: Mapped {} of {} hits", items.size(), hits.getTotalHits());
        // For example, 10 mapped items of 25 total hits sets hasMore. Skipped unparseable hits
        // also count as more.
        result.setHasMore(items.size() < hits.getTotalHits());
        result.setItems(items);
        resultFuture.complete(result);
      }

      @Override
      public void onFailure(Exception e) {
        log.warn("mappedQueryHitsListener: Elastic search error", e);
        // The failure is carried inside the result so query's Mono completes rather than errors;
        // find, load, read and count signal it.
        QueryResult<T> result = new QueryResult<T>(op, fqn);
        result.addMessage(ResultDetail.error(e));
        resultFuture.complete(result);
      }
    };
  }
  
  /**
   * Return the items of the result, or throw the search failure that it carries
   *
   * @param result the query result
   * @return the items
   */
  private List<V> itemsOf(QueryResult<V> result) {
    // Only a failed search leaves the items unset; its one message tells the failure.
    if (result.getItems() == null) {
      throw new IllegalStateException(result.getMessages().get(0).getMessage());
    }
    return result.getItems();
  }

  /**
   * Construct a query for the given filter to select the finder rows 
   * 
   * @param filter the filter
   * @return the QueryBuilder
   */
  protected QueryBuilder findQueryBuilder(F filter) {
    // An empty bool query matches all documents. Subclasses cast the result to BoolQueryBuilder,
    // so an override must keep returning one.
    return QueryBuilders.boolQuery();
  }
  
  @Override
  protected String mapOrderBy(String field) {
    return super.mapOrderBy(field);
  }

  public Mono<Long> count(F filter) {
    log.debug("count by filter: {} from index: {}", filter, index);
    QueryBuilder query = findQueryBuilder(filter);
    
    SearchRequest searchRequest = searchRequestFor(query, filter);

    // Count runs a full search and reads the total hits, so one page of documents is fetched as
    // well.
    return Mono.fromFuture(queryAsync("count", index, searchRequest))
        .doOnNext(this::itemsOf).map(r -> r.getRows().longValue());
  }

  /**
   * Not implemented
   * 
   * @throws UnsupportedOperationException always
   */
  public Mono<Map<K, V>> map(F filter) {
    throw new UnsupportedOperationException("ElasticReadDao.map not implemented");
  }

  /**
   * Construct a filter clause using the supplied value getter to
   * get the string value and adding {@link QueryBuilders#idsQuery()} as a 
   * query using the string value as the sought key.
   * 
   * @param builder the builder
   * @param getter the value getter for the query parameter id
   */
  protected void idQueryOn(BoolQueryBuilder builder, Supplier<String> getter) {
    String filterValue = getter.get();
    // Null adds no clause; any non-null value, even an empty string, adds a filter.
    if (filterValue != null) {
      builder.filter(QueryBuilders.idsQuery().addIds(filterValue));
    }
  }

  /**
   * Construct a filter clause using the supplied value getter to
   * get the collection of string values and adding {@link QueryBuilders#idsQuery()} as a 
   * query using the collection of string values as the sought keys.
   * 
   * @param builder the builder
   * @param getter the getter supplier for the query values
   */
  protected void multiIdQueryOn(BoolQueryBuilder builder, Supplier<Collection<String>> getter) {
    Collection<String> filterValue = getter.get();
    // An empty collection adds an ids filter with no ids, which matches no document.
    if (filterValue != null) {
      builder.filter(QueryBuilders.idsQuery().addIds(filterValue.toArray(new String[0])));
    }
  }
  
  /**
   * Construct a match query builder using the supplied value getter to
   * get the parameter value and adding {@link QueryBuilders#matchQuery(String, Object) } as a 
   * must query for the value ad field
   * 
   * @param builder the builder
   * @param getter the getter for the query parameter value
   * @param field the query field name
   */
  protected void matchQueryOn(BoolQueryBuilder builder, Supplier<Object> getter, String field) {
    Object filterValue = getter.get();
    if (filterValue != null) {
      // Added as must, so the match contributes to scoring, unlike the ids filters above.
      builder.must(QueryBuilders.matchQuery(field, filterValue));
    }
  }

  /**
   * Construct a multi_match query builder using the supplied value getter to
   * get the parameter value and adding {@link QueryBuilders#multiMatchQuery(Object, String...) } as a 
   * must query for the value ad field
   * 
   * @param builder the builder
   * @param getter the getter for the query parameter value
   * @param fields the field names to query 
   */
  protected void multiMatchQueryOn(BoolQueryBuilder builder, Supplier<Object> getter, String ... fields) {
    Object filterValue = getter.get();
    if (filterValue != null) {
      builder.must(QueryBuilders.multiMatchQuery(filterValue, fields));
    }
  }
  
  /**
   * Construct a terms query builder using the supplied value getter to
   * get the parameter value and adding {@link QueryBuilders#termsQuery(String, Object...) } as a 
   * must query for the value ad field
   * 
   * @param builder the builder
   * @param getter the getter for the query parameter value
   * @param field the query field name
   */
  protected void termsQueryOn(BoolQueryBuilder builder, Supplier<Object> getter, String field) {
    Object filterValue = getter.get();
    if (filterValue != null) {
      // Terms queries are not analyzed, so the field should hold exact values, such as a keyword
      // subfield.
      builder.must(QueryBuilders.termsQuery(field, filterValue));
    }
  }

  /**
   * Construct a must query builder using the supplied value getter to
   * get the parameter value and adding {@link QueryBuilders#termsQuery(String, Collection)} as a 
   * terms query on the field. The collection of values returned by the getter are the
   * values to search or match
   * 
   * @param builder the builder
   * @param getter the getter for the query parameter value
   * @param field the query field name
   */
  protected void multiTermsQueryOn(BoolQueryBuilder builder, Supplier<Collection<?>> getter, String field) {
    Collection<?> filterValue = getter.get();
    if (filterValue != null) {
      builder.must(QueryBuilders.termsQuery(field, filterValue));
    }
  }

  /**
   * Construct a terms query builder using the supplied value getter to
   * get the parameter values and adding {@link QueryBuilders#termsQuery(String, Collection) } as
   * a query on the field. The collection of values returned by the getter are the
   * values to search for as a match will be found in a single field.
   * 
   * @param builder the builder
   * @param getter the getter for the query parameter values
   * @param field the query field name
   */
  protected void multiTermsQueryOn(DisMaxQueryBuilder builder, Supplier<Collection<?>> getter, String field) {
    Collection<?> values = getter.get();
    if (values != null) {
      // Added as one alternative of the dis_max; a document matches when any alternative matches.
      builder.add(QueryBuilders.termsQuery(field, values));
    }
  }

  /**
   * Construct a dissmax of terms query using a single value over multiple fields,
   * adding one terms query for the value and each field, and add it as a must query
   * 
   * @param builder the builder
   * @param getter the getter for the query parameter value
   * @param fields the query field names
   */
  protected void orTermsQueryOn(BoolQueryBuilder builder, Supplier<Object> getter, String ... fields) {
    Object filterValue = getter.get();
    if (filterValue != null) {
      // dis_max acts as an OR across fields: a document matches if any field holds the value,
      // scored by the best matching field.
      DisMaxQueryBuilder orQuery =  QueryBuilders.disMaxQuery();
      for (String field : fields) {
        orQuery = orQuery.add(QueryBuilders.termsQuery(field, filterValue));
      }
      builder.must(orQuery);
    }
  }

  /**
   * Construct a dissmax of terms query using a collection of values over multiple fields,
   * adding one terms query for the values and each field, and add it as a must query
   * 
   * @param builder the builder
   * @param getter the getter for the query parameter values
   * @param fields the query field names
   */
  protected void orMultiTermsOrQueryOn(BoolQueryBuilder builder, Supplier<Collection<?>> getter, String ... fields) {
    Collection<?> filterValue = getter.get();
    if (filterValue != null) {
      DisMaxQueryBuilder orQuery =  QueryBuilders.disMaxQuery();
      for (String field : fields) {
        orQuery = orQuery.add(QueryBuilders.termsQuery(field, filterValue));
      }
      builder.must(orQuery);
    }
  }
  
  /**
   * Construct a BoolQueryBuilder to result when a range would contain the specified date
   * 
   * @param builder the bool query builder
   * @param getter the getter of the date
   * @param field the field name of the range to from and to values
   */
  protected void rangeQueryOn(BoolQueryBuilder builder, Supplier<DataRange<?>> getter, String field) {
    DataRange<?> range = getter.get();
    if (range != null) {
      // Both bounds are inclusive and either may be null for an open range. Values are sent as
      // their toString form, so that form must be parseable by the field's format.
      if (range.getFrom() != null) {
        builder.must(QueryBuilders.rangeQuery(field).gte(range.getFrom().toString()));
      }
      if (range.getTo() != null) {
        builder.must(QueryBuilders.rangeQuery(field).lte(range.getTo().toString()));
      }
    }
  }

  /**
   * Add a keyword search for the given keywords and set of specified string fields identified
   * by the supplied field names.
   * 
   * @param builder the query builder
   * @param getter the getter of the keyword search string
   * @param fields the string fields to search
   */
  protected void keywordQueryOn(BoolQueryBuilder builder, Supplier<String> getter, String ... fields) {
    String filterValue = getter.get();
    if (filterValue != null) {
      // Lowercased because wildcard queries are not analyzed. Without wildcard characters the
      // keyword must equal a whole term.
      String keyword = getter.get().toLowerCase();
      BoolQueryBuilder q = QueryBuilders.boolQuery();
      for (String field : fields) {
        // One should clause per field inside a must, so at least one field must match. With no
        // fields the inner bool is empty and matches every document.
        q.should(QueryBuilders.wildcardQuery(field, keyword));
      }
      builder.must(q);
    }
  }
  
  /**
   * Return true if the property is a String. This function extends the
   * {@link BeanUtils#findPropertyType(String, Class...)} to handle dot separated nested 
   * property path 
   * 
   * @param clazz the class
   * @param propertyName the property name
   * @return true if the property is a String else false
   */
  public static boolean isString(Class<?> clazz, String propertyName) {
    // Null or empty names are never strings.
    if (propertyName == null || propertyName.isEmpty()) {
      return false;
    }
    else if (propertyName.contains(".")) {
      // Splits at the first dot and recurses on the nested property type; for "address.city" the
      // type of address is resolved, then city on it.
      int dotIndex = propertyName.indexOf(".");
      // Spring's findPropertyType gives Object when the property is not found, so an unknown path
      // ends in false.
      Class<?> sub = BeanUtils.findPropertyType(propertyName.substring(0, dotIndex), new Class[] { clazz });
      return isString(sub, propertyName.substring(dotIndex+1));
    }
    else {
      return String.class.isAssignableFrom(BeanUtils.findPropertyType(propertyName, new Class[] { clazz }));
    }
  }
  
  /**
   * The anonymous subclass captures only the type variable V, not the type argument, so find and
   * load name the value class instead.
   */
  private final TypeReference<V> type = new TypeReference<V>() {};
}
