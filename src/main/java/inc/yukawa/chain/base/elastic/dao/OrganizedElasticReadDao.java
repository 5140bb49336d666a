package inc.yukawa.chain.base.elastic.dao;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.core.domain.entity.EntityFilter;
import inc.yukawa.chain.base.core.domain.organization.Organized;
import inc.yukawa.chain.base.core.filter.Pager;

import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Adds keyword and organization filtering and sorts string properties on their keyword subfield.
 */
public abstract class OrganizedElasticReadDao<K, V extends Organized, F extends EntityFilter>
    extends ElasticReadDao<K, V, F> {

  /** the fields searched by keyword */
  protected String[] searchFields;

  /**
   * Constructor
   * 
   * @param index the default search index
   * @param client the RestHighLevelClient
   * @param objectMapper the object mapper
   * @param searchFields the array of fields searched by keyword
   * @param clazz the bean class 
   */
  public OrganizedElasticReadDao(String index, RestHighLevelClient client,
      ObjectMapper objectMapper, String[] searchFields, Class<V> clazz) {
    super(index, client, objectMapper, clazz);
    this.searchFields = searchFields;
  }
  
  @Override
  protected BoolQueryBuilder findQueryBuilder(F filter) {
    // Relies on the base query being a BoolQueryBuilder.
    BoolQueryBuilder builder = (BoolQueryBuilder) super.findQueryBuilder(filter);
    // A null filter throws NullPointerException when the method references are bound.
    keywordQueryOn(builder, filter::getKeyword,  searchFields);
    // Exact match on the keyword subfield, since terms queries are not analyzed.
    termsQueryOn(builder, filter::getOrgId, "orgId.keyword");
    return builder;
  }
  
  @Override
  protected void searchPager(SearchSourceBuilder source, Pager pager) {
    if (pager == null || pager.getPageSize() == null) {
      // With no pager or no page size up to 10000 hits are returned. A page size of 0 is not
      // covered here; the base skips it and the server default applies.
      source.size(SEARCH_SIZE_MAX);
    }
    
    super.searchPager(source, pager);
  }
  
  /**
   * Map the orderBy to the search field name. Override
   * as needed in sub-classes
   * 
   * @param field the field name
   * @return the mapped search field name
   */
  @Override
  protected String mapOrderBy(String field) {
    // Both "key" and "_id" name the document id.
    if ("key".equals(field) || "_id".equals(field)) {
      return "_id";
    }
    else if (isString(valueClass, field)) {
      return field + ".keyword";
    }
    else {
      return super.mapOrderBy(field);
    }
  }
}
