/*
 * Runs the main screen of a network speed test. onCreate installs a crash handler and builds the
 * widgets. It stores the activity in a static context that getAppResources and getResString read,
 * and sends queued statistics rows from the database to the server. onResume reads the data and
 * network-mode settings and raises a dialog when data is off or the phone is limited to 2G. The
 * start button calls start(), which checks connectivity, gathers telephony details, plays a sound,
 * resets the dial and launches SpeedTester. setupSpeed then turns speed samples and status ticks
 * into dial motion and into the progress kept in cur_progress.
 */
package kz.meltetra.speedometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import kz.meltetra.speedometer.crash.UncaughtExceptionHandler;

public class SpeedtestActivity extends Activity {
	private static final String TAG = SpeedtestActivity.class.getSimpleName();
	/**
	 * Stays false until onResume reads the setting. A missing "mobile_data" setting reads as 1, so
	 * it counts as on.
	 */
	private boolean mobileData = false;
	private boolean isOnly2G;

	/**
	 * The id passed to showDialog and checked in both onCreateDialog and onPrepareDialog.
	 */
	private final int DIALOG_2G_ALERT = 1;
	/**
	 * Assigned in onCreate. The two static getters dereference it, so calling them before any
	 * onCreate has run throws a NullPointerException.
	 */
	private static Context context = null;

	private MyAnimateUtils myAnimation;
	private Uri mySoundUri;
	private MediaPlayer mediaPlayer;

	/**
	 * Progress percent for the current run. start() resets it to 0, and setTestProgress stores
	 * every value set through it, including values above 100.
	 */
	private float cur_progress = 0;
	private final float PROGRESS_PERCENT_STEP  = 25f / 30f; 
	TextView locationText;

	Button mStartButton;

	ListView resultList; 

	private Animation receiptOutTranslate = null;
	private SpeedTester mSpeedTester;

	/**
	 * Precondition: onCreate must already have set context.
	 */
	public static Resources getAppResources(){
		return context.getResources();
	}

	public static String getResString(int id){
		return context.getString(id);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installed before the layout and the database work, so a crash later in onCreate already
		// goes to this handler.
		Thread.setDefaultUncaughtExceptionHandler(
	            new UncaughtExceptionHandler(this));
		setContentView(R.layout.main);
		SpeedtestActivity.context = this;
		// Toasts need NotifyUtil's handlers, also when Start finds no connection before any test ran.
		NotifyUtil.init();

		// myAnimation is still null here, so this only creates the MyAnimateUtils instance; reset
		// is not called.
		setupAnimation(0);
		setupWidgets();
		// Stores the locale's country code. Any exception is swallowed and Constants.LANGUAGE
		// keeps whatever value it had.
		try {
			String lng = getResources().getConfiguration().locale.getCountry();
			Constants.LANGUAGE = lng;
		} catch (Exception e) {
		}
		
		// Each queued row yields its index from column 0 plus a URL built from the row, and both
		// go to ServerAdapter.sendStatistics. The cursor is closed once every row has been walked.
		Cursor mCursor = MyDataBaseAdapter.getInstance().getAllStat();
		String post;
		while (mCursor.moveToNext()){
			int ind = mCursor.getInt(0);
			post = HistoryDBItem.buildStatisticsURL(mCursor);
			ServerAdapter.sendStatistics(post, ind);
		}
		mCursor.close();
		NotifyUtil.post("Delayed statistics Table size is " + MyDataBaseAdapter.getInstance().getAllStatSize());
	}

	@Override 
	protected void onResume(){	
		// NotifyUtil is pointed at this activity on every resume, not only on the first create.
		NotifyUtil.setContext(this);
		// Builds the results panel on the first call, then refreshes the list without the receipt
		// animation.
		showTestResults(false);
		try {

			// A network mode of exactly 1 counts as 2G only, and a missing setting (-1) does not.
			// If either read throws, both flags keep their previous values.
			this.isOnly2G = Settings.Secure.getInt(getContentResolver(), "preferred_network_mode", -1) == 1;
			this.mobileData = (Settings.Secure.getInt(getContentResolver(), "mobile_data", 1) == 1);
			NotifyUtil.post("Data = "+this.mobileData+"; 2G only = "+this.isOnly2G, TAG, NotifyUtil.MESSAGE_DEBUG);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!this.mobileData || this.isOnly2G)
			showDialog(DIALOG_2G_ALERT);

		super.onResume();
	}

	@Override
	protected void onDestroy() {				
		// Extra history rows are trimmed before System.exit ends the process.
		MyDataBaseAdapter.cleanExtraHistory();
		System.exit(0);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// When data is on, the dialog can only have been raised by the 2G-only mode, so the 3G
		// text is shown. When data is off, the data-off text is shown.
		if (DIALOG_2G_ALERT == id) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setMessage(getString(this.mobileData ? R.string.disabled_3g : 
				R.string.data_off_message))
			.setCancelable(true)
			.setTitle(getString(this.mobileData ? R.string.g2_g3 : R.string.data_off_dialog_title))
			.setPositiveButton(
					getString(R.string.change),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							// Opens the phone settings screen by explicit package and class name.
							Intent intent = new Intent(Intent.ACTION_MAIN);
							intent.setClassName("com.android.phone", "com.android.phone.Settings");
							startActivity(intent);
						}
					})
					.setNegativeButton(
							getString(R.string.continue1),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();	
		} else
			dialog = super.onCreateDialog(id);
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Activity caches the dialog built in onCreateDialog, so the title and message are set
		// again here each time it is shown; mobileData may have changed since.
		if (DIALOG_2G_ALERT == id) {
			AlertDialog alert = (AlertDialog)dialog;
			alert.setTitle(getString(this.mobileData ? R.string.g2_g3 : R.string.data_off_dialog_title));
			alert.setMessage(getString(this.mobileData ? R.string.disabled_3g : R.string.data_off_message));
		}

		super.onPrepareDialog(id, dialog);
	}
	private void start() {

		// Slot 0 is the connection type, 1 the SIM operator code or -1, and 2 the dial-wheel
		// position. haveInternet returns this same array, or null.
		int[] operatorCode = new int[3];
		operatorCode = haveInternet(operatorCode);

		if (operatorCode == null) {
			NotifyUtil.post(R.string.connection_error, NotifyUtil.MESSAGE_URGENT);
		} else {
			Bundle bundle = fetchTelephonyParams();
			// Only the connection type goes into the bundle. The operator code is passed to launch
			// as its own argument.
			bundle.putInt("connection_type", operatorCode[0]);
			// start "sound stylee"
			makeSomeNoise();
			setupAnimation(operatorCode[2]);
			cur_progress = 0;
			mSpeedTester = SpeedTester.getInstance();
			// Disabled while the test runs. setupSpeed turns it back on when the upload has finished
			// or the speed is -10.
			mStartButton.setEnabled(false);
			mSpeedTester.launch(this, operatorCode[1], bundle);

		}
	}

	/**
	 * Always puts imei, msisdn, mccmnc, model and os. It adds lac and cell_id only for a GSM phone
	 * with a known cell location, and adds dB only when that cell id is non-zero and at least one
	 * neighbour reports a known level.
	 */
	private Bundle fetchTelephonyParams()
	{
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		Bundle bundle = new Bundle();

		bundle.putString("imei", telephony.getDeviceId());
		bundle.putString("msisdn", telephony.getLine1Number());
		bundle.putString("mccmnc", telephony.getNetworkOperator());
		bundle.putString("model", Build.MODEL);
		bundle.putString("os", "Android " + Build.VERSION.RELEASE);

		// Stays 0 unless a GSM cell location was read, and 0 skips the neighbour scan.
		int cid = 0;
		if(telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
		{
			GsmCellLocation cellLocation = (GsmCellLocation)telephony.getCellLocation();
			if(cellLocation != null)
			{
				bundle.putString("lac", Integer.toString(cellLocation.getLac()));
				cid = cellLocation.getCid();
				bundle.putString("cell_id", Integer.toString(cid));
				NotifyUtil.post("LAC: " + cellLocation.getLac() + " CID: " + cellLocation.getCid(), NotifyUtil.MESSAGE_DEBUG);
			}
		}

		// go though neighboring cell list and get signal level (dB)
		// appropriate for our cell
		if(cid != 0)
		{
			int _cid; int rss;			
			List<NeighboringCellInfo> neighbors = telephony.getNeighboringCellInfo();

			// A sentinel meaning no neighbour with a known level has been seen yet.
			int best_rss = -9999;
			for(NeighboringCellInfo nci : neighbors)
			{
				_cid = nci.getCid();
				// Turns the neighbour's signal level into dB with -113 + 2 * level. For example, a
				// level of 10 gives -113 + 20 = -93 dB. An unknown level (99) is skipped.
				rss = -113 + 2 * nci.getRssi(); // convert to dB
				if (nci.getRssi() == NeighboringCellInfo.UNKNOWN_RSSI) continue;

				if(rss > best_rss)
					best_rss = rss;

				if(cid == _cid)
				{
					NotifyUtil.post("Putting dB to bundle, cell_id = " +  cid, NotifyUtil.MESSAGE_DEBUG);
					bundle.putString("dB", Integer.toString(rss));
				}
			}
			// Any neighbour matching our cell also raises best_rss, so this write wins whenever dB
			// was set in the loop. For example, levels 10 and 15 give -93 and -83 dB, and "dB"
			// ends as -83.
			if(best_rss != -9999)
			{	
				NotifyUtil.post("Putting best dB value "
						+ " to bundle: "
						+ best_rss, NotifyUtil.MESSAGE_DEBUG);
				bundle.putString("dB", Integer.toString(best_rss));
			}
		}
		else
		{
			// We are not in a registered cell. No need to continue.
			return bundle;
		}

		return bundle;
	}

	// Returns null when there is no connection, or when roaming without wifi
	private int[] haveInternet(int[] operatorCode) {
		// Precondition: the array must have at least three slots, since getNetworkType writes
		// indexes 0 to 2.
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conMan.getActiveNetworkInfo();
		int[] res;
		if ((null != info) && (info.isConnected())){
			if (info.isRoaming()) {
				getNetworkType(operatorCode, conMan);
				// When roaming, only a Wi-Fi connection is accepted. A roaming mobile
				// connection returns null, the same as having no connection.
				res = (operatorCode[0] == Constants.ConnectionTypes.WIFI) ? operatorCode : null;
			} else {
				getNetworkType(operatorCode, conMan);
				res = operatorCode;
			}
		} else
			res = null;
		return res;
	}

	/**
	 * Wi-Fi takes priority when it is connected or still connecting, even if mobile data is also
	 * up. Any mobile type other than GPRS, EDGE, UMTS or HSDPA maps to UNDEFINED with wheel
	 * position 0.
	 */
	private void getNetworkType(int[] operatorCode, ConnectivityManager conMan) {
		int spin_pos = 5;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A Wi-Fi state of CONNECTING also counts, so Wi-Fi is chosen before it is fully up.
		NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

		if ((wifi == NetworkInfo.State.CONNECTED) || (wifi == NetworkInfo.State.CONNECTING)) {
			operatorCode[0] = Constants.ConnectionTypes.WIFI;
			spin_pos = 4;
		} else {
			switch(telephonyManager.getNetworkType()) {
				case (TelephonyManager.NETWORK_TYPE_GPRS): {
					operatorCode[0] = Constants.ConnectionTypes.GPRS;
					spin_pos = 1;
					break;
				}
				case (TelephonyManager.NETWORK_TYPE_EDGE): {
					operatorCode[0] = Constants.ConnectionTypes.EDGE;
					spin_pos = 2;
					break;
				}
				case (TelephonyManager.NETWORK_TYPE_UMTS):
				case (TelephonyManager.NETWORK_TYPE_HSDPA): {
					operatorCode[0] = Constants.ConnectionTypes.G3;
					spin_pos = 3;
					break;
				}
				default: {
					operatorCode[0] = Constants.ConnectionTypes.UNDEFINED;
					spin_pos = 0;
				}
			}
		}
		operatorCode[2] = spin_pos;
		// Defaults to -1 and is replaced only when the SIM operator string parses as an int. For
		// example, "12345" gives 12345, and an empty string keeps -1.
		operatorCode[1] = -1;
		String operator = telephonyManager.getSimOperator();
		if ((operator != null) && !"".equals(operator)) {
			try {
				operatorCode[1] = Integer.parseInt(operator);
			} catch (Exception e){
				NotifyUtil.post("Canot get sim operator code: " + operator, NotifyUtil.MESSAGE_ERROR);
			}
		}
	}

	/**
	 * The raw value is stored, but 0 and anything above 100 are drawn as a full ring. For example,
	 * a stored 125 is drawn as 100.
	 */
	private void setTestProgress(float p) {
		NotifyUtil.post("Setting progress to " + p, TAG, NotifyUtil.MESSAGE_DEBUG);
		this.cur_progress = p;
		if (p == 0 || p > 100)
			p = 100;
		if (myAnimation != null)
			myAnimation.drawProgress(p);

	}

	/**
	 * A speed of -1 is a status tick read from SpeedTester's current status. A speed of -10 ends
	 * the run and re-enables the start button. Any other value is a sample of the download or the
	 * upload.
	 */
	public void setupSpeed(int speed) {
		// Only PING (10), DOWNLOAD_FINISHED (50) and UPLOAD_FINISHED map to progress.
		// UPLOAD_FINISHED also re-enables the button and draws a full ring through the 0 rule.
		// Ticks in any other state change nothing.
		if  (speed == -1) {
			switch (SpeedTester.getCurrentStatus()){
			case SpeedTester.STATE_PING:
				setTestProgress(10);
				break;
			case SpeedTester.STATE_DOWNLOAD_FINISHED:
				NotifyUtil.post("Progress 50 !!!!!!!!", TAG, NotifyUtil.MESSAGE_INFO);
				setTestProgress(50);
				break;
			case SpeedTester.STATE_UPLOAD_FINISHED:
				mStartButton.setEnabled(true);
				setTestProgress(0);
				break;
			}
		} else if (speed == -10) {
			mStartButton.setEnabled(true);
			setTestProgress(0);
			// After the reset, only the -10 path calls glowDownScale.
			myAnimation.glowDownScale();
		} else if (SpeedTester.getCurrentStatus() == SpeedTester.STATE_DOWNLOAD_STARTED) {
			MyAnimateUtils.spinDigits(speed, true);
			MyAnimateUtils.rotateSpeedIndicator(speed, true);
			// Each download sample adds 50/15, so 15 samples add 50 points. Together with the jump
			// to 50 when the download has finished, progress can pass 100, and setTestProgress then
			// draws it as full.
			setTestProgress(this.cur_progress + (50f/15f));
		} else if (SpeedTester.getCurrentStatus() == SpeedTester.STATE_UPLOAD_STARTED) {
			MyAnimateUtils.spinDigits(speed, false);
			MyAnimateUtils.rotateSpeedIndicator(speed, false);
			// Each upload sample adds 75/20 = 3.75, so 20 samples add 75 points.
			setTestProgress(this.cur_progress + (75f/20f));
		}
	}

	private ResultsList myResultsPanel;

	public void showTestResults(boolean animate){

		// The panel and its adapter are created once. If onResume runs before the widgets exist,
		// setupWidgets is called first so resultList is not null.
		if (myResultsPanel == null){
			myResultsPanel = new ResultsList(this);
			if (resultList == null)	setupWidgets();
			resultList.setAdapter(myResultsPanel.getHistoryAdapter());
		}
		if (animate) {
			resultList.scrollTo(0, 2);

			// The animation is loaded on first use and reused on later calls.
			if (receiptOutTranslate == null)
				receiptOutTranslate = AnimationUtils.loadAnimation(this, R.anim.receipt_out);
			resultList.startAnimation(receiptOutTranslate);
		}
		myResultsPanel.showResults();
		resultList.setSelection(0);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		String ctxMenuRemove = getString(R.string.delete);
		String ctxMenuRemoveAll = getString(R.string.delete_all);

		menu.setHeaderTitle(R.string.context_menu_title);
		// The remove item's id carries the row position from the view's tag. The remove-all item
		// uses id 0, which can equal a row position, so onContextItemSelected tells them apart by
		// title.
		menu.add(0, ((ResultsList.ViewHolder)v.getTag()).position, 0 , ctxMenuRemove);
		menu.add(0, 0, 0, ctxMenuRemoveAll);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String ctxMenuRemove = getString(R.string.delete);
		String ctxMenuRemoveAll = getString(R.string.delete_all);

		// Matching is by the localized title, so both menus must build their titles from the same
		// string resources.
		if (item.getTitle().equals(ctxMenuRemove)) {
			myResultsPanel.deleteItem(item.getItemId());
		} else if (item.getTitle().equals(ctxMenuRemoveAll)){
			myResultsPanel.deleteAllItems();
		} else
			return false;
		return true;
	}

	/**
	 * Method for getting references to on-screen widgets.
	 */
	private void setupWidgets()
	{
		mStartButton = (Button)findViewById(R.id.start_button);
		// StartBtnClick is already initialized as a field, so it exists when setupWidgets runs.
		mStartButton.setOnClickListener(StartBtnClick);

		resultList = (ListView)findViewById(R.id.result_list);

		layoutCorrection();
	}



	private void layoutCorrection() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Only a 540x960 display gets these fixed pixel sizes. Other displays keep the sizes from
		// the layout.
		if (dm.heightPixels == 960 && dm.widthPixels == 540){
			FrameLayout.LayoutParams frame_lp = (FrameLayout.LayoutParams) mStartButton.getLayoutParams();
			frame_lp.height = 175;
			frame_lp.width = 175;
			frame_lp.setMargins(0, 0, 0, 50);
			mStartButton.setLayoutParams(frame_lp);

			ImageView digits = ((ImageView)findViewById(R.id.d_scale1));
			LinearLayout.LayoutParams digits_lp = (LinearLayout.LayoutParams) digits.getLayoutParams();
			// The width is set to 23 once, and that same params object is then applied to all ten
			// scale views.
			digits_lp.width = 23;
			digits.setLayoutParams(digits_lp);
			findViewById(R.id.d_scale2).setLayoutParams(digits_lp);
			findViewById(R.id.d_scale3).setLayoutParams(digits_lp);
			findViewById(R.id.d_scale4).setLayoutParams(digits_lp);
			findViewById(R.id.d_scale5).setLayoutParams(digits_lp);
			findViewById(R.id.up_scale1).setLayoutParams(digits_lp);
			findViewById(R.id.up_scale2).setLayoutParams(digits_lp);
			findViewById(R.id.up_scale3).setLayoutParams(digits_lp);
			findViewById(R.id.up_scale4).setLayoutParams(digits_lp);
			findViewById(R.id.up_scale5).setLayoutParams(digits_lp);

			ImageView progress_canva = (ImageView) findViewById(R.id.progress_canva);
			FrameLayout.LayoutParams frame_lp1 = (FrameLayout.LayoutParams) progress_canva.getLayoutParams();
			frame_lp1.height = 248;
			frame_lp1.width = 248;
			progress_canva.setLayoutParams(frame_lp1);

			ImageView arrow = (ImageView) findViewById(R.id.downArrow);
			FrameLayout.LayoutParams frame_lp2 = (FrameLayout.LayoutParams) arrow.getLayoutParams();
			frame_lp2.setMargins(15, 0, 0, 124);
			arrow.setLayoutParams(frame_lp2);

			ImageView arrow2 = (ImageView) findViewById(R.id.upArrow);
			FrameLayout.LayoutParams frame_lp3 = (FrameLayout.LayoutParams) arrow2.getLayoutParams();
			frame_lp3.setMargins(97, 0, 0, 124);
			arrow2.setLayoutParams(frame_lp3);

			ImageView nettype = (ImageView) findViewById(R.id.net_type);
			FrameLayout.LayoutParams frame_lp4 = (FrameLayout.LayoutParams) nettype.getLayoutParams();
			frame_lp4.setMargins(0, 22, 0, 0);
			nettype.setLayoutParams(frame_lp4);
		}
	}

	/**
	 * Routes every tap to start(). The button is disabled during a run, which blocks overlapping
	 * launches.
	 */
	private final View.OnClickListener StartBtnClick = new View.OnClickListener(){

		@Override
		public void onClick(View arg0) {
			SpeedtestActivity.this.start();

		}

	};

	private void setupAnimation(int rotateConnectWheel) {
		// If reset reports failure, a fresh instance is built and reset with the same wheel
		// position.
		if (myAnimation == null)
			myAnimation = new MyAnimateUtils(this);
		else if (!myAnimation.reset(rotateConnectWheel)){
			NotifyUtil.post("Reset animation failed", NotifyUtil.MESSAGE_ERROR);
			myAnimation = new MyAnimateUtils(SpeedtestActivity.this);
			myAnimation.reset(rotateConnectWheel);
		}
	}
	private void makeSomeNoise() {
		// The sound URI is built once. A new MediaPlayer is created on every call.
		if (mySoundUri == null)
			mySoundUri = Uri.parse("android.resource://"+this.getPackageName()+"/raw/snd");
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		try {
			mediaPlayer.setDataSource(getApplicationContext(), mySoundUri);
			// prepare() below runs synchronously, and playback starts from this prepared callback.
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

				@Override
				public void onPrepared(MediaPlayer arg0) {
					mediaPlayer.start();
				}

			});
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

				@Override
				public void onCompletion(MediaPlayer arg0) {
					// The player is released once the sound has played. A failure while setting
					// up only prints a stack trace, and the test still launches.
					arg0.release();
				}

			});
			System.gc();
			mediaPlayer.prepare();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
