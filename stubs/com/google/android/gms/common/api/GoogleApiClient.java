// Stand-in for play-services-base's GoogleApiClient (see location/LocationServices): the location
// stand-ins need no connection to the Google Play services app, so connect() only marks it connected.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private final List<Api<?>> apis;
    private boolean connected;

    private GoogleApiClient(List<Api<?>> apis) {
        this.apis = apis;
    }

    public void connect() {
        connected = true;
    }

    public static final class Builder {
        private final List<Api<?>> apis = new ArrayList<Api<?>>();

        public Builder(Context context) {
        }

        public Builder addApi(Api<?> api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(apis);
        }
    }
}
