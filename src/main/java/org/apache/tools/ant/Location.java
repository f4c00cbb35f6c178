/*
 * Reports a file name and line number, both implemented natively.
 */
package org.apache.tools.ant;

public class Location {

    public native String getFileName();

    public native int getLineNumber();
}
