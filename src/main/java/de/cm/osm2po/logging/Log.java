/*
 * Prints messages to standard output, one line each: the level name, a space and the message. All
 * four public levels go through the private print, so a subclass that overrides a level, like the
 * tests' recording log, replaces that level's output entirely.
 */
package de.cm.osm2po.logging;

/**
 * Writes messages as single lines to standard output, each behind its level.
 */
public class Log {

    /**
     * Reports the progress of a long running step.
     *
     * @param message the text to print
     */
    public void progress(String message) {
        print("PROGRESS", message);
    }

    /**
     * Reports general information.
     *
     * @param message the text to print
     */
    public void info(String message) {
        print("INFO", message);
    }

    /**
     * Reports a result worth noticing.
     *
     * @param message the text to print
     */
    public void note(String message) {
        print("NOTE", message);
    }

    /**
     * Reports a problem that does not stop the work.
     *
     * @param message the text to print
     */
    public void warn(String message) {
        print("WARN", message);
    }

    /**
     * For example, note("x") prints NOTE x.
     */
    private void print(String level, String message) {
        System.out.println(level + " " + message);
    }
}
