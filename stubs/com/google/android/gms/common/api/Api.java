// Stand-in for play-services-base's Api (see location/LocationServices): a named API handle.
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
