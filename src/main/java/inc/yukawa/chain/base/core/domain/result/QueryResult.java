package inc.yukawa.chain.base.core.domain.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a query: one page of items, the total rows, timing and messages.
 *
 * @param <T> the item type
 */
public class QueryResult<T> {

  /** the operation name */
  private final String op;

  /** the fully qualified name of what was queried */
  private final String fqn;

  /** the duration in milliseconds */
  private long took;

  /** the total number of rows */
  private Integer rows;

  /** whether more rows match than the items hold */
  private boolean hasMore;

  /** the items of the page */
  private List<T> items;

  /** the messages */
  private final List<ResultDetail> messages = new ArrayList<>();

  /**
   * Constructor
   *
   * @param op the operation name
   * @param fqn the fully qualified name of what was queried
   */
  public QueryResult(String op, String fqn) {
    this.op = op;
    this.fqn = fqn;
  }

  /**
   * @param detail the message to add
   */
  public void addMessage(ResultDetail detail) {
    messages.add(detail);
  }

  public String getOp() {
    return op;
  }

  public String getFqn() {
    return fqn;
  }

  public long getTook() {
    return took;
  }

  public void setTook(long took) {
    this.took = took;
  }

  public Integer getRows() {
    return rows;
  }

  public void setRows(Integer rows) {
    this.rows = rows;
  }

  public boolean isHasMore() {
    return hasMore;
  }

  public void setHasMore(boolean hasMore) {
    this.hasMore = hasMore;
  }

  public List<T> getItems() {
    return items;
  }

  public void setItems(List<T> items) {
    this.items = items;
  }

  public List<ResultDetail> getMessages() {
    return messages;
  }
}
