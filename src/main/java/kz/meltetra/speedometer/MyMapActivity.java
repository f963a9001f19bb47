/*
 * Shows stored test results as pins on a map and draws a text popup above one selected pin.
 * onCreate loads the ten newest history records on a background thread; setHistoryPins fetches
 * them, and setMapPin turns them into OverlayItems through testInfoToOverlayArray. setMapPin then
 * replaces every map overlay with one MapPinOverlay and posts a redraw through a shared
 * main-thread Handler. A pin passed to highlightSelectedPin takes effect only if it is set before
 * the pins are built, because it is matched by snippet while they are built. The menu item reloads
 * all records and drops that selection.
 */
package kz.meltetra.speedometer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import kz.meltetra.speedometer.crash.UncaughtExceptionHandler;

/**
 * This map view is displaying all passed tests at COordinates X|Y (maplabel)
 * showing test name and test snote via popup on the pin.
 * 
 * In case of loading from the test results - one of the pins is getting selected
 */
public class MyMapActivity extends MapActivity {

	private static final String TAG = "SpedometerMap"; 

	/**
	 * Popup box size and text insets in pixels, computed once at class initialisation by
	 * Constants.DipCalculator.getDIP.
	 */
	private static final int INFO_WINDOW_WIDTH = Constants.DipCalculator.getDIP(257); 
    private static final int INFO_WINDOW_HEIGHT = Constants.DipCalculator.getDIP(40); 
    private static final int TEXT_OFFSET_X = Constants.DipCalculator.getDIP(10); 
    private static final int TEXT_OFFSET_Y = Constants.DipCalculator.getDIP(16); 
	
	private MapView mapView;
	/**
	 * Records from the latest load, replaced on every call to setHistoryPins, which runs on a
	 * worker thread.
	 */
	private ArrayList<HistoryDBItem> list;
	/**
	 * The last created activity; setHistoryPins reaches setMapPin through it.
	 */
	private static MyMapActivity instance;
	
	/**
	 * The pin image is kept both as a Drawable used as the overlay marker and as a Bitmap whose
	 * width and height size the tap box and lift the popup above the pin. Both are loaded once and
	 * shared by later activities.
	 */
	private static Bitmap Marker_bm;
	private static Drawable Marker;
	
	/**
	 * The Handler is created only on the first onCreate and reused afterwards; the Runnable that
	 * invalidates mapView is rebuilt by each onCreate.
	 */
	private static Handler reDrawMapHandler;
	private static Runnable doRedrawMap;
	
	/**
	 * Pin requested by highlightSelectedPin. testInfoToOverlayArray matches it by snippet and
	 * stores its position in pinToSetIndex, or -1 when the pin had to be appended at the end.
	 */
	private static OverlayItem pinToSet;
	private static int pinToSetIndex;
	
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * if passed current - telll to show its label as "selected" 
	 */
	public static void highlightSelectedPin(HistoryDBItem testInfo) {
		// testInfoToOverlay yields null for a test without coordinates, which leaves no pin to
		// select.
		if (testInfo != null) {
			pinToSet = testInfoToOverlay(testInfo);
		}
		else {
			pinToSet = null;
			NotifyUtil.post("Cannot highlight pin while info is null", TAG , NotifyUtil.MESSAGE_ERROR);
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Installed as the process-wide default, so uncaught exceptions on any thread, including
        // the pin loader below, reach this handler.
        UncaughtExceptionHandler handler = new UncaughtExceptionHandler(this);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        
        setContentView(R.layout.map);
        
        instance = this;
        
        mapView = (MapView)findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);
        //Satellite view
        mapView.setSatellite(false);
        
        MapController mc = mapView.getController();
        //Far enought
        mc.setZoom(15);
        
        // Guarded so that a repeated onCreate reuses the Handler, which is bound to the main
        // looper that onCreate runs on. The Runnable is rebuilt, so it redraws this activity's map.
        if (reDrawMapHandler == null) {
        	reDrawMapHandler = new Handler();
        }
        doRedrawMap = new Runnable () {
    		public void run() {
    			mapView.invalidate();
    		}
    	};
        
        if (Marker == null) {
        	Marker = getResources().getDrawable(R.drawable.map_pin);
        }
        
        if (Marker_bm == null) {
        	Marker_bm = BitmapFactory.decodeResource(getResources(), R.drawable.map_pin);
        }
        
        (new Thread() {
        	@Override
        	public void run() {
        		// Loads only the ten newest records, off the main thread; a result of 1000 or more
        		// means the load failed.
        		int amount = setHistoryPins(Constants.PINS_ON_MAP);
				NotifyUtil.post(amount + " pins were set" , NotifyUtil.MESSAGE_INFO);
				super.run();
			}
        }).start();
        
	}
	
	/**
	 * Passing 0 makes setHistoryPins load the whole history and drop any highlighted pin.
	 */
	private int setAllPins() {
		return setHistoryPins(0);
	}

	/**
	 * if amount <= 1 - set all pins, the last amount of pins in other case
	 * @param amount
	 * @return number of pins set, increased by 1000 on failure
	 */
	private synchronized int setHistoryPins(int amount) {
		int res = 0;
		try {
			// For example, 10 loads the last ten records, while 0 or 1 loads all of them.
			if (amount > 1) {
				list = MyDataBaseAdapter.getHistoryArray(amount);
			}
			else {
				list = MyDataBaseAdapter.getHistoryArray();
				//To override potential result set 
				//by one-pin set (history activity)
				pinToSet = null;
				
			}
			// res is the number of overlay items, which can exceed the number of located records
			// by one when the highlighted pin is appended. The overlays are changed on the main
			// thread, which this worker waits for; the invalidate is posted after them.
			final ArrayList<HistoryDBItem> loaded = list;
			FutureTask<Integer> pins = new FutureTask<Integer>(new Callable<Integer>() {
				public Integer call() {
					return instance.setMapPin(loaded);
				}
			});
			reDrawMapHandler.post(pins);
			res = pins.get();
			reDrawMapHandler.post(doRedrawMap);
		} catch (Exception e) {
			e.printStackTrace();
			// Adding 1000 keeps a count already reached in the low digits. A failure before
			// setMapPin returns gives 1000; a failure in the post after 7 pins gives 1007.
			res += 1000;
		}
		return res;
	}
	
	private int setMapPin(ArrayList<HistoryDBItem> list) {
		ArrayList<OverlayItem> overlays = testInfoToOverlayArray(list);

		MapPinOverlay mapOverlay = new MapPinOverlay(overlays);
		
        List<Overlay> listOfOverlays = mapView.getOverlays();
        // Clearing first leaves exactly one pin overlay on the map, so reloading never stacks
        // layers.
        listOfOverlays.clear();
        listOfOverlays.add(mapOverlay);
        
        try {
        	if (pinToSet != null) {
        		// An index of -1 means the highlighted pin was not among the records and was
        		// appended as the last item. For example, 5 located records plus the appended pin
        		// select index 5.
        		mapOverlay.onTap2(pinToSetIndex == -1? (overlays.size()-1) : pinToSetIndex);
        	}
        	else {
        		NotifyUtil.post("No pin was selected, (DONOT setting last one)", TAG, NotifyUtil.MESSAGE_DEBUG);
        		// A negative index clears any popup without selecting a pin.
        		mapOverlay.onTap2(-1);
        	}
        } catch (Exception e) {
			e.printStackTrace();
        	reDrawMapHandler.post(doRedrawMap);
        }
        
        return overlays.size();
	}
	
	/**
	 * Keeps record order and skips records without a location. Because the loop keeps going after
	 * a match, two records with the same snippet select the later one.
	 */
	private ArrayList<OverlayItem> testInfoToOverlayArray(ArrayList<HistoryDBItem> list) {
		
		ArrayList<OverlayItem> res = new ArrayList<OverlayItem>();
		OverlayItem overlay = null;
		HistoryDBItem test;
		if (pinToSet != null) {
			pinToSetIndex = -1;
			for (int i = 0; i < list.size(); i++) {
				test = list.get(i);
				overlay = MyMapActivity.testInfoToOverlay(test);
				if (overlay != null) {
					if (overlay.getSnippet().equals(pinToSet.getSnippet())) {
						// index within the overlay list, which skips tests without location
						pinToSetIndex = res.size();
					}
					res.add(overlay);
				}
			}
			if (pinToSetIndex == -1) {
				// The highlighted pin still appears when the loaded records do not include it, for
				// example when only the last ten were read.
				res.add(pinToSet);
				NotifyUtil.post("Selected pin was added on the map", TAG, NotifyUtil.MESSAGE_DEBUG);
			}
			return res;
		}
		
		for (int i = 0; i < list.size(); i++) {
			test = list.get(i);
			overlay = MyMapActivity.testInfoToOverlay(test);
			if (overlay != null) {
				res.add(overlay);
			}
			
		}
		return res;
	}
	
	private static OverlayItem testInfoToOverlay(HistoryDBItem test) {
		OverlayItem item = null;
		try {
			// GeoPoint takes microdegrees: getX is used as longitude and getY as latitude, so
			// 76.95 becomes 76950000. The cast truncates toward zero.
			int lon = (int) (test.getX() * 1E6);
			int lat = (int) (test.getY() * 1E6);
			// A point at exactly 0,0 counts as no location and yields null, which callers skip.
			if (lon != 0 || lat != 0) {
				GeoPoint gp = new GeoPoint(lat, lon);
				// Element 0 becomes the title and element 1 the snippet; selection matching
				// compares the snippet.
				String[] label = test.toMapLabel();
				item = new OverlayItem(gp, label[0], label[1]);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return item;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys zoom the map and are consumed; every other key gets the default handling.
		MapController mc = mapView.getController();
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				mc.zoomIn();
				break;


			case KeyEvent.KEYCODE_VOLUME_DOWN:
				mc.zoomOut();
				break;

			default:
				return super.onKeyDown(keyCode, event);
		}
		
		return true;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the only one onOptionsItemSelected acts on.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.show_all_results);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        
            // Reloads every record off the main thread; the redraw is posted back through
            // reDrawMapHandler.
            case 1:
            	(new Thread() {
                	public void run() {
                		String message = setAllPins() + " pins were set";
        				NotifyUtil.post(message, TAG, NotifyUtil.MESSAGE_INFO);
        				super.run();
        			}
                }).start();
                break;
            default:
                NotifyUtil.post("Unhandeled menu item", TAG, NotifyUtil.MESSAGE_ERROR);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    //Itemized = visualisation + list
    private class MapPinOverlay extends ItemizedOverlay<OverlayItem> {
		/**
		 * The list passed to the constructor is used directly, not copied.
		 */
		private List<OverlayItem> overlayItems;
		/**
		 * Item whose popup is drawn; null means no popup.
		 */
		private OverlayItem selectedMapLocation;
		private final int textSize;
		private Paint innerPaint, borderPaint, textPaint;
		
		public MapPinOverlay(GeoPoint p, HistoryDBItem _testInfo) {
			super(Marker);
			textSize = (int)getResources().getDimension(R.dimen.maplabel_font);
			overlayItems.add(new OverlayItem(p, "My point", "Snipped"));
			populate();
		}
		
		public MapPinOverlay(ArrayList<OverlayItem> list) {
			super(Marker);
			textSize = (int)getResources().getDimension(R.dimen.maplabel_font);
            overlayItems = list;
            // populate runs only after the list is in place, because ItemizedOverlay reads the
            // items through size and createItem.
            populate();
		}

		@Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            super.draw(canvas, mapView, shadow);         
            // Anchors the marker so its bottom centre sits on the point; drawInfoWindow relies on
            // this when it lifts the popup by the bitmap height.
            boundCenterBottom( Marker );
            drawInfoWindow(canvas, mapView, shadow);   
    	}
		
		
		//Selects the pin at index programmatically (negative index clears the selection)
		protected boolean onTap2(int index) {
           super.onTap(index);
            
            // toggle if exists, set to new item, or remove.
            boolean isRemovePriorPopup = this.selectedMapLocation != null;
            selectedMapLocation = ((index < 0)? null :  overlayItems.get(index));
            if (isRemovePriorPopup || selectedMapLocation != null) {
            	
            
	            //Center the selected index
	            MapController mc = mapView.getController();
	        	// Centres the map on the chosen pin before the redraw is posted.
	        	mc.animateTo(selectedMapLocation.getPoint());
	            
	        	reDrawMapHandler.post(doRedrawMap);
            }
            return selectedMapLocation != null;
        }

        @Override
        public boolean onTap(GeoPoint p, MapView mapView1) {
            boolean isRemovePriorPopup = selectedMapLocation != null; // toggle popup on second tap.
            // A tap away from every pin yields null, which closes the popup.
            selectedMapLocation = getHitMapLocation(mapView1, p);
            boolean isHit = selectedMapLocation != null; 
            if (isRemovePriorPopup || isHit) {
            	
                if (isHit) {
	                //Center the selected index
	        		MapController mc = mapView1.getController();
	        		// Centres on the tapped point rather than on the pin's own position.
	        		mc.animateTo(p);
	        		
                }
                // Redraws only when the popup opened, moved or closed; a miss with no popup open
                // skips the redraw.
                mapView1.invalidate();
            }
            return selectedMapLocation != null;
        }
        
        private void drawInfoWindow(Canvas canvas, MapView mapView, boolean shadow) {

        	if (selectedMapLocation != null && !shadow) { // show popup

                Point selDestinationOffset = new Point();
                mapView.getProjection().toPixels(selectedMapLocation.getPoint(), selDestinationOffset);

                RectF infoWindowRect = new RectF(0, 0, INFO_WINDOW_WIDTH,  INFO_WINDOW_HEIGHT);

                // Centres the box on the pin horizontally and sets its bottom edge at the top of
                // the pin image. For a box 256 by 40 pixels and a pin bitmap 50 high, a pin at
                // 300,400 gives a top-left corner of 172,310.
                int infoWindowOffsetX = selDestinationOffset.x -  INFO_WINDOW_WIDTH / 2;
                int infoWindowOffsetY = selDestinationOffset.y  - INFO_WINDOW_HEIGHT - Marker_bm.getHeight();
                infoWindowRect.offset(infoWindowOffsetX, infoWindowOffsetY);                          

                // The box is filled gray first, then the white outline is drawn over it.
                canvas.drawRoundRect(infoWindowRect, 5, 5, getInnerPaint());
                canvas.drawRoundRect(infoWindowRect, 5, 5, getBorderPaint());

                // The snippet sits on the second text row and the title on the first, each
                // TEXT_OFFSET_Y below the one before.
                canvas.drawText(selectedMapLocation.getSnippet(), infoWindowOffsetX + TEXT_OFFSET_X,
                        infoWindowOffsetY + TEXT_OFFSET_Y * 2, getTextPaint());

                canvas.drawText(selectedMapLocation.getTitle(), infoWindowOffsetX + TEXT_OFFSET_X, 
                        infoWindowOffsetY + TEXT_OFFSET_Y, getTextPaint());
            }
        }
        
        /**
         * Returns the first item whose point equals the tapped point, or whose pin image box
         * contains the tapped pixel; returns null when no item matches.
         */
        private OverlayItem getHitMapLocation(MapView mapView, GeoPoint tapPoint) {

            OverlayItem hitMapLocation = null;

            RectF hitTestRecr = new RectF();
            Point screenCoords = new Point();
            for (OverlayItem testLocation : overlayItems) {
            	if (tapPoint.equals(testLocation.getPoint()))
                {
            		hitMapLocation = testLocation;
                    break;
                }
            	else {
            	
	                mapView.getProjection().toPixels(testLocation.getPoint(), screenCoords);
	                // The box is one marker wide and ends at the item's screen point. For example,
	                // a 30x40 pin at 100,200 gives a box from 85,160 to 115,200.
	                hitTestRecr.set( -Marker_bm.getWidth()/2,-Marker_bm.getHeight(),  Marker_bm.getWidth()/2,0);
	                hitTestRecr.offset(screenCoords.x, screenCoords.y);
	                // screenCoords is reused: the box has already been offset by the item's
	                // position before the tap pixel overwrites it.
	                mapView.getProjection().toPixels(tapPoint, screenCoords);
	                if (hitTestRecr.contains(screenCoords.x, screenCoords.y)) {
	                    hitMapLocation = testLocation;
	                    break;
	                }
                }
            }
            return hitMapLocation;
        }

        /**
         * The paints are created on first use and reused for every later draw.
         */
        public Paint getInnerPaint() {
            if ( innerPaint == null) {
                innerPaint = new Paint();
                innerPaint.setARGB(225, 75, 75, 75); //gray
                innerPaint.setAntiAlias(true);
            }
            return innerPaint;
        }

        public Paint getBorderPaint() {
            if ( borderPaint == null) {
                borderPaint = new Paint();
                borderPaint.setARGB(255, 255, 255, 255);
                borderPaint.setAntiAlias(true);
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setStrokeWidth(2);
            }
            return borderPaint;
        }

        public Paint getTextPaint() {
            if ( textPaint == null) {
                textPaint = new Paint();
                textPaint.setARGB(255, 255, 255, 255);
                textPaint.setAntiAlias(true);
                textPaint.setTextSize(textSize);
            }
            return textPaint;
        }
		
		/**
		 * During populate, ItemizedOverlay builds its items through createItem and size.
		 */
		@Override
		protected OverlayItem createItem(int i) {
			return(overlayItems.get(i));
		}

		public int size() {
			return(overlayItems.size());
		}

	}//Overlay
    
	
}
