/*
 * Holds static playback state shared by every user of the class. The nested receiver watches the
 * audio service's state-change broadcasts. When a Paused state arrives while awaitingPause is set,
 * it stores the broadcast's current item in currentItem and clears the flag.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

@SuppressWarnings("unused")
public abstract class InterstitialHelperBase {
    
    static AudioItem          currentItem;
    static boolean            awaitingPause;
    static AudioServiceReceiver         audioReceiver;

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent != null) &&
                "zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stringState = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.STATE");
                // Enum valueOf throws IllegalArgumentException for a string that matches no state,
                // and NullPointerException if the extra is missing.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stringState);

                switch (state) {
                    case Paused:
                        // Only the first Paused broadcast after awaitingPause is set records the
                        // item; later pauses and all other states are ignored.
                        if (awaitingPause) {
                            currentItem = intent.getParcelableExtra(
                                    "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.CURRENT_ITEM");
                            awaitingPause = false; 
                        }
                        break;
                }
            }
        }
    }
        
}
