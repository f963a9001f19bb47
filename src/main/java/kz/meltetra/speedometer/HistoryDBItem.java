/*
 * Holds one speed test result, built either from a history cursor row or from a Bundle of
 * measurements, and turns it into display text, a signed statistics query string or a bound SQLite
 * insert. The statistics URL and the insert both sign the same concatenation of field values in
 * one fixed field order. A URL rebuilt later from a stored row sends the signature saved in that
 * row rather than computing it again.
 */
package kz.meltetra.speedometer;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryDBItem {
	private long test_id, download, upload, download_data, upload_data, download_time, upload_time, connect_time;
	private int connection_type;
	private String notes, location, date, cell_id, mccmnc, msisdn, imei, lac, dB, phone_model, os;
    /**
     * Shared by all instances and prints at most two decimals, so 1.5 prints as "1.5" and 2.0 as
     * "2".
     */
    private static DecimalFormat df = new DecimalFormat("#.##");
	private double x, y;
	
	/**
	 * Stored dates use this full day.month.year time layout. getDate and getTime parse with it and
	 * reformat only the day or only the time part.
	 */
	private final DateFormat myDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	private final DateFormat dayDateFormat = new SimpleDateFormat("dd.MM.yyyy");
	private final DateFormat timeDateFormat = new SimpleDateFormat("HH:mm:ss");
	
	/**
	 * Used by the cursor constructor. The detailed measurement and radio fields keep their
	 * defaults, 0 or null.
	 */
	private HistoryDBItem(long test_id, long download, long upload, int connection_type, String notes, String date, double x, double y, String location){
		this.test_id = test_id;
		this.download = download;
		this.upload = upload;
		this.connection_type = connection_type;
		this.notes = notes;
		this.date = date;
		this.x = x;
		this.y = y;
		this.location = location;
	}
	
	private HistoryDBItem(long test_id, String date, long download, long upload, int connection_type, double x, double y, 
                            String location, String notes, long download_data, long upload_data, long download_time,
                            long upload_time, long connect_time, String mccmnc, String msisdn, String imei, String cell_id,
                            String lac, String dB, String phone_model, String os){
		this.test_id = test_id;
		this.date = date;
		this.download = download;
		this.upload = upload;
		this.connection_type = connection_type;
		this.x = x;
		this.y = y;
		this.location = location;
		this.notes = notes;
        this.download_data = download_data;
        this.upload_data = upload_data;
        this.download_time = download_time;
        this.upload_time = upload_time;
        this.connect_time = connect_time;
        this.mccmnc = mccmnc;
        this.msisdn = msisdn;
        this.imei = imei;
        this.cell_id = cell_id;
        this.lac = lac;
        this.dB = dB;
        this.phone_model = phone_model;
        this.os = os;
	}

	/**
	 * Reads columns 0 to 8 as id, download, upload, connection type, notes, date, x, y and
	 * location, so the query that produces the cursor must select them in that order.
	 */
	public HistoryDBItem(final Cursor cursor) {
		this(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), (int)cursor.getLong(3), cursor.getString(4), cursor.getString(5), 
				cursor.getDouble(6), cursor.getDouble(7), cursor.getString(8));
	}
	/**
	 * There is no database id yet, so test_id is -1. Upload is read only when upload_data is
	 * positive and is 0 otherwise, so upload 512 with upload_data 0 gives 0. Missing keys fall
	 * back to Bundle defaults: 0 for numbers and null for strings.
	 */
	public HistoryDBItem(final Bundle info) {
		this(-1, info.getString(Fields.date), info.getInt(Fields.download), info.getLong(Fields.upload_data)>0 ? info.getInt(Fields.upload) : 0, 
        info.getInt(Fields.connection_type), info.getDouble(Fields.x), info.getDouble(Fields.y), 
        info.getString(Fields.location), info.getString(Fields.notes), info.getLong(Fields.download_data), 
        info.getLong(Fields.upload_data), info.getLong(Fields.download_time), info.getLong(Fields.upload_time), 
        info.getLong(Fields.connect_time), info.getString(Fields.mccmnc), info.getString(Fields.msisdn), 
        info.getString(Fields.imei), info.getString(Fields.cell_id), info.getString(Fields.lac), 
        info.getString(Fields.dB), info.getString(Fields.phone_model), info.getString(Fields.os));
	}
	public long getID(){
		return test_id;
	}
	
	public long getDownload(){
		return download;
	}	

	public long getUpload(){
		return upload;
	}
	
	public long getConnection_type(){
		return connection_type;
	}
	
	public String getNotes(){
		return notes;
	}
	
	public double getX(){
		return x;
	}
	
	public double getY(){
		return y;
	}
	
	public String getLocation(){
		return location;
	}
	
	public String getFullDate(){
		return date;
	}
	
	/**
	 * Parses the item's stored date with the full format. If it does not match, the stack trace is
	 * printed and null is returned.
	 */
	private Date getDateFromString(String date){
		Date d = null;
		try {
			d = myDateFormat.parse(this.date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return d;
	}
	
	/**
	 * When the stored string cannot be parsed, it is returned unchanged instead of the day part.
	 */
	public String getDate(){
		Date d = getDateFromString(date);
		return d == null ? date : dayDateFormat.format(d);
	}
	
	public String getTime(){
		Date d = getDateFromString(date);
		// Same fallback as getDate, keeping only the time part.
		return d == null ? date : timeDateFormat.format(d);
	}
	

	@Override
	public String toString() {
		return "HistoryDBItem [test_id=" + test_id + ", download=" + download
				+ ", upload=" + upload + ", connection_type=" + connection_type
				+ ", notes=" + notes + ", date=" + date + ", x=" + x + ", y="
				+ y + ", location=" + location + "]";
	}
    /**
     * Values above 999 are divided by 1024 and labelled Mbps, with a floor of 1: 1536 gives "1.5",
     * and 1000 gives 0.98, which is raised to "1". Values up to 999 print as whole numbers with
     * the kbps label.
     */
    private String getCorrectSpeedString(long spd){
        String res = "";
        if(spd > 999){
            res += "" + df.format(Math.max(1.0, spd*1.0F/1024 )) ;
            res += SpeedtestActivity.getResString(R.string.mbps);
        }else{
            res += "" + spd ;
            res += SpeedtestActivity.getResString(R.string.kbps);
        }
        return res;
    }
    public String printDownloadReceipt(){
        String res = "";
        res += SpeedtestActivity.getResString(R.string.download) +" - ";
        res += getCorrectSpeedString(download);
        return res;
    }
    public String printUploadReceipt(){
        String res = "";
        res += SpeedtestActivity.getResString(R.string.upload) +" - ";
        res += getCorrectSpeedString(upload);
        return res;
    }

	/**
	 * Gives download, upload and the connection name in brackets. An unknown connection code
	 * leaves the brackets empty.
	 */
	public String toTweet(){
		String res = "";
        res += SpeedtestActivity.getResString(R.string.download) +" ";
		res += getCorrectSpeedString(download);
		res += ", ";
        res += SpeedtestActivity.getResString(R.string.upload) +" ";
		res += getCorrectSpeedString(upload);

		res += " ("+ Constants.ConnectionTypes.getName(connection_type)+")";
		return res;
	}
	/**
	 * Builds two lines for a map marker: the speeds first, then the full stored date with the
	 * connection name.
	 */
	public String[] toMapLabel(){
		String[] res = {SpeedtestActivity.getResString(R.string.download) +" " + 
                                getCorrectSpeedString(download) + ", " + SpeedtestActivity.getResString(R.string.upload)+" " + 
                                getCorrectSpeedString(upload) + ",",
						getFullDate()+" ("+ Constants.ConnectionTypes.getName(connection_type)+")"
					};
		return res;
	}
    /**
     * Keys used both to read the Bundle and to name the statistics URL parameters. phone_model is
     * sent under "model", and sign names the signature parameter.
     */
    public interface Fields{
        public final static String id = "_id";
        public final static String test_id = "test_id";
        public static final String date = "date";

        public static final String download = "download";
        public static final String upload = "upload";

        public static final String connection_type = "connection_type";
        public static final String notes = "notes";
        public static final String sign = "sign";

        public static final String x = "x";
        public static final String y = "y";
        public static final String location = "location";
        public static final String download_data = "download_data";
        public static final String upload_data = "upload_data";
        public static final String download_time = "download_time";
        public static final String upload_time = "upload_time";
        public static final String connect_time = "connect_time";
        public static final String mccmnc = "mccmnc";
        public static final String msisdn = "msisdn";
        public static final String imei = "imei";
        public static final String cell_id = "cell_id";
        public static final String lac = "lac";
        public static final String dB = "dB";
        public static final String phone_model = "model";
        public static final String os = "os";
    }

    /**
     * Builds the query string from this item's fields in a fixed order. The bare values are
     * collected, with no separators, into a second buffer that gets signed. The order must match
     * buildStatisticsQuery and the cursor version so the same item yields the same signature. Null
     * fields become empty strings both in the URL and in the signed text.
     */
    public String buildStatisticsURL(){
        final StringBuilder params = new StringBuilder("?");
        final StringBuilder values = new StringBuilder();

        appendField(params, values, Fields.cell_id, cell_id);
        appendField(params, values, Fields.connect_time, connect_time);
        appendField(params, values, Fields.connection_type, Constants.ConnectionTypes.getName(connection_type));
        appendField(params, values, Fields.dB, dB);
        appendField(params, values, Fields.download, download);
        appendField(params, values, Fields.download_data, download_data);
        appendField(params, values, Fields.download_time, download_time);
        appendField(params, values, Fields.imei, imei);
        appendField(params, values, Fields.lac, lac);
        // Only location, phone_model and msisdn are URL-encoded. Other values go in raw, and only spaces
        // are escaped, by the final replace. The signature is taken over the unencoded values.
        if(location!= null){
            params.append(Fields.location+ "=" + URLEncoder.encode(location) + "&");
            values.append(location);
        }else{
            // A null location is sent as an empty parameter and adds nothing to the signed text.
            params.append(Fields.location + "=&");
        }
        appendField(params, values, Fields.mccmnc, mccmnc);
        // Encoded in the URL but signed unencoded. Null sends an empty parameter and signs
        // nothing.
        params.append(Fields.phone_model+ "=" + (phone_model != null ? URLEncoder.encode(phone_model) : "") + "&");
        values.append(phone_model != null ? phone_model : "");
        params.append(Fields.msisdn+ "=" + (msisdn != null ? URLEncoder.encode(msisdn) : "") + "&");
        values.append(msisdn != null ? msisdn : "");
        appendField(params, values, Fields.os, os);
        appendField(params, values, Fields.upload, upload);
        appendField(params, values, Fields.upload_data, upload_data);
        appendField(params, values, Fields.upload_time, upload_time);
        appendField(params, values, Fields.x, x);
        appendField(params, values, Fields.y, y);
        // the signature is the MD5 of all field values followed by a shared salt
        values.append("SIGN_SALT_PLACEHOLDER");
        final String md5 = countMD5(values.toString());
        NotifyUtil.post("Stat URL values = "+ values.toString() + " ; md5 = " + md5);
        params.append(Fields.sign + "=" + md5);

        // URLEncoder already turns spaces into "+", so this replacement only affects values that
        // were appended raw.
        return params.toString().replace(" ", "%20");
    }
    /**
     * Writes name=value& to the query and the same value to the signed text. Null becomes an empty
     * string, and numbers use their toString form.
     */
    private static void appendField(StringBuilder params, StringBuilder values, String fieldName, Object val){
        final String value = val == null ? "" : val.toString();
        params.append(fieldName + "=" + value +"&");
        values.append(value);
    }
    /**
     * Binds this item to positions 1 to 19 of the caller's prepared insert and the signature to
     * 20, then returns the same statement without executing it. A row stored this way carries the
     * signature that the cursor version of buildStatisticsURL later sends.
     */
    public SQLiteStatement buildStatisticsQuery(SQLiteStatement myInsertStatementStat){
        myInsertStatementStat.bindLong(1, download);
        myInsertStatementStat.bindLong(2, upload);
        myInsertStatementStat.bindLong(3, connection_type);
        myInsertStatementStat.bindDouble(4, x);
        myInsertStatementStat.bindDouble(5, y);
        bindString(myInsertStatementStat, 6, location);
        myInsertStatementStat.bindLong(7, download_data);
        myInsertStatementStat.bindLong(8, upload_data);
        myInsertStatementStat.bindLong(9, connect_time);
        myInsertStatementStat.bindLong(10, download_time);
        myInsertStatementStat.bindLong(11, upload_time);
        bindString(myInsertStatementStat, 12, msisdn);
        bindString(myInsertStatementStat, 13, imei);
        bindString(myInsertStatementStat, 14, cell_id);
        bindString(myInsertStatementStat, 15, lac);
        bindString(myInsertStatementStat, 16, dB);
        bindString(myInsertStatementStat, 17, phone_model);
        bindString(myInsertStatementStat, 18, os);
        bindString(myInsertStatementStat, 19, mccmnc);
        // Uses the same order as the values in buildStatisticsURL, with null strings turned into
        // empty ones. Both lists must be kept in step when a field is added.
        final StringBuilder values = new StringBuilder();

        values.append(cell_id != null ? cell_id : "");
        values.append(connect_time);
        values.append(Constants.ConnectionTypes.getName(connection_type));
        values.append(dB != null ? dB : "");
        values.append(download);
        values.append(download_data);
        values.append(download_time);
        values.append(imei != null ? imei : "");
        values.append(lac != null ? lac : "");
        values.append(location != null ? location : "");
        values.append(mccmnc != null ? mccmnc : "");
        values.append(phone_model != null ? phone_model : "");
        values.append(msisdn != null ? msisdn : "");
        values.append(os != null ? os : "");
        values.append(upload);
        values.append(upload_data);
        values.append(upload_time);
        values.append(x);
        values.append(y);
        values.append("SIGN_SALT_PLACEHOLDER");

        final String md5 = countMD5(values.toString());
        NotifyUtil.post("buildStatisticsQuery URL values = "+ values.toString() + " md5 = " + md5);
        bindString(myInsertStatementStat, 20, md5);

        return myInsertStatementStat;
    }
    /**
     * Empty strings are stored as SQL NULL, the same as null.
     */
    private static void bindString(SQLiteStatement sql, int index, String val){
        if(val!= null && !val.equals("")){
            sql.bindString(index, val);
        }else{
            sql.bindNull(index);
        }
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, or null
     * if MD5 is unavailable.
     */
    private String countMD5(String str){
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(str.getBytes());
            StringBuffer hexString = new StringBuffer();
            for (int i=0;i<digest.length;i++) {
                // OR-ing with 0x100 makes every byte three hex digits, and the substring keeps the
                // last two, so leading zeros survive: 0x0a becomes "10a" and then "0a".
                hexString.append(Integer.toHexString(0xFF & digest[i] | 0x100).substring(1,3));
            }
            result = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Rebuilds the query string from a stored statistics row whose columns 1 to 20 follow the bind
     * positions of buildStatisticsQuery. Numeric columns are read with getInt. The signature is
     * not recomputed; it is the value stored in column 20.
     */
    public static String buildStatisticsURL(Cursor cursor){
    	final StringBuilder params = new StringBuilder("?");
        final StringBuilder values = new StringBuilder();

        appendField(params, values, Fields.cell_id, getStringDBFieldValue(14, cursor));
        appendField(params, values, Fields.connect_time, cursor.getInt(9));
        appendField(params, values, Fields.connection_type, Constants.ConnectionTypes.getName(cursor.getInt(3)));
        appendField(params, values, Fields.dB, getStringDBFieldValue(16, cursor));
        appendField(params, values, Fields.download, cursor.getInt(1));
        appendField(params, values, Fields.download_data, cursor.getInt(7));
        appendField(params, values, Fields.download_time, cursor.getInt(10));
        appendField(params, values, Fields.imei, getStringDBFieldValue(13, cursor));
        appendField(params, values, Fields.lac, getStringDBFieldValue(15, cursor));   
        String location = getStringDBFieldValue(6, cursor);
        if(location!= null){
            params.append(Fields.location+ "=" + URLEncoder.encode(location) + "&");
            values.append(location);
        }else{
            params.append(Fields.location + "=&");
        }
        appendField(params, values, Fields.mccmnc, getStringDBFieldValue(19, cursor));       
        String phone_model = getStringDBFieldValue(17, cursor);
        // getStringDBFieldValue turns NULL into "", so encode gets a string here and an empty
        // model or msisdn sends an empty parameter.
        params.append(Fields.phone_model+ "=" + URLEncoder.encode(phone_model) + "&");
        values.append(phone_model);
        String msisdn = getStringDBFieldValue(12, cursor);
        params.append(Fields.msisdn+ "=" + URLEncoder.encode(msisdn) + "&");
        values.append(msisdn);
        appendField(params, values, Fields.os, getStringDBFieldValue(18, cursor));
        appendField(params, values, Fields.upload, cursor.getInt(2));
        appendField(params, values, Fields.upload_data, cursor.getInt(8));
        appendField(params, values, Fields.upload_time, cursor.getInt(11));
        appendField(params, values, Fields.x, cursor.getDouble(4));
        appendField(params, values, Fields.y, cursor.getDouble(5));
        values.append("SIGN_SALT_PLACEHOLDER");
        final String md5 = getStringDBFieldValue(20, cursor);
        NotifyUtil.post("Stat URL from DB values = "+ values.toString() + " md5 = " + md5);
        params.append(Fields.sign + "=" + md5);

        return params.toString().replace(" ", "%20");
    }
    /**
     * Reads a text column and turns SQL NULL into an empty string.
     */
    private static String getStringDBFieldValue(int pos, Cursor c){
    	String val = c.getString(pos);
    	if(val == null)
    		val = "";
    	return val;
    }
}
