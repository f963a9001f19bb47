/*
 * Drives the speed-test dashboard's animations: a download arrow and an upload arrow that rotate
 * with the speed, two rows of five digit wheels, a ring of pins that grows with progress, a glow
 * over the scale, and a wheel showing the connection kind. The constructor finds the views in the
 * given Activity and builds one helper for each widget. The arrow and digit helpers sit in static
 * fields, so the static rotateSpeedIndicator and spinDigits calls act on whichever instance was
 * built last. reset zeroes the widgets only after the progress ring has drawn something since the
 * last reset. It then starts a timed intro on the ring.
 */
package kz.meltetra.speedometer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class MyAnimateUtils {
	private final String TAG = "AnimateUtils";
	
	/**
	 * Static and set only by the constructor, so spinDigits needs an instance to exist first.
	 */
	private static DigitsSpinner mDownload_spinner,mUpload_spinner;
	private ProgressAnimation mProgressAnimation;
	private NetTypeSpinner mNetTypeSpinner = null;
	private static SpeedIndicator download_indicator,upload_indicator;
	private View scaleGlowImage;
	private Animation  alphaIn, alphaOut;
	/**
	 * Set by ProgressAnimation.Draw whenever it draws a nonzero percent, and cleared by a
	 * successful reset.
	 */
	private boolean needReset;
	
	/**
	 * The dimension in pixels divided by 1000, passed unchanged as the absolute x pivot of the
	 * arrow's RotateAnimation.
	 */
	private static float EXT_RADIUS;  //rotation radius of the outer arrow
	private static float INNER_RADIUS;
	private static Constants.DipCalculator dipCalc;
	
	public MyAnimateUtils(Activity context) {
		Context appContext = context.getApplicationContext();
		dipCalc = new Constants.DipCalculator(appContext);
		

		//References to wheels
		ImageView download_arrow = (ImageView) context.findViewById(R.id.downArrow);
		ImageView upload_arrow = (ImageView) context.findViewById(R.id.upArrow);
		ImageView mProgressCanva = (ImageView) context.findViewById(R.id.progress_canva);
		
		// Listed most significant first: setPosition puts the lowest digit in the last slot, so
		// d_scale5 shows the units.
		ImageView[] mSpinnersDown = { (ImageView) context.findViewById(R.id.d_scale1),
				(ImageView) context.findViewById(R.id.d_scale2),(ImageView) context.findViewById(R.id.d_scale3),
				(ImageView) context.findViewById(R.id.d_scale4),(ImageView) context.findViewById(R.id.d_scale5)};
		ImageView[] mSpinnersUp = { (ImageView) context.findViewById(R.id.up_scale1),
				(ImageView) context.findViewById(R.id.up_scale2),(ImageView) context.findViewById(R.id.up_scale3),
				(ImageView) context.findViewById(R.id.up_scale4),(ImageView) context.findViewById(R.id.up_scale5)};

		Interpolator speedInterpolator = AnimationUtils.loadInterpolator(appContext, android.R.anim.linear_interpolator);
		
		EXT_RADIUS = appContext.getResources().getDimension(R.dimen.arrow1_radius) / 1000; 
		INNER_RADIUS = appContext.getResources().getDimension(R.dimen.arrow2_radius) / 1000;
		NotifyUtil.post("radiuses: "+EXT_RADIUS+"; "+INNER_RADIUS, TAG, NotifyUtil.MESSAGE_DEBUG);
		download_indicator = new SpeedIndicator(download_arrow, EXT_RADIUS, speedInterpolator);
		upload_indicator = new SpeedIndicator(upload_arrow, INNER_RADIUS, speedInterpolator);
		
		Bitmap progressPin = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.progress_pin2);
		// Despite its name, this overshoot interpolator is given to both digit-wheel rows, not to
		// the progress ring.
		Interpolator progressInterpolator = AnimationUtils.loadInterpolator(appContext, android.R.anim.overshoot_interpolator);
		int pinRad = (int)appContext.getResources().getDimension(R.dimen.progresspanel_pincorrection);
		int pinSize = (int)appContext.getResources().getDimension(R.dimen.progresspanel_pin_size);
		mProgressAnimation = new ProgressAnimation(mProgressCanva, progressPin, pinRad, pinSize);
		mDownload_spinner = new DigitsSpinner(mSpinnersDown, progressInterpolator);
		mUpload_spinner = new DigitsSpinner(mSpinnersUp, progressInterpolator);
		
		scaleGlowImage = context.findViewById(R.id.scale_glow);
		alphaIn = AnimationUtils.loadAnimation(appContext, R.anim.alpha_in);
		alphaOut = AnimationUtils.loadAnimation(appContext, R.anim.alpha_out);
		
		// Builds the connection wheel and starts its polling timer.
		initNetTypeAnimation(context);
		needReset = false;
	}

	/** Reset all animations to initial positions **/
	public boolean reset(int rotateConnectWheel) {
		// The glow fades in and the connection wheel moves on every call, even when the arrows
		// need no reset.
		glowUPScale();
		if (mNetTypeSpinner != null) {
		 	NotifyUtil.post("NetTypeSpinner pos = "+rotateConnectWheel, TAG, NotifyUtil.MESSAGE_DEBUG);
		 	mNetTypeSpinner.setSpin(rotateConnectWheel);
		}
		// If any step below throws, the method returns false before the intro animation is
		// launched.
		if (needReset) // No need reseting arrows from initial positios
			try {
			NotifyUtil.post("Animation whole reset", TAG, NotifyUtil.MESSAGE_DEBUG);
			download_indicator.reset();
			upload_indicator.reset();
			mProgressAnimation.Draw(0);
			mDownload_spinner.setPosition(0);
			mUpload_spinner.setPosition(0);
			needReset = false;
		} catch (Exception e) {
			return false;
		}
		// Starts the intro: the ring steps through 1 to 9 percent, one step every 500 ms.
		mProgressAnimation.launchFirstAnimation();
		System.gc();
		return true;
	}

	/**
	 * Any Throwable, including one from a missing instance, is printed and swallowed.
	 */
	public static void rotateSpeedIndicator(int value, boolean isDownload) {
		try{
			if (isDownload)
				download_indicator.doAnimate(value);
			else
				upload_indicator.doAnimate(value);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void glowUPScale() {
		scaleGlowImage.startAnimation(alphaIn);
		scaleGlowImage.setVisibility(View.VISIBLE);
	}
	
	public void glowDownScale() {
		scaleGlowImage.startAnimation(alphaOut);
	}

	public void drawProgress(float percent) {
		// A value of exactly 10 cancels the intro timer first, so its remaining ticks stop posting
		// small percents over real progress.
		if (percent == 10)
			if (mProgressAnimation.mTimer != null) {
				mProgressAnimation.mTimer.cancel();
				mProgressAnimation.mTimer=null;
			}
		mProgressAnimation.Draw(percent);
	}

	/**
	 *  Spins the digit wheels to show the given value *
	 **/
	public static void spinDigits(int digits, boolean isDownload) {
		if (isDownload)
			mDownload_spinner.setPosition(digits);
		else
			mUpload_spinner.setPosition(digits);
	}

	/**
	 * Builds the spinner only once; later calls, or a null Activity, return the existing one,
	 * which may be null.
	 */
	public NetTypeSpinner initNetTypeAnimation(Activity act) {
		if (mNetTypeSpinner == null && act != null)
			mNetTypeSpinner = new NetTypeSpinner(act);
		return mNetTypeSpinner;
	}

		/**
		 * Each wheel image moves vertically by a fraction of its own height. Digit d sits at d/12
		 * + 1/12, so 7 sits at 8/12, about 0.667.
		 */
		private class DigitsSpinner {
			private static final float FIRST_DIGIT_POS = 1f / DigitsSpinner.IMAGE_DIGITS; // correcting offset to display '0' in first place
			private static final int IMAGE_DIGITS = 12;
			private static final int WHOLE_SPIN_DURATION = 2000; // milliseconds
			private static final float ANIM_STEP = 1f / IMAGE_DIGITS;
			private int spinners_count;
			private float[] spinners_positions;
			private ImageView[] mIndicatorSpinners;
			private Interpolator mInterpolator;

			/**
			 *  @param scaleImages Array of ImageViews that will have displayed digits *
			 **/
			public DigitsSpinner(ImageView[] scaleImages, Interpolator interpolator) {
				mIndicatorSpinners = scaleImages;
				spinners_count = scaleImages.length;
				mInterpolator = interpolator;
				resetSpinners();
			}

			/**
			 *  @param number New digits value *
			 **/
			public void setPosition(int number) {
				// Only 0 to 99999 fits five wheels; other values are logged and ignored. For
				// example, 1234 becomes digits [0,1,2,3,4].
				if (number > 99999 || number < 0) {
					NotifyUtil.post("DigitsSpin. Incorrect number " + number, TAG, NotifyUtil.MESSAGE_ERROR);
					return;
				}
				int[] digits = new int[spinners_count];

				for (int i = 0; i < spinners_count; i++) {
					digits[spinners_count - 1 - i] = number % 10;
					number /= 10;
				}

				imageSpin(digits);
			}

			private void imageSpin(int[] digits) {
				if (spinners_positions == null)
					spinners_positions = new float[spinners_count];
				float[] new_pos = new float[spinners_count];

				for (int i = 0; i < spinners_count; i++)
					new_pos[i] = digits[i] / (float) IMAGE_DIGITS + FIRST_DIGIT_POS;

				// Finds the first wheel whose position changes. That wheel and every wheel to its
				// right are animated again. For 01234 to 01299, wheels 3 and 4 move, and wheels 0
				// to 2 keep their earlier fill-after animation.
				int unchangedIndicators = spinners_count;
				for (int i = 0; i < spinners_count; i++)
					if (new_pos[i] != spinners_positions[i]) {
						unchangedIndicators = i;
						break;
					}
				if (unchangedIndicators != spinners_count) { // if have any digit
																// to be changed
					Animation animation;
					for (int i = unchangedIndicators; i < spinners_count; i++) {
						animation = animateToPos(spinners_positions[i], new_pos[i], 0 );
						mIndicatorSpinners[i].startAnimation(animation);
						spinners_positions[i] = new_pos[i];
					}
				}
			}

			private Animation animateToPos(float from, float to,
					int startOffset) {
				return animateToPos(from, to, startOffset, WHOLE_SPIN_DURATION, true);
			}

			private Animation animateToPos(float from, float to,
					int startOffset, final long duration,
					boolean fillAfeter) {
				Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, from,
						TranslateAnimation.RELATIVE_TO_SELF, to);
				// The duration scales with distance: a full strip takes 2000 ms, and 0 to 9 (9/12)
				// takes 1500 ms. An unchanged wheel gets a zero-length animation that just holds
				// its place.
				animation.setDuration((long) (duration * Math.abs(to - from)));
				animation.setStartOffset(startOffset);
				animation.setFillAfter(fillAfeter);
				animation.setInterpolator(mInterpolator);
				return animation;
			}

			private void resetSpinners() {
				// Positions start at 0 rather than at the '0' cell (1/12), so the setPosition(0)
				// call below sees every wheel as changed and animates all of them into place.
				spinners_positions = new float[spinners_count];
				for (int i = 0; i < spinners_count; i++)
					spinners_positions[i] = 0f;
				setPosition(0);
			}
		}

		/**
		 * One image holding five connection kinds. Kind p is shown by moving the image up by p/5
		 * of its height.
		 */
		private class NetTypeSpinner {
			private static final float FIRST_POS = 0f; // correcting offset to display '0' in first place
			private static final int IMAGE_POSITIONS = 5;
			private static final int WHOLE_SPIN_DURATION = 1500; // milliseconds

			private Interpolator mInterpolator;
			private ImageView mSpinnerImage;
			private Timer mConnectionUpdateTimer;
			private float spinner_position = 0f;

			/**
			 *  @param act Activity holding the connection type image *
			 **/
			public NetTypeSpinner(Activity act) {
				mSpinnerImage = (ImageView) act.findViewById(R.id.net_type);
				mInterpolator =  AnimationUtils.loadInterpolator(act, android.R.anim.decelerate_interpolator);
				if (mConnectionUpdateTimer != null) mConnectionUpdateTimer.cancel();
				mConnectionUpdateTimer = new Timer();
				// Polls first after 500 ms, then every 3000 ms, on the Timer's own thread.
				mConnectionUpdateTimer.schedule(new ConnectionUpdateTask(act.getApplicationContext()), 500, 3000);
			}
			
			private class ConnectionUpdateTask extends TimerTask {
				private TelephonyManager telephonyManager;
				private ConnectivityManager conMan;
				
				public ConnectionUpdateTask(Context ctx){
					this.conMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
					telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
				}
				public void run() {
					try {
						// Runs on the timer thread, so the result is posted to the view to be
						// applied on the UI thread.
						int type = getConnectionType();
						if (type > -1)
							mSpinnerImage.post(new MyRunnable(type));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				/** 
				 * @return specific NET type of connection
				 **/
				private int getConnectionType() throws Exception {
					// 0-None; 1..3-mobile network kinds; 4-WiFi
					int result = 0;
					int type=0;

					// The result is 0 when there is no connected active network and 4 when Wi-Fi
					// is connected or connecting. Otherwise GPRS gives 1, EDGE gives 2, and UMTS
					// or any other mobile type gives 3.
					NetworkInfo info = conMan.getActiveNetworkInfo();
					if (info != null && info.isConnected()) {
						result = 0;
						NetworkInfo wifiNetwork = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						if (wifiNetwork != null && (wifiNetwork.getState() == NetworkInfo.State.CONNECTED || wifiNetwork.getState() == NetworkInfo.State.CONNECTING )) {
							result = 4;
						} else {
							type = telephonyManager.getNetworkType();
							NotifyUtil.post("Network type is "+type, TAG, NotifyUtil.MESSAGE_DEBUG);
							switch (type) {
							case TelephonyManager.NETWORK_TYPE_GPRS:
								result = 1;
								break;
							case TelephonyManager.NETWORK_TYPE_EDGE:
								result = 2;
								break;
							case TelephonyManager.NETWORK_TYPE_UMTS:
								result = 3;
								break;
							case TelephonyManager.NETWORK_TYPE_HSDPA:
								// Build.VERSION.SDK is a string. If it cannot be parsed, the
								// exception reaches run() and that poll does not update the wheel.
								// An SDK of 4 or below leaves HSDPA at 0.
								if (Integer.valueOf(Build.VERSION.SDK)>4)//Validation for API LEVEL Below 4
									result = 3;
								break;
							default:
								result = 3;
								break;
							}

						}
					}
					return result;
				}
				
				
				/**
				 * Carries the polled kind into the posted UI-thread call.
				 */
				class MyRunnable implements Runnable {
					private int Type = 0;

					public MyRunnable(int type) {
						this.Type = type;
					}

					@Override
					public void run() {
						setSpin(Type);
					}
				};
			}
			/**
			 *  @param position - position of current connection type *
			 **/
			public void setSpin(int position) {
				// Accepts 0 to 4. For example, 4 gives -0.8, and moving there from 0 takes 0.8 ×
				// 1500 = 1200 ms.
				if (position >= IMAGE_POSITIONS || position < 0) {
					NotifyUtil.post("NetTypeSpinner. Incorrect position " + position, TAG, NotifyUtil.MESSAGE_ERROR);
					return;
				}
				float new_pos = FIRST_POS - (float)position / IMAGE_POSITIONS;

				Animation animation = animateToPos(spinner_position, new_pos, 0 );
				mSpinnerImage.startAnimation(animation);
				spinner_position = new_pos;
			}

			private Animation animateToPos(float from, float to,
					int startOffset) {
				return animateToPos(from, to, startOffset, WHOLE_SPIN_DURATION, true);
			}

			private Animation animateToPos(float from, float to,
					int startOffset, final long duration,
					boolean fillAfeter) {
				Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, from,
						TranslateAnimation.RELATIVE_TO_SELF, to);
				animation.setDuration((long) (duration * Math.abs(to - from)));
				animation.setStartOffset(startOffset);
				animation.setFillAfter(fillAfeter);
				animation.setInterpolator(mInterpolator);
				return animation;
			}
		}

		/**
		 * Draws a ring of pins 6° apart (360/60) onto an off-screen bitmap the size of the
		 * ImageView. mMatrix keeps the last pin's placement, so each new pin is one more 6°
		 * rotation about the centre.
		 */
		private class ProgressAnimation {
			private final Matrix mMatrix = new Matrix();
			private Canvas canvas;
			private Bitmap bmOverlay;
			private int cx, cy, radius;
			private int SEGMENT_NUMBER = 60;
			private int cur_segments = 0;
			private final float d_angle = 360f / SEGMENT_NUMBER;
			private ImageView image;
			private Bitmap original_sprite;
			private Bitmap sprite;
			private int radius_correction, pin_width, pin_height;
			/**
			 * Left package-visible so drawProgress can cancel the intro.
			 */
			Timer mTimer;
			private Handler mHandler;

			
			public ProgressAnimation (ImageView mCanva, Bitmap progressPin, int pinRad, int pinSize ){
				cx = 0;
				cy = 0;
				image = mCanva;
				original_sprite = progressPin;
				sprite = null;
				radius_correction = pinRad;
				pin_width = Constants.DipCalculator.getDIP(5);
				pin_height = Constants.DipCalculator.getDIP(22);
				// A no-argument Handler uses the looper of the thread that builds this object. As
				// a result, the intro timer's ticks call Draw on that thread rather than on the
				// timer thread.
				mHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						Draw(msg.what);
						super.handleMessage(msg);
					}
				};
			}
			/**
			 * Reads the view's current size, so it needs the view laid out. It draws one pin at
			 * twelve o'clock but leaves cur_segments at 0, so that pin is not counted.
			 */
			private void reinit() {
				bmOverlay = null;
				canvas = null;
				System.gc();
				cur_segments = 0;
				int panel_width = image.getWidth();
				int panel_height = image.getHeight();
				cy = panel_height / 2;
				cx = panel_width / 2;
				// The pin sits so its top lies pin_height inside the half-width, moved outward by
				// the pinRad resource value.
				radius = cx - pin_height + radius_correction;

				try {
					bmOverlay = Bitmap.createBitmap(panel_width, panel_height,
							Bitmap.Config.ARGB_8888);
				} catch (Exception e) {
					e.printStackTrace();
					System.gc();
				}
				canvas = new Canvas(bmOverlay);
				mMatrix.reset();
				mMatrix.postTranslate(cx - pin_width / 2, cy - pin_height / 2 - radius);
				canvas.drawBitmap(sprite, mMatrix, null);
				image.setImageBitmap(bmOverlay);
				NotifyUtil.post("ProgressAnimation. Reinit complete", TAG, NotifyUtil.MESSAGE_DEBUG);
			}

			public void Draw(float percent) {
				if (percent != 0) 
				{
					if (sprite == null) {
						sprite = Bitmap.createScaledBitmap(original_sprite, pin_width, pin_height, true);
						reinit();
					} else if (bmOverlay == null) 
						reinit();
					
					// Caps at 59 added pins; with the uncounted first pin, that makes 60 around
					// the circle. For example, 50 percent from 0 gives round(30) = 30 pins, while
					// 1 percent gives round(0.6) = 1. A lower percent gives a negative count, and
					// nothing is erased.
					float segments = Math.min(SEGMENT_NUMBER * percent / 100, SEGMENT_NUMBER - 1);
					int segmentsToDraw = Math.round(segments - cur_segments);
					
					for (int i = 0; i < segmentsToDraw; i++) {
						mMatrix.postRotate(d_angle,cx, cy);
						cur_segments++;
						canvas.drawBitmap(sprite, mMatrix, null);
					}
					image.setImageBitmap(bmOverlay);
					needReset = true;
				} else {
					// Zero percent clears the ring: the old overlay is recycled and rebuilt with
					// just the top pin.
					if (bmOverlay != null && !bmOverlay.isRecycled()) 
						bmOverlay.recycle();
					if (sprite == null)
						sprite = Bitmap.createScaledBitmap(original_sprite, pin_width, pin_height, true);
					reinit();
				}
			}
			
			class FirstAnimationTask extends TimerTask {
				int count = 0;
				final int LIMIT = 10;
				// The timer this task runs on; mTimer may already hold a later one.
				final Timer ownTimer = mTimer;
				@Override
				public void run() {
					// Ticks 1 to 9 send percents 1 to 9; the tenth tick cancels the task's own
					// timer.
					if (++count < LIMIT){
						mHandler.sendEmptyMessage(count);
					} else {
						ownTimer.cancel();
					}
				}
			}
			
			public void launchFirstAnimation(){
				// Replaces mTimer; the task captures this new timer as it is built on the next
				// line.
				mTimer = new Timer();
				mTimer.schedule(new FirstAnimationTask(), 500, 500);
			}
		}

		/**
		 * Maps a speed to an angle between 13° and 167°, split into six segments of 154/6 ≈ 25.67°
		 * each. Within each segment the angle is linear between the table values 0, 256, 512,
		 * 1024, 3072, 10240 and 20480.
		 */
		private class SpeedIndicator {
			static final float ZERO_ANGLE = 13f;
			static final float END_ANGLE = 167f;
			static final int SCALE_SEGMENTS_COUNT = 6;			
			static final float SCALE_SEGMENT_ANGLE = (END_ANGLE - ZERO_ANGLE)/SCALE_SEGMENTS_COUNT;
			static final int UNIT_ANIM_DURATION = 900; // animation duration, milliseconds
			private final int[] SCALE_SEGMENTS_VALUES = new int[] {
						0,				   // ZERO_POS 
						256,256*2, 256*4,  // 0-1k
						1024*3, 1024*10, 1024*20 // 1-20k
			};

			float[] SCALE_SEGMENTS;

			private float current_angle;
			private float radius;
			private View arrow_image;
			private Interpolator mInterpolator;

			/**
			 *  @param comp arrow view to rotate *
			 *  @param rotatePointPos rotation pivot position *
			 **/
			public SpeedIndicator(View comp, float rotatePointPos, Interpolator mInterpolator) {
				arrow_image = comp;
				current_angle = 0f;
				radius = rotatePointPos;
				this.mInterpolator = mInterpolator;
				// A zero-length animation snaps the arrow from 0° to the scale's zero mark.
				arrow_image.startAnimation(moveToPosition(ZERO_ANGLE, current_angle));
				current_angle = ZERO_ANGLE;
				SCALE_SEGMENTS = new float[SCALE_SEGMENTS_COUNT+1];
				for (int i = 0; i < SCALE_SEGMENTS.length; i++) {
					SCALE_SEGMENTS[i] = ZERO_ANGLE + i * SCALE_SEGMENT_ANGLE;
				}
			}

			/**
			 *  Reset arrows to 0 position *
			 **/
			public void reset() {
				arrow_image.startAnimation(animateToPosition(ZERO_ANGLE, current_angle ));
				current_angle = ZERO_ANGLE;
			}

			/**
			 *  Rotate arrows on specific value of speed of dowloading/uploading.*
			 *  @param value - current speed *
			 **/
			public void doAnimate(int value) throws Throwable {
				float next_angle = calculateNextPosition(value,current_angle);
				// Each animation starts from the last target angle, not from where a running
				// animation currently is.
				arrow_image.startAnimation(animateToPosition(next_angle, current_angle));
				current_angle = next_angle;
			}

			private Animation animateToPosition(float to, float from) {
				Animation animation = new RotateAnimation(from, to,
						RotateAnimation.ABSOLUTE, radius, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				animation.setDuration(UNIT_ANIM_DURATION);
				animation.setInterpolator(mInterpolator);
				animation.setFillAfter(true);
				return animation;
			}

			private Animation moveToPosition(float to, float from) {
				Animation animation = new RotateAnimation(from, to,
						RotateAnimation.ABSOLUTE, radius, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				animation.setDuration(0);
				animation.setFillAfter(true);
				return animation;
			}
			
			private float calculateNextPosition(int speed, float current_pos){
				// Speeds are clamped to 10 (256/24 in integer division) through 20000, so the
				// arrow never quite reaches 167°. For 20000: (20000−10240)/10240 ≈ 0.953 of the
				// last segment, about 165.8°.
				speed = Math.min(20000, Math.max(SCALE_SEGMENTS_VALUES[1]/24,speed));
				int left_value_index = SCALE_SEGMENTS_VALUES.length - 1;
				// Takes the first table value at or above the speed. For 700, that is 1024 at
				// index 3, so the segment starts at index 2: (700−512)/512 ≈ 0.367, giving 13 +
				// 2×25.67 + 9.42 ≈ 73.8°.
				for (int i = 1; i < SCALE_SEGMENTS.length; i++)
					if (SCALE_SEGMENTS_VALUES[i] >= speed) {
						left_value_index = i - 1;
						break;
					}
				float each_segment = (float)(speed - SCALE_SEGMENTS_VALUES[left_value_index])/(SCALE_SEGMENTS_VALUES[left_value_index+1] - SCALE_SEGMENTS_VALUES[left_value_index]);
				current_pos = SCALE_SEGMENTS[left_value_index] + SCALE_SEGMENT_ANGLE * each_segment;
				return current_pos;
			}
		}

}
