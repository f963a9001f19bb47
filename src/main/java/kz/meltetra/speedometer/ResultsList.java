/*
 * Shows the stored speed-test history as a list. showResults reloads every record from
 * MyDataBaseAdapter into the HistoryAdapter's backing list and redraws it. deleteItem and
 * deleteAllItems remove records from the database first and change the list only when that
 * succeeds. HistoryAdapter fills each row from a HistoryDBItem, sizes the note text to the row
 * width, and tags the location and share views with the row position. The click listeners read
 * that tag back to index the outer items list, so that list must keep the same order as the
 * adapter's.
 */
package kz.meltetra.speedometer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class ResultsList {
	private final String TAG = "ResultsList";

	/**
	 * Must be an Activity, because it inflates rows, starts activities and registers rows for the
	 * context menu.
	 */
	private Activity context;

	/**
	 * Records the click listeners index by row position. After construction this is the same list
	 * object the adapter wraps; showResults replaces it with a fresh list from the database, which
	 * holds the same entries as the adapter's list.
	 */
	private ArrayList<HistoryDBItem> items;

	private HistoryAdapter myHistoryAdapter;

	private static final String TWEET_URL = "http://twitter.com/intent/tweet";
	private static final String FACEBOOK_URL = "http://www.facebook.com/sharer/sharer.php?s=100&p[images][0]=http://www.carrier.example/ru/images/logo.jpg&p[url]=http://www.carrier.example&p[title]=";
	private static final String SHARED_LINK = "http://www.carrier.example";

	/**
	 * Starts with one empty list shared with the adapter, so no rows appear until showResults is
	 * called.
	 */
	public ResultsList(Activity activity) {
		context = activity;
		if (items == null) {
			items = new ArrayList<HistoryDBItem>();
		}
		if (myHistoryAdapter == null) {
			myHistoryAdapter = new HistoryAdapter(activity, R.layout.history_item, items);
		}
	}

	public HistoryAdapter getHistoryAdapter() {
		return myHistoryAdapter;
	}

	/**
	 * Marks the tapped record's pin before opening the map screen; the tag is the row position set
	 * in getView.
	 */
	private final View.OnClickListener openMapClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			MyMapActivity.highlightSelectedPin(items.get((Integer) v.getTag()));
			Intent myIntent = new Intent(context, MyMapActivity.class);
			context.startActivity(myIntent);
		}
	};
	/**
	 * Builds the query as text=<app name> [Android]: <toTweet()> followed by url=<SHARED_LINK>,
	 * then hands the URL to whatever app views it.
	 */
	private final View.OnClickListener tweetClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			HistoryDBItem item = items.get((Integer) v.getTag());
			String url = TWEET_URL.concat("?text=").
					concat(context.getString(R.string.app_name) + " [Android]: ").
					concat(item.toTweet()).
					concat("&url=").
					concat(SHARED_LINK);
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
			context.startActivity(browserIntent);
		}
	};
	/**
	 * FACEBOOK_URL ends with the title parameter, so the app name becomes the title and the
	 * record's toTweet text the summary.
	 */
	private final View.OnClickListener facebookClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			HistoryDBItem item = items.get((Integer) v.getTag());
			String url = FACEBOOK_URL.concat(context.getString(R.string.app_name) + " [Android]").
					concat("&p[summary]=").
					concat(item.toTweet());
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
			context.startActivity(browserIntent);
		}
	};

	/**
	 * Changes the adapter's list in place instead of building a new adapter, because ArrayAdapter
	 * keeps the list it was constructed with; notifyDataSetChanged then redraws the rows.
	 */
	public void showResults() {

		items = MyDataBaseAdapter.getHistoryArray();
		myHistoryAdapter.items.clear();
		myHistoryAdapter.items.addAll(items);
		myHistoryAdapter.notifyDataSetChanged();
		NotifyUtil.post("HistoryAdapter.showResults. " + myHistoryAdapter.items.size() + " items loaded into List", TAG, NotifyUtil.MESSAGE_DEBUG);
	}

	/**
	 * itemId is a position in items, not a database ID; the record's getID is what removeLine
	 * receives. An out-of-range position or any other exception is printed and reported as false.
	 */
	public boolean deleteItem(int itemId) {
		boolean result = false;

		try {

			HistoryDBItem item = items.get(itemId);
			if (MyDataBaseAdapter.getInstance().removeLine(item.getID()) == false) {
				NotifyUtil.post("Cannot remove line from DB", TAG, NotifyUtil.MESSAGE_ERROR);
			} else {
				// Removes the record by object, then rebuilds the adapter's list from items so
				// both stay in the same order.
				items.remove(item);
				myHistoryAdapter.items.clear();
				myHistoryAdapter.items.addAll(items);
				myHistoryAdapter.notifyDataSetChanged();
				result = true;
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Empties the shown list only when removeAll reports success; a failure or exception returns
	 * false.
	 */
	public boolean deleteAllItems() {
		boolean result = false;

		try {

			if (MyDataBaseAdapter.getInstance().removeAll() == false) {
				NotifyUtil.post("Cannot remove lines from DB", "Speedtest", NotifyUtil.MESSAGE_ERROR);
			} else {
				myHistoryAdapter.items.clear();
				myHistoryAdapter.notifyDataSetChanged();
				result = true;
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Keeps its own reference to the list given to ArrayAdapter, so the outer class can change
	 * rows in place and then call notifyDataSetChanged.
	 */
	class HistoryAdapter extends ArrayAdapter<HistoryDBItem> {
		private ArrayList<HistoryDBItem> items;

		public HistoryAdapter(Context context, int textViewResourceId, ArrayList<HistoryDBItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			interlacedColor = getContext().getResources().getColor(R.color.results_interlaced_color);
		}

		/**
		 * Pixel size of the note text read from the first bound row and used as the base for every
		 * later row; 0 means not read yet.
		 */
		private float defaultNoteFontSize = 0;
		/**
		 * Measured row height. It stays 0 while rows are bound before being measured, and 0 lifts
		 * the height limit in the enlarging loop.
		 */
		private int receiptHeight = 0;
		private int interlacedColor;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses a recycled row and the ViewHolder kept in its tag, so findViewById runs only
			// for newly inflated rows.
			View v = convertView;
			ViewHolder holder;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.history_item, null);
				holder = new ViewHolder();
				holder.textDate = (TextView) v.findViewById(R.id.results_date);
				holder.textConnection = (TextView) v.findViewById(R.id.results_network);
				holder.textDownload = (TextView) v.findViewById(R.id.results_download);
				holder.textUpload = (TextView) v.findViewById(R.id.results_upload);
				holder.imageBackground = (ImageView) v.findViewById(R.id.results_interlaced_image);
				holder.textNotes = (TextView) v.findViewById(R.id.results_notes);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			holder.position = position;

			HistoryDBItem item = items.get(position);
			if (item != null) {
				TextView temptext = holder.textDate;
				temptext.setText(item.getFullDate());
				temptext = holder.textConnection;
				temptext.setText(Constants.ConnectionTypes.getName(item.getConnection_type()));
				temptext = holder.textDownload;
				temptext.setText(item.printDownloadReceipt());
				temptext = (TextView) v.findViewById(R.id.results_upload);
				temptext.setText(item.printUploadReceipt());
				temptext = holder.textUpload;
				temptext.setText(item.printUploadReceipt());

				String note_unparsed = item.getNotes();
				final TextView textNotes = holder.textNotes;
				// Notes are HTML. LinkMovementMethod makes their links clickable, and NOTE is the
				// text with markup removed, which is what gets measured.
				textNotes.setText(Html.fromHtml(note_unparsed));
				textNotes.setMovementMethod(LinkMovementMethod.getInstance());
				String NOTE = textNotes.getText().toString();

				float MINFONT;
				float MAXFONT;

				if (defaultNoteFontSize == 0) {
					defaultNoteFontSize = textNotes.getTextSize();
				}
				if (receiptHeight < 1) {
					receiptHeight = v.getMeasuredHeight();
				}
				// The note may shrink to about 70% of the base size and grows at most 1% above it.
				MINFONT = defaultNoteFontSize * 0.7f;
				MAXFONT = defaultNoteFontSize * 1.01f;

				// Width is 0 until the row has been laid out, so freshly inflated rows skip
				// resizing.
				final int VIEWWIDTH = textNotes.getMeasuredWidth();
				int viewHeight = textNotes.getMeasuredHeight();
				if (VIEWWIDTH != 0) {
					// shrink or enlarge the note font so the text fits the receipt, starting from the
					// default size, since a recycled row may keep the size set for an earlier note
					textNotes.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultNoteFontSize);
					float fontSize = textNotes.getTextSize();

					Paint paint = new Paint();
					paint.setTextSize(fontSize);

					float textWidth = paint.measureText(NOTE);

					boolean changed = false;
					// Shrinks the size by 10% per step while the text is wider than 2.7 view
					// widths. Example with width tracking size: base 20 px, view 100 px, text 400
					// px gives 18/360, 16.2/324, 14.58/291.6, 13.12/262.4 and stops. The last step
					// can therefore fall below the 14 px minimum.
					while (textWidth > 2.7f * VIEWWIDTH
							&& fontSize > MINFONT) {

						fontSize *= 0.9;

						paint.setTextSize(fontSize);
						textWidth = paint.measureText(NOTE);
						changed = true;
					}

					// Grows the size by 10% while the text is narrower than one width, only while
					// the row height is unknown or the notes view is under a third of it.
					// viewHeight is measured once, before the loops. Example: base 20 px, text 50
					// px in a 100 px view takes one step to 22 px, which the clamp below cuts to
					// 20.2 px.
					while (textWidth < VIEWWIDTH
							&& fontSize < MAXFONT
							&& (receiptHeight <= 0 || viewHeight < receiptHeight
									/ 3)) {

						fontSize *= 1.1;
						paint.setTextSize(fontSize);
						textWidth = paint.measureText(NOTE);
						changed = true;
					}

					// The size is set only when a loop ran; otherwise the base size set above
					// stays.
					if (changed) {
						fontSize = Math.min(fontSize, MAXFONT);
						textNotes.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
					}
				} else {
					NotifyUtil.post(
							"ViewWidth=" + VIEWWIDTH,
							TAG, NotifyUtil.MESSAGE_DEBUG);
				}

				String locationPlace = item.getLocation();
				// Without a stored place name the coordinates are shown, and an x of exactly 0
				// counts as no location.
				if (locationPlace == null || locationPlace.equals("")) {
					double x = item.getX(), y = item.getY();
					if (x == 0) {
						locationPlace = getContext().getString(R.string.location_undefined);
					} else {
						locationPlace = getContext().getString(R.string.location) + x + ", " + y;
					}
				}
				TextView mTextView = (TextView) v.findViewById(R.id.results_location);
				mTextView.setText(locationPlace);
				// The row position goes into the tag of each clickable view for the listeners. It
				// indexes the adapter's list, which matches items after each reload or delete.
				mTextView.setTag(position);
				mTextView.setOnClickListener(openMapClick);

				ImageButton mImageBtn = (ImageButton) v.findViewById(R.id.results_tweet);
				mImageBtn.setOnClickListener(tweetClick);
				mImageBtn.setTag(position);

				ImageButton mImageBtn1 = (ImageButton) v.findViewById(R.id.results_facebook);
				mImageBtn1.setOnClickListener(facebookClick);
				mImageBtn1.setTag(position);

				ImageView separator = (ImageView) v.findViewById(R.id.results_receipt_bottom);
				// The last row gets the list bottom image instead of a separator.
				if (position == items.size() - 1) {
					separator.setImageResource(R.drawable.list_bottom);
				} else {
					separator.setImageResource(R.drawable.list_separator);
				}

				// Odd rows get the alternating colour. Even rows get 0, a fully transparent
				// colour, so a recycled row loses any colour it had.
				holder.imageBackground.setBackgroundColor(position % 2 == 1 ? interlacedColor : 0);

				// Registers every bound row with the activity's context menu; for a recycled row
				// this sets the same listener again.
				context.registerForContextMenu(v);

			} else {
				// A null record yields a null row view.
				v = null;
			}
			return v;
		}
	}

	/**
	 * Holds a row's child views in the row's tag. getView fills the date, network, download,
	 * upload, notes and background fields and the position.
	 */
	static class ViewHolder {
		int position;
		TextView textDate;
		TextView textConnection;
		TextView textDownload;
		TextView textUpload;
		TextView textLocaton;
		TextView textNotes;
		ImageView iconFacebook;
		ImageView iconTweet;
		ImageView imageBackground;
	}

}
