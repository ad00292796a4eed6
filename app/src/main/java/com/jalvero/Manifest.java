/*
 * Declares the name of a custom permission as a string constant.
 */
package com.jalvero;

public final class Manifest 
{ 
    public static final class permission 
    { 
        public static final String C2D_MESSAGE="com.jalvero.permission.C2D_MESSAGE"; 
    } 
}
