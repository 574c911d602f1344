/*
 * Lets a view receive the presenter of type T that drives it.
 */
package com.ralsalia.simplelauncher;

public interface PresenterView<T> {
    abstract void setPresenter(T presenter);
}
