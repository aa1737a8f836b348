package com.rensabex.celebrity.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.rensabex.celebrity.R;
import com.rensabex.celebrity.Sync;

/**
 * Sync adapter whose sync work is Sync.update. The framework calls onPerformSync on its own
 * background thread.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
	
	/**
	 * In seconds, as addPeriodicSync expects.
	 */
	private final static int SYNC_INTERVAL = 60;
	/**
	 * Shared by requestSync and periodicSync. Once set, the account lookup is skipped for the rest
	 * of the process.
	 */
	private static Account account;
	
	// constructor
	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}
	
	// acts like a service, override to execute sync code
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		// The account, extras and provider are ignored, so every trigger runs the same update.
		Sync.update(getContext());
	}
	
	// instant request for sync adapter
	public static void requestSync(Context context) {
		try {
			// check and create account
			if (account == null) {
				AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
				Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.sync_account_type));
				// If several accounts share the app name, the last one wins.
				for (Account a : accounts) {
					if (a.name.equals(context.getString(R.string.app_name))) {
						account = a; // give priority to account named app name
					}
				}
				// create new account
				if (account == null) {
					account = new Account(context.getString(R.string.app_name), context.getString(R.string.sync_account_type));
					// an account that could not be added is not kept, so the next call looks again
					if (!accountManager.addAccountExplicitly(account, null, null)) { account = null; return; }
				}
			}
			Bundle settingsBundle = new Bundle();
			settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			// A manual, expedited request runs right away even when auto-sync is off or the
			// adapter is in backoff.
			settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			ContentResolver.requestSync(account, context.getString(R.string.sync_content_authority), settingsBundle);
		} catch (Exception e) {
		}
	}
	
	// periodic background sync adapter
	public static void periodicSync(Context context) {
		try {
			// check and create account
			if (account == null) {
				AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
				Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.sync_account_type));
				for (Account a : accounts) {
					if (a.name.equals(context.getString(R.string.app_name))) {
						account = a; // give priority to account named app name
					}
				}
				// create new account
				if (account == null) {
					account = new Account(context.getString(R.string.app_name), context.getString(R.string.sync_account_type));
					// an account that could not be added is not kept, so the next call looks again
					if (!accountManager.addAccountExplicitly(account, null, null)) { account = null; return; }
				}
			}
			// periodic syncs run only where automatic sync is on for the authority
			ContentResolver.setSyncAutomatically(account, context.getString(R.string.sync_content_authority), true);
			// extras must not be null for addPeriodicSync
			ContentResolver.addPeriodicSync(account, context.getString(R.string.sync_content_authority), new Bundle(), SYNC_INTERVAL);
		} catch (Exception e) {
		}
	}
	
}
