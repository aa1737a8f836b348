/*
 * Static helpers with no instance state except a cached random query token. Images live in the
 * app-private directory under a name built from type, id and URL extension, or from an avatar
 * path. The viewImage and viewUserPhoto methods show that file when it exists and otherwise fetch
 * from the server, while saveImage, saveImageFromRaw and deleteImage write or remove such files
 * and return "1" or "0" instead of throwing. Every server URL ends with getRandom(), which stays
 * the same until setRandom() clears it.
 */
package com.rensabex.celebrity;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;

/**
 * Static helpers for display, download and deletion of images kept in the app-private
 * "com.rensabex.celebrity" directory, plus string, number and date utilities.
 */
public class Util {
	// reset var
	public static void setRandom(){
		// The next getRandom() call then draws a new token, so later image URLs differ from
		// earlier ones.
		random = null;
	}
	// for random query fetch (cache off)
	private static String random;
	public static String getRandom(){
		// The token is drawn once and reused, ranging from 0 to 100000.
		if (random==null) random = Long.toString(Math.round(Math.random()*100000));
		return random;
	}
	// base64 SHA hash of the app signing key
	public static String getKeyHash(Context context){
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signature = info.signatures;
			if (signature.length>0){
				MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature[0].toByteArray());
	            // Base64.DEFAULT ends the text with a newline. "0" is returned
	            // when there is no signature or any step fails.
	            return new String(Base64.encode(md.digest(), Base64.DEFAULT));
			}
		} catch (Exception e) {
		}
		return "0";
	}
	// null test
	public static boolean isNull(String pdata){
		// Whitespace-only input and the literal words null, undefined and NaN (any case) all count
		// as null, so " Null " returns true.
		return (pdata==null||pdata.trim().equals("")||pdata.trim().equalsIgnoreCase("null")||pdata.trim().equalsIgnoreCase("undefined")||pdata.trim().equalsIgnoreCase("NaN"));
	}
	// reverse a string
	public static String reverse(String text){
		return new StringBuilder(text).reverse().toString();
	}
	// shift every character code by -1
	public static String decrement(String text){
		String newText = "";
		for (int i=0;i<text.length();i++){
			// A char widens to its UTF-16 code unit; for example "b" becomes "a", and a code of 0
			// wraps to 65535 when cast back to char.
			int charCode = text.charAt(i);
			int newCharCode = charCode - 1;
			newText+=(char) newCharCode;
		}
		return newText;
	}
	// shift every character code by +1
	public static String increment(String text){
		String newText = "";
		for (int i=0;i<text.length();i++){
			int charCode = text.charAt(i);
			int newCharCode = charCode + 1;
			newText+=(char) newCharCode;
		}
		return newText;
	}
	// get random number as string
	public static String getRandom(int pdata1, int pdata2){
		// Both bounds are inclusive and may come in either order: for (5,2), abs(3)+1 = 4,
		// floor(4*r) gives 0..3, plus min 2 gives 2..5.
		return Integer.toString((int) (Math.floor((Math.abs(pdata1-pdata2)+1)*Math.random())+Math.min(pdata1,pdata2)));
	}
	// get array of unique random numbers
	public static String[] getRandoms(int pdata1, int pdata2){
		// The array holds pdata2-pdata1 slots, one for each value in pdata1..pdata2-1, so the
		// result is a shuffle of that whole range; equal bounds give an empty array, and pdata2 <
		// pdata1 throws.
		String[] randoms = new String[pdata2-pdata1];
		for(int i=0;i<randoms.length;){
			String s = getRandom(pdata1,pdata2-1);
			boolean found = false;
			// Slots not yet filled are null, and isNull skips them.
			for(String ss : randoms) if (!Util.isNull(ss)&&ss.equals(s)) found=true;
			// retry until a number not yet taken is drawn
			if (!found) randoms[i++] = s;
		}
		return randoms;
	}
	// get date as specified pattern(yyyy=Year,MM=Month,dd=Date,hh=Hour,mm=Minute)
	public static String getDate(Date pdate,String ppattern){
		return new SimpleDateFormat(ppattern).format(pdate);
	}
	// convert string to date
	public static Date parseDate(String pdata,String pDateFormat)throws Exception{
		return new SimpleDateFormat(pDateFormat).parse(pdata);
	}
	// get file postfix
	public static String getPostfix(String pimageUrl){
			// Takes everything from the last dot, so "/img/a.png?v=1" gives ".png?v=1"; a URL with
			// no dot makes lastIndexOf return -1 and substring throw.
			String postfix  = pimageUrl.trim().substring(pimageUrl.trim().lastIndexOf("."),pimageUrl.trim().length()).trim();
				   // Cuts the query off, leaving ".png"; a dot only inside the query, as in
				   // "/a?v=1.2", gives ".2".
				   postfix  = postfix.substring(0,postfix.contains("?")?postfix.indexOf("?"):postfix.length());
		return postfix;
	}
	// format long for digit format
	public static String format(long pdata){
		// Groups thousands with the default locale's separator, e.g. 1234567 becomes "1,234,567".
		return new DecimalFormat("#,###").format(pdata);
	}
// view image url 
	public static void viewImage(Context context,String ptype,String pid,String pimageUrl,ImageView piview){
		try {
			// The cached token keeps image loader caching from matching an earlier fetch of the
			// same path.
			String uri = "http://203.0.113.10" + pimageUrl + "?" + getRandom();
			ImageLoader imageLoader = ImageLoader.getInstance();
			if (!imageLoader.isInited()) imageLoader.init(ImageLoaderConfiguration.createDefault(context));
			// Caching is off and the view is cleared first, so a recycled view never shows a stale
			// image while loading.
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false).resetViewBeforeLoading(true).build();
			// The local copy is named type-id plus the URL extension, the same name saveImage uses
			// for non-avatar URLs.
			File file = new File(new ContextWrapper(context).getDir("com.rensabex.celebrity", Context.MODE_PRIVATE),ptype+"-"+pid+Util.getPostfix(pimageUrl));
			// Any exception, such as a URL without an extension, is swallowed and the view stays
			// unchanged.
			if (file.exists()) imageLoader.displayImage(Uri.fromFile(file).toString(), piview, options);
			else imageLoader.displayImage(Uri.parse(uri).toString(), piview, options, new ImageLoaderTarget(context,ptype,pid,pimageUrl));
		} catch (Exception e) {
		}
	}
	/**
	 * Runs the same steps as viewImage.
	 */
	public static void viewImage250(Context context,String ptype,String pid,String pimageUrl,ImageView piview){
		try {
			String uri = "http://203.0.113.10" + pimageUrl + "?" + getRandom();
			ImageLoader imageLoader = ImageLoader.getInstance();
			if (!imageLoader.isInited()) imageLoader.init(ImageLoaderConfiguration.createDefault(context));
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false).resetViewBeforeLoading(true).build();
			File file = new File(new ContextWrapper(context).getDir("com.rensabex.celebrity", Context.MODE_PRIVATE),ptype+"-"+pid+Util.getPostfix(pimageUrl));
			if (file.exists()) imageLoader.displayImage(Uri.fromFile(file).toString(), piview, options);
			else imageLoader.displayImage(Uri.parse(uri).toString(), piview, options, new ImageLoaderTarget(context,ptype,pid,pimageUrl));
		} catch (Exception e) {
		}
	}
	public static void viewUserPhoto(Context context,String puserId,String pimage,ImageView piview){
		// Defaults: look for a local file first ("0") and clear the view before loading ("1").
		viewUserPhoto(context,puserId,pimage,piview,"0","1"); 
	}
	public static void viewUserPhoto(Context context, String puserId, String pimage, ImageView piview,String pcache,String preset){
		try {
			// clear view before render
			if (preset.equals("1")) piview.setImageDrawable(null);
			// display image
			ImageLoader imageLoader = ImageLoader.getInstance();
			if (!imageLoader.isInited()) imageLoader.init(ImageLoaderConfiguration.createDefault(context));
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false).build();
			// An empty or null-like image path shows the bundled no_profile drawable.
			if (!Util.isNull(pimage)){
				// Avatar paths keep their tail with slashes turned to dashes, e.g.
				// "/avatar/m/3.png" gives "av-m-3.png"; otherwise the name is "uc-" plus user id
				// and extension.
				String fileName = pimage.contains("/avatar/")?"av-"+pimage.substring(pimage.indexOf("/avatar/")+8,pimage.length()).replaceAll("/","-"):"uc-"+puserId+Util.getPostfix(pimage);
				// With pcache "1" the local file is never checked and the image is always fetched.
				if (pcache.equals("1")) imageLoader.displayImage(Uri.parse("http://203.0.113.10" + pimage + "?" + getRandom()).toString(), piview, options, new ImageLoaderTarget(context,"uc",puserId,pimage));
				else {
					File file = new File(new ContextWrapper(context).getDir("com.rensabex.celebrity", Context.MODE_PRIVATE),fileName);
					if (file.exists()) imageLoader.displayImage(Uri.fromFile(file).toString(), piview, options);
					else imageLoader.displayImage(Uri.parse("http://203.0.113.10" + pimage + "?" + getRandom()).toString(), piview, options, new ImageLoaderTarget(context,"uc",puserId,pimage));
				}
			}
			else imageLoader.displayImage("drawable://" + R.drawable.no_profile, piview, options);
		} catch (Exception e) {
		}
	}
//
	// common save image
	public static String saveImage(Context context, String ptype, String pid, String pimageUrl,String poverwrite) {
		if (!Util.isNull(ptype)&&!Util.isNull(pid)&&!Util.isNull(pimageUrl)&&!Util.isNull(poverwrite)){
			try {
				// get image dir
				File file = new File(new ContextWrapper(context).getDir("com.rensabex.celebrity",Context.MODE_PRIVATE).getAbsolutePath());
				// getDir normally creates the directory already; this only covers its absence.
				if (!file.exists()) file.mkdir();
				// save image from web
				String fileName = pimageUrl.contains("/avatar/")?"av-"+pimageUrl.substring(pimageUrl.indexOf("/avatar/")+8,pimageUrl.length()).replaceAll("/","-"):ptype+"-"+pid+Util.getPostfix(pimageUrl);
				File saveFile = new File(file, fileName);	
				// The canonical-path check turns a name whose ".." segments resolve outside the
				// image directory into "0".
				if (!isInsideDir(file, saveFile)) return "0";
				Bitmap bitmap;
				// An existing file is kept unless poverwrite is "1".
				if (!saveFile.exists() || poverwrite.equals("1")){
					URLConnection conn = new URL("http://203.0.113.10"+pimageUrl+"?"+getRandom()).openConnection();
					InputStream inputStream = conn.getInputStream();
					// An undecodable stream yields null and "0", before the file is opened, so no
					// empty file is left to pass as saved later.
					bitmap = BitmapFactory.decodeStream(inputStream);
			    	inputStream.close();
					if (bitmap == null) return "0";
					FileOutputStream outputStream = new FileOutputStream(saveFile);
					// Re-encoded as JPEG at quality 100 whatever the URL extension, so "a.png" is
					// stored as JPEG bytes under a ".png" name.
					bitmap.compress(Bitmap.CompressFormat.JPEG,100, outputStream);
			    	outputStream.close();
				}
				// A file that already existed counts as success without any network access.
				if (saveFile.exists()) return "1";
				else return "0";
			} catch (Exception e) {
				return "0";
			}
		}
		else return "0";
	}
	public static String deleteImage(Context context, String ptype, String pid, String pimageUrl) {
		if (!Util.isNull(ptype)&&!Util.isNull(pid)&&!Util.isNull(pimageUrl)){
			try {
				File file = new File(new ContextWrapper(context).getDir("com.rensabex.celebrity",Context.MODE_PRIVATE).getAbsolutePath());
				if (!file.exists()) return "0";
				// Deletion builds only the type-id-extension name, with no avatar form, so av-
				// files saved by saveImage are not matched here.
				File deleteFile = new File(file, ptype+"-"+pid+Util.getPostfix(pimageUrl));	
				if (!isInsideDir(file, deleteFile)) return "0";
				// A file that is already gone counts as deleted.
				if (!deleteFile.exists()) return "1";
				if (!deleteFile.delete()) return "0";
				else return "1";
			} catch (Exception e) {
				return "0";
			}
		}
		else return "0";
	}
//
	// read a raw resource as text
	public static String readFromRaw(Context context, int resource){
		try {
			InputStream inputStream = context.getResources().openRawResource(resource);
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			String content = "";
			// Each line is re-joined with "\n", and trim() then removes the trailing newline and
			// any outer blank lines.
			while ((line=br.readLine())!=null){
				content+=line+"\n";
			}
			br.close();
			inputStream.close();
			return content.trim();
		} catch (Exception e) {
			return "0";
		}
	}
	// save image from raw source
	public static String saveImageFromRaw(Context context, String ptype, String pid, String pimageUrl,int imageRaw) {
		if (!Util.isNull(ptype)&&!Util.isNull(pid)&&!Util.isNull(pimageUrl)){
			try {
				// get image dir
				File file = new File(new ContextWrapper(context).getDir("com.rensabex.celebrity",Context.MODE_PRIVATE).getAbsolutePath());
				if (!file.exists()) file.mkdir();
				// save image from raw resource
				String fileName = pimageUrl.contains("/avatar/")?"av-"+pimageUrl.substring(pimageUrl.indexOf("/avatar/")+8,pimageUrl.length()).replaceAll("/","-"):ptype+"-"+pid+Util.getPostfix(pimageUrl);
				File saveFile = new File(file, fileName);	
				if (!isInsideDir(file, saveFile)) return "0";
				if (!saveFile.exists()){
					InputStream inputStream = context.getResources().openRawResource(imageRaw);
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
					FileOutputStream outputStream = new FileOutputStream(saveFile);
					bitmap.compress(Bitmap.CompressFormat.JPEG,100, outputStream);
			    	outputStream.close();
			    	inputStream.close();
				}
				if (saveFile.exists()) return "1";
				else return "0";
			} catch (Exception e) {
				return "0";
			}
		}
		else return "0";
	}
	// jsonArray to string
	public static String convertJSONArrayToString(JSONArray pArray) throws Exception{
		String s = "";
		for (int i=0;i<pArray.length();i++){
			// Wraps each element in single quotes and joins them with commas, e.g. ["a","b"] gives
			// "'a','b'"; an empty array gives "".
			s = s.concat("\'"+pArray.getString(i)+"\'"+((i==pArray.length()-1)?"":","));
		}
		return s;
	}
	// check that a file resolves to a location inside the given directory
	private static boolean isInsideDir(File dir, File file) throws IOException {
		// Canonical paths resolve "..", "." and symbolic links before the prefix test.
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/data/dirX/f" from matching the base
		// "/data/dir".
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	// returns the string unchanged
	public static String same(String pdata){
		return pdata;
	}
}
