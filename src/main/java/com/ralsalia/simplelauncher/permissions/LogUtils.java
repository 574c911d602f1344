package com.ralsalia.simplelauncher.permissions;

import android.util.Log;

import com.ralsalia.simplelauncher.data.ItemInfo;

import java.util.Collection;
import java.util.Iterator;

/**
 * utility to log entry data.
 */
public class LogUtils {

    /**
     * This method will print data to a single line without new line separator.
     */
    public static void logCollection(String tag, String prefix, Collection<?> data, String delimiter) {
        logCollection(tag, prefix, data, delimiter, null);
    }

    /**
     * This method will print data to a single line without new line separator.
     */
    public static void logCollection(String tag, String prefix, Collection<?> data, String delimiter,
                                     String postfix) {
        // The first element starts the builder and each later one is preceded by the delimiter, so
        // there is no trailing delimiter. Elements must be non-null. An empty collection leaves sb
        // null, which is logged as "null".
        Iterator<?> iterator = data.iterator();
        StringBuilder sb = null;
        while (iterator.hasNext()) {
            Object o = iterator.next();
            if (sb == null) {
                sb = new StringBuilder(o.toString());
            } else {
                sb.append(delimiter);
                sb.append(o.toString());
            }
        }

        // A null prefix or postfix prints as nothing.
        if (prefix == null) {
            prefix = "";
        }

        if (postfix == null) {
            postfix = "";
        }

        Log.d(tag, prefix + sb + postfix);
    }

    /**
     * Use this method to get more detail information in multiple line format.
     */
    public static void logItems(String tag, String prefix, Collection<? extends ItemInfo> data) {
        logItemsWithFooter(tag, prefix, data, null);
    }

    /**
     * Use this method to get more detail information in multiple line format.
     */
    public static void logItemsWithFooter(String tag, String prefix, Collection<? extends ItemInfo> data,
                                          String footer) {
        // One line per item. An empty collection leaves sb null, which is logged as "null".
        StringBuilder sb = null;
        for (ItemInfo entryInfo : data) {
            if (sb == null) {
                sb = new StringBuilder(entryInfo.dumpSimpleProperties());
            } else {
                sb.append("\n");
                sb.append(entryInfo.dumpSimpleProperties());
            }
        }

        // Prefix and footer are put on their own lines; null means they are omitted.
        if (prefix != null) {
            prefix = prefix + "\n";
        } else {
            prefix = "";
        }

        if (footer != null) {
            footer = "\n" + footer;
        } else {
            footer = "";
        }

        Log.d(tag, prefix + sb + footer);
    }
}
