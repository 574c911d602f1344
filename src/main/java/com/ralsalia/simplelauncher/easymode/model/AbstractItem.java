/*
 * Empty base type that IndexedItem extends; it declares no members.
 */
package com.ralsalia.simplelauncher.easymode.model;

public abstract class AbstractItem {

}
