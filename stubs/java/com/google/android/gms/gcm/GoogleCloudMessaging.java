// Stand-in for Google Play services' GoogleCloudMessaging (the host program is missing here): the
// registration id is made from the sender and the device, and incoming intents are read as GCM's.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context _context;

    private GoogleCloudMessaging(Context context) {
        _context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        String device = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = String.join(",", senderIds) + "/" + device;
        return "APA91b" + UUID.nameUUIDFromBytes(seed.getBytes("UTF-8")).toString().replace("-", "");
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
