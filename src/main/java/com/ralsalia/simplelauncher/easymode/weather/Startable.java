/*
 * Marks an object that can be started.
 */
package com.ralsalia.simplelauncher.easymode.weather;

public interface Startable {

    void start();
}
