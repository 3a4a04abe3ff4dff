/*
 * Stand-in for Google Cloud Messaging's client (see README). There is no GCM server here:
 * register hands out a new registration id of its own, and a push arrives as the broadcast
 * com.google.android.c2dm.intent.RECEIVE sent on this device.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0)
            throw new IOException("No sender id");
        return "stand-in:" + UUID.randomUUID();
    }

    /** A push without a message_type extra is a plain message, as GCM sends it. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
