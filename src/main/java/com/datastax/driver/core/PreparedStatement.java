package com.datastax.driver.core;

/**
 * A statement prepared server side.
 */
public interface PreparedStatement {

    /**
     * The query string for this statement.
     *
     * @return the query string for this statement.
     */
    public String getQueryString();

    /**
     * The variables bound in this prepared statement.
     *
     * @return meta data on the bound variables of this statement.
     */
    public ColumnDefinitions getVariables();

}
