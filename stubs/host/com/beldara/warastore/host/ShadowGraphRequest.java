// Host side of the Robolectric runs: GraphRequest.createConnection asks for chunked streaming on
// every request, which the JDK's HttpURLConnection refuses for a GET; this opens a plain connection.
package com.beldara.warastore.host;

import com.facebook.GraphRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GraphRequest.class)
public class ShadowGraphRequest {
    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Only the User-Agent is set, without the version the SDK appends to it and without the
        // SDK's Accept-Language header.
        connection.setRequestProperty("User-Agent", "FBAndroidSDK");
        return connection;
    }
}
