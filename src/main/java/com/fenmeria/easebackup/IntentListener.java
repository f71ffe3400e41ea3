package com.fenmeria.easebackup;

import android.content.Intent;

/**
 * Told about a received broadcast.
 */
public interface IntentListener {

    void onIntentReceived(Intent intent);

}
