// Stand-in for the Firebase client: a value that the database fills in when it is written.
package com.firebase.client;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
