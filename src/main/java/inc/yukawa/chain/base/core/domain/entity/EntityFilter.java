package inc.yukawa.chain.base.core.domain.entity;

import inc.yukawa.chain.base.core.filter.TableFilter;

/**
 * Table filter of entities that belong to an organization.
 */
public class EntityFilter extends TableFilter {

  /** the organization id, null for any */
  private String orgId;

  public String getOrgId() {
    return orgId;
  }

  public void setOrgId(String orgId) {
    this.orgId = orgId;
  }
}
