/*
 * Contract for objects that can be paused, resumed and checked for being paused.
 */
package org.bitbucket.lorridor.snoopy.client;

public interface Pausable {

    boolean pause();

    boolean resume();

    boolean isPaused();

}
