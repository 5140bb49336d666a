package inc.yukawa.chain.base.core.domain.organization;

/**
 * A value that belongs to an organization.
 */
public interface Organized {

  /**
   * @return the id of the owning organization
   */
  String getOrgId();
}
