package com.ralsalia.simplelauncher.easymode.addapp;

/**
 * Event posted when the navigation bar height changes; the app lists re-fit their bottom bar.
 */
public class NavigationBarChangedEvent {
}
