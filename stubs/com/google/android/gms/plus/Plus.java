/*
 * Stand-in for Play services' Plus (not rebuilt): only the API token the login code adds.
 */
package com.google.android.gms.plus;

public final class Plus {

    public static final Object API = new Object();

    private Plus() {
    }
}
