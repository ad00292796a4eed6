/*
 * STAND-IN for Google Play services' Node (not served): a device on the in-process network.
 */
package com.google.android.gms.wearable;

/**
 * Id only; the library's Node also gives a display name.
 */
public class Node {

    private final String id;

    Node(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
