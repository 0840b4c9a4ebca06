/*
 * Stand-in for com.sun.util.logging.Level, the logging package of the
 * container these VMs run in, which no registry serves. It has only the
 * level this project calls and maps it to java.util.logging's.
 */
package com.sun.util.logging;

public class Level {

    public static final Level SEVERE = new Level(java.util.logging.Level.SEVERE);

    final java.util.logging.Level level;

    private Level(java.util.logging.Level level) {
        this.level = level;
    }
}
