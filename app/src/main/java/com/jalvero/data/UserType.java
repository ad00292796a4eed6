/*
 * Has only these two values, so any name check ends in USER or INVALID.
 */
package com.jalvero.data;

/** What a name is: a username, or INVALID when it is no valid username. */
public enum UserType {
    USER,
    INVALID
}
