package com.torvarel.kisskiss.my_profile;

/**
 * Implemented by fragments that the owner activity refreshes, e.g. after a successful login.
 */
public interface RefreshListener {

    /**
     * Implementations reload their data from the service; called after a login succeeds.
     */
    public void refresh();
}
