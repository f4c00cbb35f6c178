package org.apache.tools.ant.types;

/**
 * Commandline objects help handling command lines specifying processes to execute.
 *
 *
 */
public class Commandline {

    public native String describeCommand();

    /**
     * A single argument of a command line.
     */
    public static class Argument {
        public native void setValue(String value);
    }
}
