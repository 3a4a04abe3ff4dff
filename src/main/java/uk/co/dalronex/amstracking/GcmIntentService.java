/*
 * Handles incoming Google Cloud Messaging intents on the IntentService worker thread, one intent
 * at a time. When an intent carries extras and is a regular message, it first empties the
 * session's message list and asks the session to reload it, passing a callback that does nothing.
 * It then posts a notification that shows the message text, plays a bundled sound and flashes the
 * lights. Tapping the notification opens ANViewChat.
 */
package uk.co.dalronex.amstracking;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // getMessageType separates regular messages from the other GCM intent types, which the
        // check below ignores.
        String messageType = gcm.getMessageType(intent);

        // Only regular GCM messages are turned into notifications.
        if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            sendNotification(extras.getString("message"));
        }
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg)
    {

        // update the messages list
        PCSession session = PCSession.GetSession();
        session.setMessages(new ArrayList<PCMessages>());
        // The callback ignores its reply, so any use of the reloaded list must come through the
        // session's own state, not through this service.
        session.MessagesList(new EventFiringSource.MessagesListUpdateCallbackDelegate()
        {
            @Override
            public void invoke(WSMessages ws)
            {
            }
        }, this, this);

        Intent intent = new Intent(this, ANViewChat.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification,
        // updating it in place rather than creating a new one each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle("New Message!")
                .setContentText(msg)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon));

        Uri soundURI = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.gcmsound);
        builder.setSound(soundURI);

        Notification n;
        // Notification.Builder.build() exists only from API 16; older devices fall back to
        // getNotification(), which returns the same kind of Notification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            n = builder.build();
        }
        else
        {
            n = builder.getNotification();
        }

        // The lights flag is ORed in after building, so it adds to whatever flags the builder set
        // instead of replacing them.
        n.flags |= Notification.FLAG_SHOW_LIGHTS;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is fixed at 0, so each new message replaces this app's previous notification with
        // that id rather than stacking under it.
        notificationManager.notify(0, n);
    }
}
