/*
 * Tests the read DAO against the three items (ids 1 to 3) that the shared context indexes.
 * HelperDao takes a Consumer<BoolQueryBuilder> as its filter, so a test can put any query helper's
 * clause into the query. The plain items DAO uses the base TableFilter handling for sort, page and
 * timeout. The DAOs on the index "missing" check that find, query, load, read and count each fail
 * with index_not_found, except query, which turns the error into a message.
 */
package inc.yukawa.chain.base.elastic.dao;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.core.domain.range.DataRange;
import inc.yukawa.chain.base.core.domain.result.QueryResult;
import inc.yukawa.chain.base.core.domain.result.ResultDetail;
import inc.yukawa.chain.base.core.filter.OrderDir;
import inc.yukawa.chain.base.core.filter.Pager;
import inc.yukawa.chain.base.core.filter.TableFilter;
import inc.yukawa.chain.base.elastic.ElasticTestContext;
import inc.yukawa.chain.base.elastic.example.ExampleApplication;
import inc.yukawa.chain.base.elastic.example.ExampleApplication.Item;

import java.util.List;
import java.util.function.Consumer;

import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.DisMaxQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import reactor.core.publisher.Flux;

class ElasticReadDaoTest {

  /** A DAO whose filter adds the query helpers' clauses to its query. */
  static class HelperDao extends ElasticReadDao<String, Item, Consumer<BoolQueryBuilder>> {
    HelperDao(String index) {
      super(index, ElasticTestContext.CONTEXT.getBean(RestHighLevelClient.class),
          ElasticTestContext.CONTEXT.getBean(ObjectMapper.class), Item.class);
    }

    @Override
    protected QueryBuilder findQueryBuilder(Consumer<BoolQueryBuilder> filter) {
      BoolQueryBuilder builder = QueryBuilders.boolQuery();
      if (filter != null) {
        filter.accept(builder);
      }
      return builder;
    }
  }

  /**
   * The helper DAO runs its queries on the example's "item" index.
   */
  private final HelperDao dao = new HelperDao(ExampleApplication.INDEX);

  private final HelperDao missing = new HelperDao("missing");

  private final ElasticReadDao<String, Item, TableFilter> items = new ElasticReadDao<>(ExampleApplication.INDEX,
      ElasticTestContext.CONTEXT.getBean(RestHighLevelClient.class),
      ElasticTestContext.CONTEXT.getBean(ObjectMapper.class), Item.class);

  static Pager pager(Integer pageSize, Integer firstResult) {
    Pager pager = new Pager();
    pager.setPageSize(pageSize);
    pager.setFirstResult(firstResult);
    return pager;
  }

  static TableFilter filter(String orderBy, OrderDir orderDir, Pager pager) {
    TableFilter filter = new TableFilter();
    filter.setOrderBy(orderBy);
    filter.setOrderDir(orderDir);
    filter.setPager(pager);
    return filter;
  }

  static List<String> ids(Flux<Item> values) {
    // Blocking collects the ids in the order the search returns them, so the assertions also check
    // sort and paging.
    return values.map(Item::getId).collectList().block();
  }

  static SearchSourceBuilder paged(AbstractElasticSearchHigh dao, Pager pager) {
    SearchSourceBuilder source = new SearchSourceBuilder();
    dao.searchPager(source, pager);
    return source;
  }

  static void assertFailsOnTheMissingIndex(Executable search) {
    // The message must carry the index_not_found error of Elasticsearch, not only any
    // RuntimeException.
    assertTrue(assertThrows(RuntimeException.class, search).getMessage().contains("index_not_found"));
  }

  private long count(Consumer<BoolQueryBuilder> query) {
    // The count is unboxed to long, so an empty result would fail here with NullPointerException.
    return dao.count(query).block();
  }

  private static DataRange<Integer> range(Integer from, Integer to) {
    DataRange<Integer> range = new DataRange<>();
    range.setFrom(from);
    range.setTo(to);
    return range;
  }

  @Test
  void findGivesTheValuesOfOnePage() {
    // A null direction sorts by rank ascending, and a page of 2 from the start gives items 2 and
    // 3, so item 2 has the lowest rank.
    assertEquals(asList("2", "3"), ids(items.find(filter("rank", null, pager(2, null)))));
    assertFailsOnTheMissingIndex(() -> missing.find(null).blockLast());
  }

  @Test
  void queryGivesItemsRowsAndStatusOrAnErrorMessage() {
    // rows holds the total of 3 hits while items holds the page of 2, so hasMore is true.
    QueryResult<Item> result = items.query(filter("rank", OrderDir.ASC, pager(2, null))).block();
    assertEquals(asList("2", "3"), ids(Flux.fromIterable(result.getItems())));
    assertEquals(3, result.getRows());
    assertTrue(result.isHasMore());
    ResultDetail info = result.getMessages().get(0);
    assertEquals(ResultDetail.Level.INFO, info.getLevel());
    assertEquals("OK", info.getCode());
    // The INFO message is built from the measured time, e.g. "OK 12ms" when took is 12.
    assertEquals("OK " + result.getTook() + "ms", info.getMessage());

    // query does not fail on an error; the result carries an ERROR message whose text includes the
    // error's description.
    QueryResult<Item> failed = missing.query(null).block();
    assertEquals(ResultDetail.Level.ERROR, failed.getMessages().get(0).getLevel());
    assertTrue(failed.getMessages().get(0).getMessage().contains("index_not_found"));
  }

  @Test
  void loadGivesTheDocumentOfAnIdOrNothing() {
    assertEquals("Red Pear", items.load("3").block().getName());
    // An id with no document gives an empty Mono, so block returns null.
    assertNull(items.load("9").block());
    assertFailsOnTheMissingIndex(() -> missing.load("1").block());
  }

  @Test
  void readGivesTheSingleMatchOrNothingAndFailsOnMore() {
    assertEquals("Green Apple", dao.read(b -> dao.idQueryOn(b, () -> "2")).block().getName());
    assertNull(dao.read(b -> dao.idQueryOn(b, () -> "9")).block());
    // A null filter matches all three items, and read fails rather than picking one of them.
    assertThrows(IndexOutOfBoundsException.class, () -> dao.read(null).block());
    assertFailsOnTheMissingIndex(() -> missing.read(null).block());
  }

  @Test
  void countGivesTheTotalHits() {
    // count ignores the pager: a page size of 1 still gives the total of 3.
    assertEquals(3L, items.count(filter(null, null, pager(1, null))).block());
    assertFailsOnTheMissingIndex(() -> missing.count(null).block());
  }

  @Test
  void filterSortsPagesAndTimesOut() {
    // "id" is mapped to _id, so the items are sorted by document id descending.
    assertEquals(asList("3", "2", "1"), ids(items.find(filter("id", OrderDir.DESC, null))));
    // Page size 1 starting at index 1 takes the second item in rank order.
    assertEquals(asList("3"), ids(items.find(filter("rank", null, pager(1, 1)))));

    TableFilter timed = filter(null, null, null);
    timed.setTimeout(1234L);
    // The filter's timeout is read as milliseconds; with no filter the search uses 5 seconds.
    assertEquals(TimeValue.timeValueMillis(1234), items.searchRequestFor(null, timed).source().timeout());
    assertEquals(TimeValue.timeValueSeconds(5), items.searchRequestFor(null, null).source().timeout());
  }

  @Test
  void orderAndPagerRules() {
    // Only "id" is renamed, to _id; any other property name passes through unchanged.
    assertEquals("_id", items.mapOrderBy("id"));
    assertEquals("name", items.mapOrderBy("name"));

    SearchSourceBuilder source = new SearchSourceBuilder();
    // Without a property no sort is added even when a direction is given, so sorts() stays null.
    items.searchOrder(source, null, OrderDir.DESC);
    assertNull(source.sorts());
    // Sorts are appended in call order, and a null direction means ascending.
    items.searchOrder(source, "rank", null);
    items.searchOrder(source, "name", OrderDir.DESC);
    assertEquals(SortOrder.ASC, source.sorts().get(0).order());
    assertEquals(SortOrder.DESC, source.sorts().get(1).order());

    // A null pager, a null page size or a page size of 0 leave size at -1, which means unset, so
    // the search engine's own default page size applies.
    assertEquals(-1, paged(items, null).size());
    assertEquals(-1, paged(items, pager(null, null)).size());
    assertEquals(-1, paged(items, pager(0, null)).size());
    SearchSourceBuilder page = paged(items, pager(5, 2));
    assertEquals(5, page.size());
    assertEquals(2, page.from());
  }

  @Test
  void queryHelpersAddTheirClausesAndNothingForNull() {
    // Each helper adds its clause only when its supplier gives a value; each count is out of the
    // three items.
    assertEquals(1, count(b -> dao.idQueryOn(b, () -> "1")));
    assertEquals(2, count(b -> dao.multiIdQueryOn(b, () -> asList("1", "2"))));
    assertEquals(2, count(b -> dao.matchQueryOn(b, () -> "apple", "name")));
    assertEquals(1, count(b -> dao.multiMatchQueryOn(b, () -> "bob", "name", "owner.name")));
    assertEquals(1, count(b -> dao.termsQueryOn(b, () -> "zen", "orgId.keyword")));
    assertEquals(2, count(b -> dao.multiTermsQueryOn(b, () -> asList("acme"), "orgId.keyword")));
    assertEquals(1, count(b -> {
      // The terms helper also works on a DisMax query, which is then put into the bool query as a
      // must clause.
      DisMaxQueryBuilder anyOf = QueryBuilders.disMaxQuery();
      dao.multiTermsQueryOn(anyOf, () -> asList("zen"), "orgId.keyword");
      b.must(anyOf);
    }));
    assertEquals(1, count(b -> dao.orTermsQueryOn(b, () -> "ann", "name", "owner.name")));
    assertEquals(2, count(b -> dao.orMultiTermsOrQueryOn(b, () -> asList("pear", "bob"), "name", "owner.name")));
    assertEquals(2, count(b -> dao.rangeQueryOn(b, () -> range(2, 3), "rank")));
    // A null lower bound leaves that side of the range open.
    assertEquals(1, count(b -> dao.rangeQueryOn(b, () -> range(null, 1), "rank")));
    // An upper-case keyword still matches, so keyword search does not depend on case;
    // searchKeywordBuilder returns its query instead of adding it.
    assertEquals(2, count(b -> dao.keywordQueryOn(b, () -> "RED", "name")));
    assertEquals(1, count(b -> b.must(dao.searchKeywordBuilder("PEAR", "name"))));

    DisMaxQueryBuilder none = QueryBuilders.disMaxQuery();
    dao.multiTermsQueryOn(none, () -> null, "orgId.keyword");
    assertTrue(none.innerQueries().isEmpty());
    // With every supplier giving null no clause is added, so the empty bool query matches all 3
    // items.
    assertEquals(3, count(b -> {
      dao.idQueryOn(b, () -> null);
      dao.multiIdQueryOn(b, () -> null);
      dao.matchQueryOn(b, () -> null, "name");
      dao.multiMatchQueryOn(b, () -> null, "name");
      dao.termsQueryOn(b, () -> null, "name");
      dao.multiTermsQueryOn(b, () -> null, "name");
      dao.orTermsQueryOn(b, () -> null, "name");
      dao.orMultiTermsOrQueryOn(b, () -> null, "name");
      dao.rangeQueryOn(b, () -> null, "rank");
      dao.keywordQueryOn(b, () -> null, "name");
      assertFalse(b.hasClauses());
    }));
  }

  @Test
  void isStringFollowsNestedPaths() {
    // isString follows a dotted path through nested types, so owner.name is resolved on Owner; a
    // non-string property or a null path gives false.
    assertTrue(ElasticReadDao.isString(Item.class, "name"));
    assertTrue(ElasticReadDao.isString(Item.class, "owner.name"));
    assertFalse(ElasticReadDao.isString(Item.class, "rank"));
    assertFalse(ElasticReadDao.isString(Item.class, "owner.rank"));
    assertFalse(ElasticReadDao.isString(Item.class, null));
  }
}
