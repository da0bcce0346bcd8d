package com.google.firebase.perf.network;

/**
 * Stand-in for the Firebase Performance SDK, which no registry serves: no network timing is
 * recorded, so instrument hands back the connection it was given.
 */
public class FirebasePerfUrlConnection {
    public static Object instrument(Object urlConnection) {
        return urlConnection;
    }
}
