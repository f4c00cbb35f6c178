package com.datastax.driver.core;

/**
 * An executable query.
 * <p>
 * This represents either a {@link RegularStatement} or a {@link BoundStatement}.
 */
public abstract class Statement {
}
