/*
 * Declares LocalDate as an empty public class with no declared members.
 */
package com.datastax.driver.core;

public class LocalDate {
}
