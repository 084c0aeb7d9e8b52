package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The app's deep-link receiver: hands the link of a VIEW intent on as a local broadcast under the
 * app's event name, with the link in the "link" extra.
 */
public class ActionReceiver extends BroadcastReceiver {
    public static final String EXTRA_LINK = "link";

    private final String eventName;

    public ActionReceiver(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without data gives a null link extra; the event is sent anyway.
        Intent event = new Intent(eventName).putExtra(EXTRA_LINK, intent.getDataString());
        // Only receivers registered in this process through LocalBroadcastManager get the event.
        LocalBroadcastManager.getInstance(context).sendBroadcast(event);
    }
}
