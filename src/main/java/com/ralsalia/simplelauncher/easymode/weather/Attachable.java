/*
 * Lets a view receive the presenter that drives it.
 */
package com.ralsalia.simplelauncher.easymode.weather;

public interface Attachable<T> {

    void attach(T presenter);
}
