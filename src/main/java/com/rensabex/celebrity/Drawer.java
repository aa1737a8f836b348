/*
 * Main screen activity in which each menu button routes through update(). That method collapses
 * the bottom sheet and either replaces the fragment in R.id.fl, adding it to the back stack, or
 * opens another activity, a dialog or a share chooser. On a fresh start it runs Sync at once and
 * polls the challenge and log badge counts every 15 seconds. It repeats Sync every 60 seconds on
 * static handlers shared by all instances, and it schedules LogNotification through a repeating
 * alarm once per process. ChallengeBadge and the challenge button share challengeDate and the
 * "ch_da" preference.
 */
package com.rensabex.celebrity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.json.JSONArray;
import org.json.JSONObject;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

public class Drawer extends AppCompatActivity {

	/**
	 * Read from the "uc" preference in onCreate and sent by both badge tasks; it is null if never
	 * stored.
	 */
	private String userCode;
	private Badge challengeBadge=null;
	/**
	 * Holds the last "da" value returned by ChallengeBadge. It is written to the "ch_da"
	 * preference when the challenge tab opens, so later badge requests send it.
	 */
	private String challengeDate="";
	private Badge logBadge=null;
	private BottomSheetBehavior bottomSheetBehavior;
	private ImageView bottomSheetIcon;

	/**
	 * These are static so they outlive one activity instance. onCreate clears any earlier handler
	 * before creating a new one, which keeps a single polling loop of each kind.
	 */
	private static AlarmManager alarmManager;
	private static Handler handler15,handler60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.drawer);

		try{
			userCode=getSharedPreferences("tocoopcelebrity",MODE_PRIVATE).getString("uc", null);

			Bundle b=getIntent().getExtras();

			// One font loaded from assets is applied to every button.
			Typeface typeface=Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");

			Button home=findViewById(R.id.bb_ho);
			home.setTypeface(typeface);
			home.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					update(R.id.bb_ho);
				}
			});

			Button level=findViewById(R.id.bb_le);
			level.setTypeface(typeface);
			level.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					update(R.id.bb_le);
				}
			});

			Button rank=findViewById(R.id.bb_ra);
			rank.setTypeface(typeface);
			rank.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					update(R.id.bb_ra);
				}
			});

			Button challenge=findViewById(R.id.bb_ch);
			challenge.setTypeface(typeface);
			challenge.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					update(R.id.bb_ch);
				}
			});
			// Badges are bound to the challenge and log buttons, and the poll tasks set their
			// counts.
			challengeBadge=new QBadgeView(Drawer.this.getApplicationContext()).bindTarget(challenge);

			Button pack=findViewById(R.id.bb_pa);
			pack.setTypeface(typeface);
			pack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					update(R.id.bb_pa);
				}
			});

			Button buy=findViewById(R.id.bb_bc);
			buy.setTypeface(typeface);
			buy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					update(R.id.bb_bc);
				}
			});

			Button coinLog=findViewById(R.id.bb_cl);
			coinLog.setTypeface(typeface);
			coinLog.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					update(R.id.bb_cl);
				}
			});

			Button log=findViewById(R.id.bb_no);
			log.setTypeface(typeface);
			log.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					update(R.id.bb_no);
				}
			});
			logBadge=new QBadgeView(Drawer.this.getApplicationContext()).bindTarget(log);

			Button friend=findViewById(R.id.bb_fr);
			friend.setTypeface(typeface);
			friend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					update(R.id.bb_fr);
				}
			});

			Button clearCache=findViewById(R.id.bb_cc);
			clearCache.setTypeface(typeface);
			clearCache.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					update(R.id.bb_cc);
				}
			});

			Button setting=findViewById(R.id.bb_se);
			setting.setTypeface(typeface);
			setting.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					update(R.id.bb_se);
				}
			});

			Button share=findViewById(R.id.bb_sa);
			share.setTypeface(typeface);
			share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					update(R.id.bb_sa);
				}
			});

			bottomSheetIcon=findViewById(R.id.bsi);

			bottomSheetBehavior=BottomSheetBehavior.from((LinearLayout)findViewById(R.id.bs));

			// Uses a peek height of 100 pixels; update() resets this same state on every
			// navigation.
			bottomSheetBehavior.setPeekHeight(100);
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

			// Only the expanded and collapsed states change anything: the arrow points down when
			// the sheet is open and up when it is collapsed.
			bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
				@Override
				public void onStateChanged(@NonNull View view, int newState) {
					switch (newState){
						case BottomSheetBehavior.STATE_HIDDEN:
							break;
						case BottomSheetBehavior.STATE_DRAGGING:
							break;
						case BottomSheetBehavior.STATE_EXPANDED:{
							bottomSheetIcon.setImageResource(android.R.drawable.arrow_down_float);
                            }
							break;
						case BottomSheetBehavior.STATE_COLLAPSED: {
							bottomSheetIcon.setImageResource(android.R.drawable.arrow_up_float);
						}
							break;
						case BottomSheetBehavior.STATE_SETTLING:
							break;
					}
				}

				@Override
				public void onSlide(@NonNull View view, float v) {

				}
			});

			// Extras choose the first screen. "in" shows Init under the back-stack name "Match",
			// and "si" holds a button id that is routed as if that button were pressed. Anything
			// else, or no extras at all, shows the level list.
			if (b != null) {
				if(b.containsKey("in")) {
					getSupportFragmentManager().beginTransaction().replace(R.id.fl, new Init()).addToBackStack("Match").commit();
				} else if(b.containsKey("si"))
				{
					update(b.getInt("si"));
				}
				else{
					update(R.id.bb_le);
				}
			} else {
				update(R.id.bb_le);
			}

			// Runs only when the activity is created without saved state, so a restored instance
			// does not restart Sync, the badge polls or the alarm check.
			if (savedInstanceState == null) {
				// Sync runs once right away, and the 60-second loop below repeats it.
				new Sync(Drawer.this.getApplicationContext()).execute();

				new ChallengeBadge().execute();
				new LogBadge().execute();

				if (handler15 != null) {
					handler15.removeCallbacksAndMessages(null);
					handler15=null;
				}

				handler15 = new Handler();
				// Each run starts both badge tasks and reposts itself, so polling repeats every
				// 15000 ms until the callbacks are removed.
				handler15.postDelayed(new Runnable() {
					public void run() {
						new ChallengeBadge().execute();
						new LogBadge().execute();
						handler15.postDelayed(this, 15000L);
					}
				}, 15000L);

				if (handler60 != null) {
					handler60.removeCallbacksAndMessages(null);
					handler60=null;
				}

				handler60 = new Handler();
				// Uses the same self-reposting pattern to run Sync every 60000 ms.
				handler60.postDelayed(new Runnable() {
					public void run() {
						new Sync(Drawer.this.getApplicationContext()).execute();
						handler60.postDelayed(this, 60000L);
					}
				}, 60000L);

				checkNotification();
			}

		}catch(Exception e){Toast toast=Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
			// Any failure during setup shows the centered error toast with the custom background.
			toast.getView().setBackgroundResource(R.drawable.toast); toast.setGravity(Gravity.CENTER, 0, 0); toast.show();}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The badge and sync polling stops when the app is left; a Drawer only recreated goes on.
		if (isFinishing()) {
			if (handler15 != null) handler15.removeCallbacksAndMessages(null);
			if (handler60 != null) handler60.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onBackPressed()
	{
		try{
			// Every fragment shown by update() or by the Init path is added to the back stack, so
			// one entry means the first screen. Finishing here avoids popping back to an empty
			// container.
			if(getSupportFragmentManager().getBackStackEntryCount() == 1)
				finish();
			else
				super.onBackPressed();
		}catch(Exception e){}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// The action bar's up arrow closes the activity.
		if (id == android.R.id.home) {
			this.finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Ids with no matching case only collapse the sheet. bb_bc, bb_cc and bb_sa leave the current
	 * fragment in place.
	 */
	private void update(int item)
	{
		bottomSheetBehavior.setPeekHeight(100);
		bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

		switch (item) {
			case R.id.bb_ho:
				getSupportFragmentManager().beginTransaction().replace(R.id.fl, new User()).addToBackStack(null).commit();
				break;
			case R.id.bb_le:
				getSupportFragmentManager().beginTransaction().replace(R.id.fl, new LevelListTab()).addToBackStack(null).commit();
				break;
			case R.id.bb_ra:
				getSupportFragmentManager().beginTransaction().replace(R.id.fl, new UserTotalRankListTab()).addToBackStack(null).commit();
				break;
			case R.id.bb_ch:
				// The date is stored synchronously with commit, so the next ChallengeBadge poll
				// sends it.
				if(!Util.isNull(challengeDate))
					getSharedPreferences("tocoopcelebrity", MODE_PRIVATE).edit().putString("ch_da", challengeDate).commit();

				getSupportFragmentManager().beginTransaction().replace(R.id.fl, new ChallengeListTab()).addToBackStack(null).commit();
				break;
			case R.id.bb_pa:
				getSupportFragmentManager().beginTransaction().replace(R.id.fl, new PackListTab()).addToBackStack(null).commit();
				break;
			case R.id.bb_bc:
			{
				startActivity(new Intent(getApplicationContext(), CoinList.class));
			}
			break;
			case R.id.bb_cl:
				getSupportFragmentManager().beginTransaction().replace(R.id.fl, new CoinLogList()).addToBackStack(null).commit();
				break;
			case R.id.bb_no:
				getSupportFragmentManager().beginTransaction().replace(R.id.fl, new LogList()).addToBackStack(null).commit();
				break;
			case R.id.bb_fr:
				getSupportFragmentManager().beginTransaction().replace(R.id.fl, new FriendListTab()).addToBackStack(null).commit();
				break;
			case R.id.bb_cc:
				clearCache();
				break;
			case R.id.bb_se:
				getSupportFragmentManager().beginTransaction().replace(R.id.fl, new Setting()).addToBackStack(null).commit();
				break;
			case R.id.bb_sa:
				shareApp();
				break;
		}

	}

	private void clearCache()
	{
		try{

			// The cache is cleared only after the positive button is pressed. A "1" from
			// DBHelper.clearCache counts as success, and any other value or an exception shows the
			// error toast.
			new AlertDialog.Builder(Drawer.this)
					.setMessage(getResources().getString(R.string.clearCacheMessage))
					.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try{

								String result=new DBHelper(getApplicationContext()).clearCache(getApplicationContext());

								if(result.equals("1"))
								{
									Toast toast=Toast.makeText(getApplicationContext(), R.string.successClearCache, Toast.LENGTH_SHORT);
									toast.getView().setBackgroundResource(R.drawable.toast); toast.setGravity(Gravity.CENTER, 0, 0); toast.show();
								}
								else
								{
									Toast toast=Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
									toast.getView().setBackgroundResource(R.drawable.toast); toast.setGravity(Gravity.CENTER, 0, 0); toast.show();
								}

							}catch(Exception e){Toast toast=Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
								toast.getView().setBackgroundResource(R.drawable.toast); toast.setGravity(Gravity.CENTER, 0, 0); toast.show();}

							// Dismiss runs after success and failure alike.
							dialog.dismiss();
						}
					})
					.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					})
					.show();

		}catch(Exception e){Toast toast=Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
			toast.getView().setBackgroundResource(R.drawable.toast); toast.setGravity(Gravity.CENTER, 0, 0); toast.show();}
	}

	/**
	 * Sends plain text through a chooser titled with the app name: the shareText string followed
	 * by the store page address built from this package name.
	 */
	private void shareApp() {
		try {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
			sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.shareText) + "https://play.google.com/store/apps/details?id=" + getPackageName());
			startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.app_name)));
		} catch(Exception e) {
			Toast toast=Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
			toast.getView().setBackgroundResource(R.drawable.toast); toast.setGravity(Gravity.CENTER, 0, 0); toast.show();
		}
	}

	private void checkNotification(){
		try{
			// The static null check schedules the alarm once per process. It fires first
			// immediately and then about every fifteen minutes, waking the device, to start the
			// LogNotification service.
			if(alarmManager==null) {
				alarmManager=(AlarmManager)getSystemService(ALARM_SERVICE);
				Intent intent=new Intent(this.getApplicationContext(), LogNotification.class);
				PendingIntent pendingIntent=PendingIntent.getService(Drawer.this.getApplicationContext(), 0, intent, 0);
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
			}

		}catch(Exception e){}
	}

	/**
	 * Fetches the log count. doInBackground only stores the response in content, and
	 * onPostExecute, on the main thread, reads its "co" value into logBadge.
	 */
	class LogBadge extends AsyncTask<String, String, String> {

		private String content="";

		@Override
		protected String doInBackground(String... params) {

			try{
				if(Network.isOnline(Drawer.this.getApplicationContext())){

					String date = getSharedPreferences("tocoopcelebrity", MODE_PRIVATE).getString("lo_da", null);
					// Without a stored "lo_da" date, no request is made and the badge stays as it
					// is.
					if(Util.isNull(date))return"0";

					JSONArray parameters=new JSONArray();
					parameters.put(parameters.length(), Network.addParameter("on", "3"));
					parameters.put(parameters.length(), Network.addParameter("uc", userCode));
					parameters.put(parameters.length(), Network.addParameter("da", date));

					// On an offline device the request is skipped, which leaves content empty.
					content=Network.get(Drawer.this.getApplicationContext(), "http://203.0.113.10/android08/log.jsp", parameters).trim();
				}
			}catch(Exception e){return"0";}

			return "1";
		}

		@Override
		protected void onPostExecute(String result) {

			try{
				// An empty or "0" response leaves the badge unchanged, and malformed JSON is
				// swallowed by the catch.
				if(Util.isNull(content) || content.equals("0")) {
					return;
				}

				JSONObject json=new JSONObject(content);
				logBadge.setBadgeNumber(json.getInt("co"));

			}catch(Exception e){}
		}
	}

	/**
	 * Follows the same flow as LogBadge, with operation "4" and the "ch_da" date. The reply also
	 * carries "da", which is kept for the challenge button.
	 */
	class ChallengeBadge extends AsyncTask<String, String, String> {

		private String content="";

		@Override
		protected String doInBackground(String... params) {

			try{
				if(Network.isOnline(Drawer.this.getApplicationContext())){

					String date = getSharedPreferences("tocoopcelebrity", MODE_PRIVATE).getString("ch_da", null);
					if(Util.isNull(date))return "0";

					JSONArray parameters = new JSONArray();
					parameters.put(parameters.length(), Network.addParameter("on", "4"));
					parameters.put(parameters.length(), Network.addParameter("uc", userCode));
					parameters.put(parameters.length(), Network.addParameter("da", date));

					content=Network.get(Drawer.this.getApplicationContext(), "http://203.0.113.10/android08/challenge.jsp", parameters).trim();
				}

			}catch(Exception e){return"0";}

			return "1";
		}

		@Override
		protected void onPostExecute(String result) {

			try{
				if(Util.isNull(content) || content.equals("0")) {
					return;
				}

				JSONObject json=new JSONObject(content);
				challengeBadge.setBadgeNumber(json.getInt("co"));
				// The date is kept in memory only and reaches preferences when the challenge
				// button is pressed.
				challengeDate=json.getString("da");

			}catch(Exception e){}
		}
	}
}
