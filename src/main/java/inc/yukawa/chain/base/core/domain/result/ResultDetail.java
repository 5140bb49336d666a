package inc.yukawa.chain.base.core.domain.result;

/**
 * A message of a result: its level, text, code and key.
 */
public class ResultDetail {

  /** the level of a detail */
  public enum Level {
    /** information */
    INFO,
    /** an error */
    ERROR
  }

  private final Level level;
  private final String message;
  private final String code;
  private final String key;

  /**
   * Constructor
   *
   * @param level the level
   * @param message the message text
   * @param code the code
   * @param key the key the message is about
   */
  private ResultDetail(Level level, String message, String code, String key) {
    this.level = level;
    this.message = message;
    this.code = code;
    this.key = key;
  }

  /**
   * @param message the message text
   * @param code the code
   * @param key the key the message is about
   * @return an information detail
   */
  public static ResultDetail info(String message, String code, String key) {
    return new ResultDetail(Level.INFO, message, code, key);
  }

  /**
   * @param e the error
   * @return an error detail with the error's text, and its class name as the code
   */
  public static ResultDetail error(Throwable e) {
    return new ResultDetail(Level.ERROR, e.toString(), e.getClass().getName(), null);
  }

  public Level getLevel() {
    return level;
  }

  public String getMessage() {
    return message;
  }

  public String getCode() {
    return code;
  }

  public String getKey() {
    return key;
  }
}
