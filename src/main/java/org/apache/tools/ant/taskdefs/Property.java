package org.apache.tools.ant.taskdefs;

import org.apache.tools.ant.Task;

/**
 * Task to set a property.
 *
 *
 */
public class Property extends Task {

    public native String getName();

    public native String getValue();
}
