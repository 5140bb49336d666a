package inc.yukawa.chain.base.core.filter;

/**
 * Page of a result set: its size and the index of its first row.
 */
public class Pager {

  /** the page size, null for the default */
  private Integer pageSize;

  /** the index of the first row, null for the first */
  private Integer firstResult;

  public Integer getPageSize() {
    return pageSize;
  }

  public void setPageSize(Integer pageSize) {
    this.pageSize = pageSize;
  }

  public Integer getFirstResult() {
    return firstResult;
  }

  public void setFirstResult(Integer firstResult) {
    this.firstResult = firstResult;
  }
}
