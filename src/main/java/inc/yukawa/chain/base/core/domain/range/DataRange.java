package inc.yukawa.chain.base.core.domain.range;

/**
 * Range of values; a null bound leaves that side open.
 *
 * @param <T> the value type
 */
public class DataRange<T> {

  /** the lower bound */
  private T from;

  /** the upper bound */
  private T to;

  public T getFrom() {
    return from;
  }

  public void setFrom(T from) {
    this.from = from;
  }

  public T getTo() {
    return to;
  }

  public void setTo(T to) {
    this.to = to;
  }
}
