// Stand-in for Firebase Cloud Messaging's RemoteMessage, which no registry here serves: a pushed
// message made from its sender, its data map and, when it has one, its notification part.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {

    /** The notification part of a message (the app only asks whether there is one). */
    public static final class Notification {
    }

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    /** A data message (no notification part). */
    public RemoteMessage(String from, Map<String, String> data) {
        this(from, data, null);
    }

    public RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = data == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(data));
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    /** The data map; empty, never null, when the message carries no data. */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification part, or null when there is none. */
    public Notification getNotification() {
        return notification;
    }
}
