/*
 * Measures download, upload and ping speed against HTTP servers, and also fetches a speed note and
 * sends statistics. The download path has startDownloadByURL set the shared getRequest,
 * getConnection2 run it with the cached client, and downloadData2 read the stream for up to 5 s
 * while a Timer posts live speed. The measured speed then sets UPLOAD_FILE_SIZE. The upload path
 * repeatedly posts a generated string body, reads the byte count from the server's reply and
 * doubles the body when a subtest finishes quickly. Static fields (client, getRequest,
 * httpResponse, timer, time, offset, lastSpeed, UPLOAD_FILE_SIZE) carry state between these steps,
 * so the calls depend on running one after another.
 */
package kz.meltetra.speedometer;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerAdapter {

	/**
	 * Assigned by startDownloadByURL and executed by getConnection2, so it must be set before
	 * getConnection2 runs.
	 */
	private static HttpGet getRequest = null;
	/**
	 * Once assigned from getHttpClient, this client is reused for every later download and upload
	 * request.
	 */
	private static DefaultHttpClient client = null;
	/**
	 * Holds the last response from either the download or the upload path; each path clears it
	 * before executing.
	 */
	private static HttpResponse httpResponse = null;
	
	/**
	 * Cached across upload subtests and rebuilt only when its content length differs from
	 * UPLOAD_FILE_SIZE.
	 */
	private static StringEntity uploadEntity = null;
	
	private static final int MAX_UPLOAD_ATTEMPTS = 4;
	private static final String TAG = "ServerAdapter";
	
	private static int lastSpeed = 0;	//used to show user that test isn't freezed
	private static Random rand = new Random();
	
	/**
	 * Runs one download pass and on success seeds lastSpeed and picks an upload size tier; a null
	 * result or a size of -1 gives null.
	 */
	public static SpeedTestResult startDownloadByURL(String _url) {
		SpeedTestResult res = startDownloadByURL(_url, 1);
		if (res!=null && res.getSize()!=-1) {
			// A third of the download speed becomes the starting value that FakeSpeedTask scales
			// during the upload.
			lastSpeed = res.getSpeed()/3;
			// Tiers are checked top-down, e.g. speed 4000 picks 1048576/2 = 524288 bytes, 500
			// falls to 32768 and 50 gives 8192.
			if (res.getSpeed()>10000) 	UPLOAD_FILE_SIZE = 1048576*2;
			else if (res.getSpeed()>6000) 	UPLOAD_FILE_SIZE = 1048576;
			else if (res.getSpeed()>3000) 	UPLOAD_FILE_SIZE = 1048576/2;
			else if (res.getSpeed()>1600) 	UPLOAD_FILE_SIZE = 1048576/4;
			else if (res.getSpeed()>1000) 	UPLOAD_FILE_SIZE = 1048576/8;
			else if (res.getSpeed()<100)	UPLOAD_FILE_SIZE = 1048576/128;
			else 							UPLOAD_FILE_SIZE = 1048576/32;
		} else {
			res = null;
		}
		return res;
	}
	
	/**
	 * Each of the times passes opens a fresh response and appends its result; a failed connection
	 * or a missing file drops all passes and returns null.
	 */
	public static SpeedTestResult startDownloadByURL(String _url, int times) {
		URL url = null;
		InputStream in;
		try {
			url = new URL(_url);
			// The request is stored in the shared field because getConnection2 takes only the URL
			// and reads getRequest itself.
			getRequest = new HttpGet(url.toURI());
		}
		catch (MalformedURLException e) {
			NotifyUtil.post("Canot parse URL string: "+_url, NotifyUtil.MESSAGE_ERROR);
			return null;
		} catch (URISyntaxException e) {
			NotifyUtil.post("Canot parse URI from: "+_url, NotifyUtil.MESSAGE_ERROR);
			return null;
		}
		
		SpeedTestResult res = new SpeedTestResult();
		for (int i=0; i<times; ++i) {
			in = getConnection2(url);
			if (in==null) {
				NotifyUtil.post("openConnection failed, URL = "+url, TAG, NotifyUtil.MESSAGE_ERROR);
				res = null;
				break;
			} else {
				try {
					res.append( downloadData2(in) );
				} catch (FileNotFoundException e) {
					NotifyUtil.post("File not found, URL = "+url, TAG, NotifyUtil.MESSAGE_ERROR);
					e.printStackTrace();
					res = null;
					break;
				} catch (SocketTimeoutException e) {
					NotifyUtil.post("Connection timeout, URL = "+url, TAG, NotifyUtil.MESSAGE_ERROR);
					e.printStackTrace();
				}
			}
		}
		
		return res;
	}
	
	/**
	 * Returns the mean connect time in milliseconds over times attempts, or -1 on a bad URL or any
	 * failed connect, e.g. 40, 60 and 50 ms give 150/3 = 50.
	 */
	public static long checkPing(String _url, int times) {
		URL url = null;
		try {
			url = new URL(_url);
		}
		catch (MalformedURLException e) {
			NotifyUtil.post("Canot parse URL string: "+_url, NotifyUtil.MESSAGE_ERROR);
			return -1;
		}
		
		URLConnection c;
		long ping = 0;
		for (int i=0; i<times; ++i) {
			// The timed span covers only openConnection and connect; no response is read.
			long startTime = System.currentTimeMillis();
			
			try {
				c = url.openConnection();
				c.connect();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return -1;
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
			
			ping += System.currentTimeMillis() - startTime;
			((HttpURLConnection) c).disconnect();
		}
		// Integer division truncates, so 151 ms over 2 attempts gives 75.
		return ping/times;
	}
	
	public static SpeedTestResult startUploadTest(String _url) {
		return startUploadTest2(_url);
	}
	
	/**
	 * Runs up to four subtests while less than 5000 ms have passed and sums them; the time check
	 * comes before each subtest, so the last one can end past 5000 ms.
	 */
	public static SpeedTestResult startUploadTest2(String _url) {
		final int MAX_TEST_TIMES = 4;
		final int MIN_TEST_TIME = 1000;	//shorter subtests get a larger file
		final int MAX_TEST_TIME = 5000;	
		int times = MAX_TEST_TIMES;
		
		URL url = null;
		HttpPost uploadHttpPost;
		long start_time = System.currentTimeMillis();
		SpeedTestResult curResults = null;
		
		try {
			url = new URL(_url);
			uploadHttpPost = new HttpPost(url.toURI());
		}
		catch (MalformedURLException e) {
			NotifyUtil.post("Canot parse URL string", NotifyUtil.MESSAGE_ERROR);
			return null;
		} catch (URISyntaxException e) {
			NotifyUtil.post("Canot parse URI", NotifyUtil.MESSAGE_ERROR);
			return null;
		}
		
		SpeedTestResult totalResults = new SpeedTestResult();
		// The time check is evaluated first, so times is decremented only when a subtest will run;
		// after the first decrement times is 3, which makes the subtest number 1.
		while (System.currentTimeMillis()-start_time<MAX_TEST_TIME && times-->0) {
			
			// getHttpClient returns the cached client when one exists, so a new client is built
			// only on first use.
			client = getHttpClient();
			curResults = uploadData2(uploadHttpPost);
			if (curResults!=null) {
				totalResults.append(curResults);
				NotifyUtil.post("Upload subtest #"+(MAX_TEST_TIMES-times)+" finished, total time is "+
												(System.currentTimeMillis()-start_time),
												NotifyUtil.MESSAGE_INFO);
				
				// MAX_UPLOAD_ATTEMPTS is the constant 4, so this branch runs for every successful
				// subtest.
				if (MAX_UPLOAD_ATTEMPTS>0) {
					lastSpeed = curResults.getSpeed();
					long curTestTime = curResults.getDuration();
					// Grows the body only for a subtest under 1000 ms when the remaining budget
					// exceeds 1.5 times its length, e.g. a 600 ms subtest at 2000 ms elapsed
					// leaves 3000 > 900.
					if (curTestTime<MIN_TEST_TIME && start_time+MAX_TEST_TIME-System.currentTimeMillis()>curTestTime*1.5) {
						enlargeUploadFile();
					}
				}
			} else {
				NotifyUtil.post("Upload subtest #"+(MAX_TEST_TIMES-times)+" is NULL!! Finished, total time is "+
						(System.currentTimeMillis()-start_time),
						NotifyUtil.MESSAGE_ERROR);
			}
			System.gc();
		}
		// The final speed is posted between two -1 values, the same pattern used after each
		// download and upload subtest.
		NotifyUtil.postSpeed(-1);
		NotifyUtil.postSpeed(totalResults.getSpeed());
		NotifyUtil.postSpeed(-1);
		return totalResults;
	}

	
	
//** I### internal functions ##################################################################
	
	private static HttpURLConnection getConnection(URL url, boolean isGET) {
		// A POST connection is returned right after connect; a GET connection is returned only on
		// HTTP 200, otherwise null with an error posted.
		HttpURLConnection c;
		NotifyUtil.post("Opening connection "+ url.toString());
		
		try {
			c = (HttpURLConnection) url.openConnection();
			if (isGET) c.setRequestMethod("GET");
			else c.setRequestMethod("POST");
			c.setDoOutput(true);
			
			c.connect();
			// Returning before getResponseCode leaves a POST open for the caller to write a body.
			if (!isGET) return c;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
			
		int code;
		try {
			code = c.getResponseCode();
			switch (code) {
			case HttpURLConnection.HTTP_OK:
				return c;
			default:
				break;
			}
		} catch (IOException e) {
			NotifyUtil.post("Connection to "+url+" doesn't respond (error getting code)", NotifyUtil.MESSAGE_ERROR);
			e.printStackTrace();
			return null;
		}
		NotifyUtil.post("Connection to "+url+" returned code "+code, NotifyUtil.MESSAGE_ERROR);
		return null;
	}
	

	
	
	/**
	 * Runs the shared getRequest and returns the entity stream only for status 200; a non-200
	 * status also posts an urgent server-error message.
	 */
	private static InputStream getConnection2(URL url) {
		InputStream in = null;
		NotifyUtil.post("Opening connection "+ url.toString());
		
		client = getHttpClient();
		httpResponse = null;
		try {
			httpResponse = client.execute(getRequest);
			in = httpResponse.getEntity().getContent();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A null stream covers both a failed execute and an empty entity, so httpResponse is only
		// read after content was obtained.
		if (in==null) return null;
			
		int code;
		code = httpResponse.getStatusLine().getStatusCode();
		switch (code) {
		case HttpURLConnection.HTTP_OK:
			return in;
		default:
			NotifyUtil.post("Connection to "+url+" returned code "+code, NotifyUtil.MESSAGE_ERROR);
			NotifyUtil.post(R.string.server_error, NotifyUtil.MESSAGE_URGENT);
			break;
		}
		return null;
	}

	/**
	 * Reads until the stream ends or 5000 ms pass, counting bytes into the static offset that
	 * UpdateSpeedTask reads. The delay to the first chunk counts as ping and is subtracted, e.g.
	 * first data at 120 ms and end at 3120 ms gives 3000 ms.
	 */
	private static SpeedTestResult downloadData2(InputStream in)
												throws FileNotFoundException, SocketTimeoutException {
		long ping = -1;
		
		SpeedTestResult res = null;
		try {
			byte[] buffer = new byte[Constants.BUFFER_SIZE];
			int len = -1;
			
			// Reset before the timer starts so the first tick does not read values from an earlier
			// test.
			time=0L;
			offset=0L;
			long startTime = startTimer(false);
			
			while ( (len = in.read(buffer)) != -1) {
				time = System.currentTimeMillis() - startTime;
				// Set only once, from the first chunk that arrives.
				if (ping<0) ping = time;
				// The break comes before the add, so the chunk read after 5000 ms is not counted.
				if (time > 5000) break;
				offset += len;
			}
			
			// Math.max keeps the duration from going negative.
			res = new SpeedTestResult(Math.max(System.currentTimeMillis()-startTime-ping, 0), offset);
		} catch (java.io.FileNotFoundException e) {
			throw e;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (java.io.IOException e) {
			NotifyUtil.post("Downloading wasn't sucessfull", TAG, NotifyUtil.MESSAGE_ERROR);
			e.printStackTrace();
		} finally {
			// Runs on every path, so no update timer keeps posting after the read ends.
			timer.cancel();
		}
		
		if (res == null) return null;
		else NotifyUtil.post(res.toString());
		// Live speed is posted only when more than 1000 bytes arrived.
		if (res.getSize()>1000) {
			NotifyUtil.postSpeed(-1);
			NotifyUtil.postSpeed(res.getSpeed());
			NotifyUtil.postSpeed(-1);
		}
		return res;
	}

	// Upload file
	private static int UPLOAD_FILE_SIZE = 1024*1024;
	
	/**
	 * Doubles the size up to a cap of 2 MiB, e.g. 524288 to 1048576 to 2097152, where it stays.
	 */
	private static void enlargeUploadFile() {
		if (UPLOAD_FILE_SIZE<1024*1024*2) UPLOAD_FILE_SIZE *= 2;
		else UPLOAD_FILE_SIZE = 1024*1024*2;
	}
	

	/**
	 * Times client.execute on the post, which covers sending the body and receiving the reply,
	 * then passes the reply's first line to getUploadResults. It uses the static client, which
	 * startUploadTest2 assigns before each call.
	 */
	private static SpeedTestResult uploadData2(HttpPost post) {
		NotifyUtil.post("New UPLOAD test stared, file to dwnld: "+UPLOAD_FILE_SIZE, NotifyUtil.MESSAGE_INFO);
		
		//-------- Build upload file
		if (uploadEntity==null || uploadEntity.getContentLength()!=UPLOAD_FILE_SIZE) {
			NotifyUtil.post("New upload buffer created", TAG, NotifyUtil.MESSAGE_INFO);
			System.gc();
			// The body is filler chars after a leading "text=" prefix.
			char uploadData[] = new char[UPLOAD_FILE_SIZE];
			Arrays.fill(uploadData, 'ы');
			uploadData[0] = 't';
			uploadData[1] = 'e';
			uploadData[2] = 'x';
			uploadData[3] = 't';
			uploadData[4] = '=';
			try {
				uploadEntity = new StringEntity(new String(uploadData));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			} catch (OutOfMemoryError e) {
				System.gc();
				e.printStackTrace();
				try {
					uploadEntity = new StringEntity(new String(uploadData));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				return null;
			}
		}
		
		//---------------Upload data------------------------
		post.setEntity(uploadEntity);
		long startTime = 0, finish_time = 0;
		String response = null;
		httpResponse = null;
		BufferedReader reader = null;
		try {
			
			// The fake timer is used because no byte progress is visible while execute blocks.
			startTime = startTimer(true);
			httpResponse = client.execute(post);
			finish_time = System.currentTimeMillis() - startTime;
			// Cancelled here and again in finally, so an exception from execute also stops the
			// timer.
			timer.cancel();

			reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
			response = reader.readLine();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			timer.cancel();
			try {
				if (reader != null) reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// If execute failed, response is null and finish_time is 0, and getUploadResults then
		// returns null.
		return getUploadResults(response, finish_time);
	}
	
	/**
	 * Drops the reply's last two characters and parses the rest as the byte count the server read,
	 * e.g. "52428800" gives 524288. Any parse failure, including a null reply, returns null.
	 */
	private static SpeedTestResult getUploadResults(String resp, long finish_time) {
		long read_length;
		
		NotifyUtil.post("UPLOAD test finished, responce "+resp);
				
		try {
			read_length = Long.parseLong(resp.substring(0,resp.length()-2));
		} catch (Exception e) {
			NotifyUtil.post("Unknown upload service responce: "+resp, NotifyUtil.MESSAGE_ERROR);
			return null;
			
		}
		SpeedTestResult result = new SpeedTestResult(finish_time,read_length);
		NotifyUtil.postSpeed(-1);
		NotifyUtil.postSpeed(result.getSpeed());
		NotifyUtil.postSpeed(-1);
		NotifyUtil.post("Upload test: "+result.toString());
		return result;
	}

	//------------- Common func ----------------------------------------------
	private static String getServerResponse(HttpURLConnection connection) {
        // Joins all lines without separators; it returns "" for an empty body and null when
        // opening or reading fails.
        BufferedReader reader = null;
        String content = null;
        
        try {
        	reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            content="";
            while ((line = reader.readLine()) != null) {
                content = content + line;
            }
        } catch (UnsupportedEncodingException e) {
        	e.printStackTrace();
        } catch (IOException e) {
            content = null;
            e.printStackTrace();
        } finally {
        	try {
        		if (reader!=null) reader.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
        }
        return content;
	}
	
//** I### timer functions #################################################
	

	private static Timer timer;
	/**
	 * Shared with NotesBySpeedTask; whichever builds it first sets its connection timeout,
	 * Constants.CONNECTION_TIMEOUT here or 10000 ms there.
	 */
	private static HttpParams httpParameters;
	/**
	 * Written by downloadData2 and read by UpdateSpeedTask on the timer thread.
	 */
	private static Long time, offset;
		
	/********************************************************
	 *   @brief	class that overrides TimerTask and send notification on each tick
	 */
	private static class UpdateSpeedTask extends TimerTask {
		@Override
		public void run() {
			// Speed is bytes times 8 per millisecond, e.g. 500000 bytes in 2000 ms gives 2000. A
			// zero time is treated as 1 ms.
			int spd = (int)(offset*8/(time>0?time:1));
			if (lastSpeed==spd) {
				// Below 100 it adds 0 to 99, otherwise 0 to spd/10 - 1, so the bound is at least
				// 10.
				spd += spd<100?rand.nextInt(100):rand.nextInt(spd/10);
				NotifyUtil.post("RANDOM random speed = "+spd, TAG, NotifyUtil.MESSAGE_INFO);
			}
			NotifyUtil.postSpeed(spd);
			lastSpeed = spd;
		}
	}
	
	private static class FakeSpeedTask extends TimerTask {
		
		@Override
		public void run() {
			// Each tick squares fakeDim but not below 1/3, e.g. 0.98, 0.9604, 0.922. fakeDim is
			// only assigned here, so once it reaches 1/3 it stays there for later uploads.
			lastSpeed = Math.abs(lastSpeed);
			fakeDim = Math.max(fakeDim*fakeDim, 1f/3f);
			// lastSpeed/3 is integer division before the round, e.g. 100 gives 33; at 30 or less
			// the spread is 10.
			int deriv = (lastSpeed > 30)?Math.round(lastSpeed/3):10;
			
			// With lastSpeed 900 and fakeDim 1/3, this posts 300 minus 0 to 299.
			int spd = (int)(lastSpeed*fakeDim) - rand.nextInt(deriv);
			
			NotifyUtil.post("FakeSpeedTask: FAKE random speed = "+spd, TAG, NotifyUtil.MESSAGE_DEBUG);
			NotifyUtil.postSpeed(spd);
		}
	}
	
	private static float fakeDim = 0.98F;
	
	/**
	 * Stores a new Timer in the shared field; the first tick comes after UPDATE_SPEED_PERIOD. It
	 * returns the start time taken after scheduling.
	 */
	private static long startTimer(boolean fake) {
				
		timer = new Timer();
		timer.schedule(fake?new FakeSpeedTask():(new UpdateSpeedTask()),
				Constants.UPDATE_SPEED_PERIOD, Constants.UPDATE_SPEED_PERIOD);
		
		return System.currentTimeMillis();
	}
	
	/**
	 * Returns the cached client if set; a new client is not stored here, so callers assign it to
	 * client themselves.
	 */
	private static DefaultHttpClient getHttpClient() {
		if (client!=null) return client;
		
		NotifyUtil.post("New http client created", TAG, NotifyUtil.MESSAGE_DEBUG);
		
		if (httpParameters==null) {
			httpParameters = new BasicHttpParams();

			HttpConnectionParams.setConnectionTimeout(httpParameters, Constants.CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			HttpConnectionParams.setTcpNoDelay(httpParameters, true);
		}
		return new DefaultHttpClient(httpParameters);
	}
	
	
//** I### notes functions #################################################	
	public static void getNotesBySpeed(int speed, NotesReciver newNotesReciver) {
		// Starts the note request and a watchdog that cancels it after 10 s for a negative speed
		// or 5 s otherwise; the task cancels the watchdog when it ends.
		Timer mTimer = new Timer();
		NotesBySpeedTask mNotesBySpeedTask = new NotesBySpeedTask(newNotesReciver, mTimer);
		mNotesBySpeedTask.execute(speed);
		
		if (speed<0)	mTimer.schedule(new CloseNotesRequestTask(mNotesBySpeedTask),
										10000);
		else			mTimer.schedule(new CloseNotesRequestTask(mNotesBySpeedTask),
										5000);
	}
	
	/**
	 * Cancels the note task only if it has not finished, which routes the receiver to the null
	 * result in onCancelled.
	 */
	private static class CloseNotesRequestTask extends TimerTask {
		NotesBySpeedTask mNotesBySpeedTask;
		
		public CloseNotesRequestTask(NotesBySpeedTask task) {
			mNotesBySpeedTask = task;
		}

		@Override
		public void run() {
			NotifyUtil.post("Beep! Trying to close NotesRequestTask", "Server Timer");
			if (mNotesBySpeedTask!=null && mNotesBySpeedTask.getStatus()!=NotesBySpeedTask.Status.FINISHED)
				mNotesBySpeedTask.cancel(true);
		}
	}
	
	/**
	 * Expects JSON holding either "ok" with the note text or "error" with a message; it returns
	 * the note, or null on any failure.
	 */
	private static class NotesBySpeedTask extends AsyncTask<Integer, Integer, String> {
		static final String ERROR = "error";
		static final String OK = "ok";
		
		private NotesReciver mNotesReciver;
		private Timer closeTimer;
		
		public NotesBySpeedTask(NotesReciver _mNotesReciver, Timer timer) {
			mNotesReciver = _mNotesReciver;
			closeTimer = timer;
		}
		
		@Override
		protected String doInBackground(Integer... spd) {
			if (spd==null) return null;
			
			URL url = null;
			try {
				// The URL joins the notes prefix, the speed, the language parameter prefix and the
				// language.
				url = new URL(Constants.URLS.NOTES+spd[0]+Constants.URLS.NOTES_LANGUAGE+Constants.LANGUAGE);
			}
			catch (MalformedURLException e) {
				NotifyUtil.post("Canot parse URL string: "+Constants.URLS.NOTES+spd[0],
									NotifyUtil.MESSAGE_ERROR);
				return null;
			}
			
			String response = null;
			try {
				// This shares httpParameters with getHttpClient.
				if (httpParameters==null) {
					httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
					HttpConnectionParams.setSoTimeout(httpParameters, 10000);
					HttpConnectionParams.setTcpNoDelay(httpParameters, true);
				}
		
				DefaultHttpClient getNoteClient = new DefaultHttpClient(httpParameters);
				HttpGet getNoteRequest = new HttpGet(url.toURI());
				
				NotifyUtil.post("openConnection to get speed NOTE, URL = "+url, TAG, NotifyUtil.MESSAGE_INFO);
				HttpResponse httpResponse = getNoteClient.execute(getNoteRequest);
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				response = reader.readLine();
				reader.close();
				// Reached only on success; an exception skips both the close and the shutdown.
				getNoteClient.getConnectionManager().shutdown();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			
			// An empty first line counts the same as no response.
			if (response==null || "".equals(response)) {
				NotifyUtil.post("Connection to get speedNote failed, URL = "+url, TAG, NotifyUtil.MESSAGE_ERROR);
				return null;
			}
			JSONObject json = null;
			try {
				json = new JSONObject(response);
			} catch (JSONException e) {
				NotifyUtil.post("Cannot parse JSONObject from string: "+response, NotifyUtil.MESSAGE_ERROR);
				return null;
			}
			
			// When "ok" is present it is used, even if "error" is also there.
			if (json.has(OK)) {
				try {
					return json.getString(OK);
				} catch (JSONException e) {
					NotifyUtil.post("Wrong error response from server(cannot get message): "+response,
										NotifyUtil.MESSAGE_ERROR);
				}
			} else {
				try {
					NotifyUtil.post("Server error: "+json.getString(ERROR), NotifyUtil.MESSAGE_ERROR);
				} catch (JSONException e) {
					NotifyUtil.post("Wrong error response from server(cannot get message): "+response,
										NotifyUtil.MESSAGE_ERROR);
				}
			}
			return null;
	    }

		@Override
	    protected void onPostExecute(String result) {
			// The result is null on any failure, so the receiver must handle null.
			mNotesReciver.onNoteRecieve(result);
			// Stops the watchdog so it does not fire after the task has ended.
			closeTimer.cancel();
	        super.onPostExecute(result);
	    }

		@Override
		protected void onCancelled() {
			// A request cut off by CloseNotesRequestTask still reaches the receiver, with no note.
			mNotesReciver.onNoteRecieve(null);
			closeTimer.cancel();
			super.onCancelled();
		}
	}
	
	public static abstract class NotesReciver{
		public abstract void onNoteRecieve(String note);
	}


//** I### Statistics functions #################################################	
	public static void sendStatistics(String url, int id) {
		new StatisticsSender(id).execute(url);
	}
	
	/**
	 * The statistics path comes from the history item and is appended to the statistics base URL
	 * by StatisticsSender.
	 */
	public static void sendStatistics(HistoryDBItem testInfo, int id) {
		sendStatistics(testInfo.buildStatisticsURL(), id);
	}
	
	/**
	 * Result codes: 0 for the body "OK", 1 for any other body, 5 for a bad URL, 11 for no
	 * connection or a non-200 status, 12 for an empty body.
	 */
	private static int performGETRequest(String urlStr) {
		URL url = null;
		try {
			url = new URL(urlStr);
		}
		catch (MalformedURLException e) {
			NotifyUtil.post("Canot parse URL string: "+urlStr, NotifyUtil.MESSAGE_ERROR);
			return 5;
		}
		
		HttpURLConnection con = null;
		con = getConnection(url, true);
		if (con == null) {
			NotifyUtil.post("openConnection failed, URL = "+url, TAG, NotifyUtil.MESSAGE_ERROR);
			return 11;
		}
		
		String response = getServerResponse(con);
		if (response == null || "".equals(response)) {
			return 12;
		}
		// The body is compared as a whole after its lines are joined, so it must be exactly "OK".
		boolean ok = "OK".equals(response);
		if (!ok) NotifyUtil.post("Statistics wasn't sent, response="+response, NotifyUtil.MESSAGE_ERROR);
		return ok?0:1;
	}
	
	/**
	 * Removes a stored row only for ids above 0; a negative result from removeStatLine means
	 * failure, otherwise it is the remaining table size. It always returns false.
	 */
	private static boolean removeStatItem(int id) {
		if (id>0) {
			int res = MyDataBaseAdapter.getInstance().removeStatLine(id);
			if (res<0) NotifyUtil.post("Statistics data wasn't removed, id="+id, NotifyUtil.MESSAGE_ERROR);
			else NotifyUtil.post("Statistics data removed, Table size is "+res, NotifyUtil.MESSAGE_INFO);
		}
		return false;
	}
	
	private static class StatisticsSender extends AsyncTask<String, Void, Boolean> {
		int id = -3;
		
		public StatisticsSender(int ind) {
			super();
			id=ind;
		}

		@Override
		protected Boolean doInBackground(String... urls) {
			if (urls==null) return null;
			String urlStr = urls[0];
			if (urlStr==null) return null;
			int err = performGETRequest(Constants.URLS.STATISTICS+urlStr);
			if (err==0) {
				NotifyUtil.post("Statistics was sent, id = "+id, NotifyUtil.MESSAGE_INFO);
				removeStatItem(id);
			} else if (err>10) {
				NotifyUtil.post("Statistics wasn't sent due to connection error "+err+". Saving stat",
								NotifyUtil.MESSAGE_ERROR);
			}else {
				NotifyUtil.post("Statistics data isn't correct, removing..", NotifyUtil.MESSAGE_ERROR);
				removeStatItem(id);
			}
			// A missing URL returns null instead of false.
			return err==0;
		}
	}

	
}
