package com.datastax.driver.core;

/**
 * A prepared statement with values bound to the bind variables.
 */
public class BoundStatement extends Statement {

    /**
     * Returns the prepared statement on which this BoundStatement is based.
     *
     * @return the prepared statement on which this BoundStatement is based.
     */
    public native PreparedStatement preparedStatement();

    /**
     * Returns a {@code value} for the specified column.
     *
     * @param i the index of the column to retrieve.
     * @param codec the codec to use to deserialize the value.
     * @return the value of column {@code i} as an instance of {@code T}
     */
    public native <T> T get(int i, TypeCodec<T> codec);
}
