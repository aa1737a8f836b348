/*
 * Registers the "tocoopcelebrity" preferences file, which holds the user code, with Android's
 * key-value backup.
 */
package com.rensabex.celebrity;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class BackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate() {
        addHelper("tocoopcelebrity", new SharedPreferencesBackupHelper(this, "tocoopcelebrity"));
    }

}
