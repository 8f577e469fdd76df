/*
 * Stand-in for Tray's TrayItem (net.grandcentrix.tray.core): one stored entry, known by its key.
 */
package net.grandcentrix.tray.core;

public class TrayItem {

    private final String key;

    public TrayItem(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }
}
