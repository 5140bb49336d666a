/*
 * Tests the example's organized DAO bean, which searches the keyword in name and owner.name and
 * restricts the results to the filter's orgId. Its order and paging rules differ from the base
 * DAO: string properties are sorted on their keyword subfield, and a missing page size becomes
 * 10000 instead of staying unset.
 */
package inc.yukawa.chain.base.elastic.dao;

import static inc.yukawa.chain.base.elastic.dao.ElasticReadDaoTest.ids;
import static inc.yukawa.chain.base.elastic.dao.ElasticReadDaoTest.paged;
import static inc.yukawa.chain.base.elastic.dao.ElasticReadDaoTest.pager;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import inc.yukawa.chain.base.core.domain.entity.EntityFilter;
import inc.yukawa.chain.base.core.filter.OrderDir;
import inc.yukawa.chain.base.elastic.ElasticTestContext;
import inc.yukawa.chain.base.elastic.example.ExampleApplication.Item;

import org.junit.jupiter.api.Test;

class OrganizedElasticReadDaoTest {

  /**
   * getBean with the raw class returns the raw type, so assigning it to the generic field needs
   * the unchecked suppression.
   */
  @SuppressWarnings("unchecked")
  private final OrganizedElasticReadDao<String, Item, EntityFilter> dao =
      ElasticTestContext.CONTEXT.getBean(OrganizedElasticReadDao.class);

  private static EntityFilter filter(String keyword, String orgId, String orderBy) {
    EntityFilter filter = new EntityFilter();
    filter.setKeyword(keyword);
    filter.setOrgId(orgId);
    filter.setOrderBy(orderBy);
    // Every filter here sorts descending, so the lists below show the reversed sort order.
    filter.setOrderDir(OrderDir.DESC);
    return filter;
  }

  @Test
  void findsByKeywordAndOrganizationSortedOnKeywordSubfields() {
    // The orgId "acme" narrows the keyword matches down to item 1.
    assertEquals(asList("1"), ids(dao.find(filter("red", "acme", null))));
    // An upper-case keyword still matches, and the name sort goes through name.keyword, which
    // gives 1 before 2 when descending.
    assertEquals(asList("1", "2"), ids(dao.find(filter("APPLE", "acme", "name"))));
    // With no keyword and no orgId nothing is filtered, and all three items are sorted by
    // owner.name.keyword.
    assertEquals(asList("3", "2", "1"), ids(dao.find(filter(null, null, "owner.name"))));
  }

  @Test
  void orderAndPagerRules() {
    // "key" and "_id" both sort on the document id, while "id" counts as a string property with a
    // keyword subfield; rank is not a string, so it stays as it is, and null stays null.
    assertEquals("_id", dao.mapOrderBy("key"));
    assertEquals("_id", dao.mapOrderBy("_id"));
    assertEquals("id.keyword", dao.mapOrderBy("id"));
    assertEquals("name.keyword", dao.mapOrderBy("name"));
    assertEquals("owner.name.keyword", dao.mapOrderBy("owner.name"));
    assertEquals("rank", dao.mapOrderBy("rank"));
    assertNull(dao.mapOrderBy(null));

    // A null pager or a null page size gives 10000; 0 still leaves size unset at -1, and a
    // positive size is used as given.
    assertEquals(10000, paged(dao, null).size());
    assertEquals(10000, paged(dao, pager(null, 1)).size());
    assertEquals(-1, paged(dao, pager(0, null)).size());
    assertEquals(5, paged(dao, pager(5, null)).size());
  }
}
