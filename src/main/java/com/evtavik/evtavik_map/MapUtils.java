/*
 * Static helpers for a map screen. They read text from plain, zip and gzip streams, gzip a string,
 * and append text to a file on external storage. They round numbers, and give the great-circle
 * distance and the initial bearing between two latitude/longitude points given in degrees. They
 * turn a bearing into a compass-point name and a turn angle into a spoken turn instruction, format
 * timestamps and check a one-day window. The methods don't call each other; the only shared state
 * is TAG, used for logging.
 */
package com.evtavik.evtavik_map;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipInputStream;

public class MapUtils {
	static String TAG = "Evtavik";
	
	  /**
	   * A null stream gives "". Every line gets "\n" appended, so CRLF endings become "\n" and a
	   * non-empty result always ends with "\n".
	   */
	  public static String convertStreamToString(InputStream is, String Kodirovka) throws IOException {
	      // читаем поток построчно, поток закрывается в любом случае
		  String s="";
	        if (is != null) {
	            StringBuilder sb = new StringBuilder();
	            String line;
	            try {
	                BufferedReader reader = new BufferedReader(new InputStreamReader(
	                        is,  Kodirovka));
	                while ((line = reader.readLine()) != null) {
	                    sb.append(line).append("\n");
	                }
	            } finally {
	                is.close();
	            }
	            s = sb.toString();
	        }
	        return s;
	    }
	  
	  
	  /**
	   * Only the first entry is read, byte by byte, until read returns -1. The bytes are then
	   * decoded as UTF-8 in one go, so multi-byte characters are never split.
	   */
	  public static String convertZipStreamToString(InputStream is) throws IOException {
	        String s="";
	        if (is != null) {
	            ZipInputStream zin = new ZipInputStream(is);
	            zin.getNextEntry(); // the first entry's bytes; none: read ends at once
	            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	            int c = zin.read();
	            while (c != -1) {               
	                bytes.write(c);
	                c = zin.read();
	              }
	            s = bytes.toString("UTF-8");
	          }
	        return s;
	    }
	   
	
/**
 * Appends Text to FName under the external storage root, creating the file if it is missing. It
 * returns false only when storage is not mounted; a failed write is only logged and still returns
 * true.
 */
static boolean SaveToFile(String FName,String Text){
	boolean Ok=true;
	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		File sdDir=Environment.getExternalStorageDirectory();
		File fileName=new File(sdDir, FName);
	try(BufferedWriter bf = new BufferedWriter(new FileWriter(fileName,true))){
		bf.append(Text);
	}catch(Exception e){
		 Log.d(TAG, e.getLocalizedMessage());
		}
	} else Ok=false; // не подключен SD
	
	
	
	return Ok;
}

/**
 * The loop leaves pow at 10 when scale is 0 or 1. round(3.14159, 2) gives tmp 314.159, fraction
 * .159 < 0.5, so (int)314.159 / 100 = 3.14. A negative number has a negative fraction, so it is
 * cut toward zero.
 */
static double round(double number, int scale) {
    int pow = 10;
    for (int i = 1; i < scale; i++)
        pow *= 10;
    double tmp = number * pow;
    return (double) (int) ((tmp - (int) tmp) >= 0.5d ? tmp + 1 : tmp) / pow;
}
static float round(float number, int scale) {
    int pow = 10;
    for (int i = 1; i < scale; i++)
        pow *= 10;
    float tmp = number * pow;
    return (float) (int) ((tmp - (int) tmp) >= 0.5f ? tmp + 1 : tmp) / pow;
}

/**
 * Converts degrees to radians and gets the central angle with atan2 of the chord-like terms y and
 * x. This stays stable for tiny and near-antipodal separations. The angle is multiplied by the
 * radius constant.
 */
static double countDistance(double _lat1,double _lon1,double _lat2,double _lon2){
	
	double angle = 0.0;
	double lon1 = Math.PI * _lon1 / 180.0;
	double lat1 = Math.PI * _lat1 / 180.0;
	double lon2 = Math.PI * _lon2 / 180.0;
	double lat2 = Math.PI * _lat2 / 180.0;

	double sinLat1 = Math.sin(lat1);
	double sinLat2 = Math.sin(lat2);
	double cosLat1 = Math.cos(lat1);
	double cosLat2 = Math.cos(lat2);
	double cosDelta = Math.cos(lon2 - lon1);
	double sinDelta = Math.sin(lon2 - lon1);
	double y = Math.sqrt(Math.pow(cosLat2 * sinDelta, 2)
			+ Math.pow(cosLat1 * sinLat2 - sinLat1 * cosLat2 * cosDelta, 2));
	double x = sinLat1 * sinLat2 + cosLat1 * cosLat2 * cosDelta;
	angle = Math.atan2(y, x);
	
	
	return 6372795 * angle;
	}


public static void DDir() {
		// выбираем каталог
		File sdPath = new File("/mnt");
		// получаем список файлов и каталогов

		File[] list = sdPath.listFiles(); // null when /mnt can't be read
		if (list != null)
		for (File sd : list) {
			// если каталог - выводим имя
			if (sd.isDirectory()) {
			Log.d(TAG, sd.getName());
			}

		}
	}
	

/**
 * Expects degrees from 0 to 360. The sector bounds are shifted by 22, so 60 gives "северо восток"
 * and 67 gives "восток". Below 22, negative values included, gives "север", and 337 or more gives
 * "Север".
 */
public static String ChastSveta(double azimuth)
{

	// 360/8=45 - длина всей части
	
	// поправка на 22 градуса
	double KorektAng=22;
	
 
   String direction="Север";
   if (azimuth < KorektAng) {
	   direction="север";
    } else if (azimuth < 45 + KorektAng) {
    	direction="северо восток";
    } else if (azimuth < 90 + KorektAng) {
    	direction="восток";
    } else if (azimuth < 135 + KorektAng) {
    	direction="юго восток";
    } else if (azimuth < 180 + KorektAng) {
    	direction="юг";
    } else if (azimuth < 225 + KorektAng) {
    	direction="юго запад";
    } else if (azimuth < 270 + KorektAng) {
    	direction="запад";
    } else if (azimuth < 315 + KorektAng) {
    	direction="северо запад";
    } else {
    	direction="Север";  
    }
   return direction;

       
}


/**
 * The initial bearing from point 1 to point 2, in degrees 0..360 clockwise from north. For (0,0)
 * to (0,1), x = 0 and -y/x = -infinity, so z = -90. Then z2 = 90 % 360 - 180 = -90, negated to
 * π/2, which gives 90 (east). For identical points, 0/0 gives NaN.
 */
public static double CountAzimith(double _lat1,double _lon1,double _lat2,double _lon2){
	
	
	
	double angle=0;
	double lon1 = Math.PI * _lon1 / 180.0;
	double lat1 = Math.PI * _lat1 / 180.0;
	double lon2 = Math.PI * _lon2 / 180.0;
	double lat2 = Math.PI * _lat2 / 180.0;

	double sinLat1 = Math.sin(lat1);
	double sinLat2 = Math.sin(lat2);
	double cosLat1 = Math.cos(lat1);
	double cosLat2 = Math.cos(lat2);
	double cosDelta = Math.cos(lon2 - lon1);
	double sinDelta = Math.sin(lon2 - lon1);
	double y = sinDelta * cosLat2;
	double x = cosLat1 * sinLat2 - sinLat1 * cosLat2 * cosDelta;
	
	
	double z= Math.toDegrees(Math.atan(-y/x));
	
	// atan only covers -90..90, so a negative x moves the result into the other half-plane.
	if (x<0){
		z=z+180;	
	}
		
	double z2=(z+180) % 360 - 180;

	
	 z2 = - Math.toRadians(z2);
	// приводим угол к диапазону 0..2PI и переводим в градусы
	double anglerad2 = z2 - 2*Math.PI * Math.floor(z2/(2*Math.PI));
	angle = 180 * anglerad2 / Math.PI;
	
	return angle;
	}

/**
 * Replacements run in order: quote entities are removed, then commas become spaces, so "a,b"
 * becomes "a b". A null str throws.
 */
public static String  ClearSymbol(String str){
	String s=str;
	
	s= s.replace("&amp;quot;", "");
	s= s.replace(",", " ");
	s= s.replace("ул.", "улица");
	s= s.replace("просп.", "проспект");
	
return s;
}


	/**
	 * Decompresses gzip and decodes it with charset Kodirovka, ending each line with "\n". Read
	 * errors propagate; errors while closing are only logged.
	 */
	public static String uncompressInputStream (InputStream inputStream,String Kodirovka) throws IOException {
		final StringBuilder value = new StringBuilder ();
		
		GZIPInputStream gzipIn = null;
		InputStreamReader inputReader = null;
		BufferedReader reader = null;
		try {
			gzipIn = new GZIPInputStream (inputStream);
			inputReader = new InputStreamReader (gzipIn,Kodirovka);
			reader = new BufferedReader (inputReader);
			String line;
			while ( (line = reader.readLine ()) != null) {
				value.append (line+"\n");
			}
		} finally {
			try {
				if (gzipIn != null) {
					gzipIn.close ();
				}
				if (inputReader != null) {
					inputReader.close ();
				}
				if (reader != null) {
					reader.close ();
				}
			} catch (IOException io) {
				Log.d (TAG, io.getLocalizedMessage ());
			}
		}
		return value.toString ();
	}

/**
 * The gzip trailer is written by close(), so close must happen before toByteArray. Encoding and
 * write errors are swallowed.
 */
static byte[] string2gzip(String str){
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	GZIPOutputStream gzos = null;
    
	try {
		gzos = new GZIPOutputStream(baos);
		gzos.write(str.getBytes("UTF-8"));
	} catch (UnsupportedEncodingException e) {
		
	} catch (IOException e) {
		
	} finally {
		
		if (gzos != null)
			try {
				gzos.close();
			} catch (IOException ignore) {
				
			}
	}
	
	return baos.toByteArray();
	
}

/**
 * Uses the device's default locale and time zone.
 */
static String longDate2Str(long time){
	Date tm = new Date(time);

	SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
	return sdf.format(tm);
}

static String longTime2Str(long time){
	Date tm = new Date(time);

	SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	return sdf.format(tm);
}
/**
 * d1 == 0 always passes. Otherwise d2 must lie in [d1, d1 + 86 400 000 ms]. For example, d1 = 1000
 * accepts d2 from 1000 to 86 401 000.
 */
static boolean checkInDate(long d1,long d2){
	boolean Ok=true;
	if (d1!=0){
	long sutki=24*60*60*1000;
	if ((d2<d1) || d2>d1+sutki){
		Ok=false;
	}
	}

return Ok;
}
/**
 * ugol is a turn angle in degrees: negative means left, positive means right. Bands are 10, 25, 90
 * and 150 either side of zero. For example, -30 gives "поверните налево". Only NaN fails every
 * test and returns "".
 */
static String getNapr(double ugol){
	String R="";
	if (ugol>-10 & ugol<10){
		R="двигайтесь прямо";
	} else if ((ugol>-25) & (ugol<=-10)){
		R="возьмите левее";	
	}else if ((ugol>-90) & (ugol<=-25)){
		R="поверните налево";	
		} else if ((ugol>-150) & (ugol<=-90)){
			R="круто поверните налево";
	}else if (ugol<=-150){
		R="развернитесь налево";	
			
	}else if ((ugol<25) & (ugol>=10)){
			R="возьмите правее";
			
	}else if ((ugol<90) & (ugol>=25)){
		R="поверните право";
			
			
	}else if ((ugol<150) & (ugol>=90)){
		R="круто поверните право";

	} else if ((ugol>=150)){
		R="развернитесь право";
	} else {
		
		R="";
	}
	return R;		
}
	
}
