package net.dorrilin.common.model;

/**
 * Common identity of items that belong to an Organization, such as calendars, feeds and menus.
 */
public interface BasicInfo {
    int getId();

    String getName();

    /**
     * The organization that groups this item.
     */
    Organization getOrganization();
}
