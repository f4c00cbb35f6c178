package com.datastax.driver.core;

/**
 * A regular (non-prepared and non-batched) CQL statement.
 */
public class RegularStatement extends Statement {

    /**
     * Returns the query string for this statement.
     *
     * @return the query string for this statement.
     */
    public native String getQueryString();
}
