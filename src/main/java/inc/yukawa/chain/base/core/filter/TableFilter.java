package inc.yukawa.chain.base.core.filter;

/**
 * Filter of a table view: keyword, sort order, page and timeout.
 */
public class TableFilter {

  /** the page, null for all rows */
  private Pager pager;

  /** the property to sort by, null for no sort */
  private String orderBy;

  /** the sort direction, null for ascending */
  private OrderDir orderDir;

  /** the timeout in milliseconds, null for the default */
  private Long timeout;

  /** the keyword searched for, null for any */
  private String keyword;

  public Pager getPager() {
    return pager;
  }

  public void setPager(Pager pager) {
    this.pager = pager;
  }

  public String getOrderBy() {
    return orderBy;
  }

  public void setOrderBy(String orderBy) {
    this.orderBy = orderBy;
  }

  public OrderDir getOrderDir() {
    return orderDir;
  }

  public void setOrderDir(OrderDir orderDir) {
    this.orderDir = orderDir;
  }

  public Long getTimeout() {
    return timeout;
  }

  public void setTimeout(Long timeout) {
    this.timeout = timeout;
  }

  public String getKeyword() {
    return keyword;
  }

  public void setKeyword(String keyword) {
    this.keyword = keyword;
  }
}
