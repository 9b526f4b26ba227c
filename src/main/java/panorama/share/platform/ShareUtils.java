package panorama.share.platform;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.landeza.cache.MediaStoreUtils;
import com.bravador.util.FileUtils;
import com.bravador.util.MediaStorage;
import com.bravador.util.PreferenceHelper;
import com.bravador.util.ToastHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import panorama.activity.R;
import panorama.dialog.ShareDialog;
import panorama.upload.ShareTask;
import panorama.upload.ShareTaskManager;

/**
 * This class provides some useful methods for sharing.
 * 
 */
public class ShareUtils {

    /**
     * get platform index
     * 
     * @param platformName
     * @return index in {@link ShareNames#names}, or -1 if not found
     */
    public static int getPlatformIndex(String platformName) {   
        
        // A null name returns -1 instead of throwing, unlike getSnsLogoResource and getPlatformId.
        if (platformName == null) { return -1; }
        for (int i = 0, size = ShareNames.names.length; i < size; i++) {
            if (platformName.equals(ShareNames.names[i])) { 
                return i;
            }
        }
        
        return -1;
    }

    /**
     * get sns logo resource
     * 
     * @param platformName
     * @return int resource
     */
    public static int getSnsLogoResource(String platformName) {
        // The name must not be null. The first qzone branch always wins, so the second one is
        // never reached; unknown names get the sns_logo_ws logo.
        int logoResource = R.drawable.sns_logo_qzone;
        // The first six names match case-sensitively and the rest ignore case, so "Sina" falls to
        // the default logo while "Tumblr" does not.
        if (platformName.equals("sina")) {
            logoResource = R.drawable.sns_logo_sina;
        } else if (platformName.equals("tencent")) {
            logoResource = R.drawable.sns_logo_tencent;
        } else if (platformName.equals("qzone")) {
            logoResource = R.drawable.sns_logo_qzone;
        } else if (platformName.equals("renren")) {
            logoResource = R.drawable.sns_logo_renren;
        } else if (platformName.equals("facebook")) {
            logoResource = R.drawable.sns_logo_facebook;
        } else if (platformName.equals("twitter")) {
            logoResource = R.drawable.sns_logo_twitter;
        } else if (platformName.equals("qzone")) {
            logoResource = R.drawable.sns_logo_qzone;
        } else if (platformName.equalsIgnoreCase("tumblr")) {
            logoResource = R.drawable.sns_logo_tumblr;
        } else if (platformName.equalsIgnoreCase("kaixin")) {
            logoResource = R.drawable.sns_logo_kaixin;
        } else if (platformName.equalsIgnoreCase("netease")) {
            logoResource = R.drawable.sns_logo_netease;
        } else if (platformName.equalsIgnoreCase("sohu")) {
            logoResource = R.drawable.sns_logo_sohu;
        } else if (platformName.equalsIgnoreCase("kanbox")) {
            logoResource = R.drawable.sns_logo_kanbox;
        } else {
            logoResource = R.drawable.sns_logo_ws;
        }
        
        return logoResource;
    }

    /**
     * get share image path when share by 3rd APP
     * 
     * @param intent
     * @return
     */
    public static String getSharedFilePath(Intent intent, Context context) {
        String shareFilePath = null;
        Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null) {
            String scheme = uri.getScheme();
            
            if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                shareFilePath = MediaStoreUtils.getImagePath(uri, context);
            } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                shareFilePath = uri.getSchemeSpecificPart();
                if (shareFilePath != null && shareFilePath.startsWith("//")) {
                    shareFilePath = shareFilePath.substring(2);
                }
            } else {
                // Other schemes fall back to the URI path, which may not name a local file.
                shareFilePath = uri.getPath();
            }
            
        }
        return shareFilePath;
    }

    /**
     * get the bitmap thumnail path with thumbnail size
     * 
     * @param rawPath
     * @param sampleSize
     * @param quality compress quality
     * @param network
     * @return
     */
    public static String getThumbnailPath(String rawPath, int sampleSize,
            int quality, int network) {
        // Zero or a negative sample size means no downscaling, and the original path is handed
        // back untouched.
        if (sampleSize <= 0) { return rawPath; }
        File thumbnailFile = getCacheFile(rawPath, network);
        // An existing file for the same source path is reused as is, whatever its sample size or
        // quality.
        if (!thumbnailFile.exists()) {
            String directory = thumbnailFile.getParent();
            FileUtils.createDirectory(directory);
            // The target folder is emptied before each new thumbnail, so it holds at most one
            // cached thumbnail per network type; calling this for a second image deletes the first
            // one's thumbnail.
            FileUtils.clearDirectory(directory);
            try {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // The decoder keeps one pixel in every sampleSize along each axis; 4 turns a
                // 4000x3000 image into 1000x750.
                opt.inSampleSize = sampleSize;
                opt.inPurgeable = true;
                Bitmap bitmap = BitmapFactory.decodeFile(rawPath, opt);
                if (bitmap != null) {
                    saveBitmap(bitmap, thumbnailFile, quality);
                    bitmap.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } 
        // The path is returned even when decoding failed and no file was written, so callers must
        // check that the file exists.
        return thumbnailFile.getAbsolutePath();
    }

    private static void saveBitmap(Bitmap bitmap, File file, int quality) {
        String filename = file.getName().toLowerCase();
        Bitmap.CompressFormat cformat = Bitmap.CompressFormat.JPEG;
        // The format follows the target file name, which is the source name; anything not ending
        // in "png" is written as JPEG, and the quality argument is ignored by PNG.
        if (filename.endsWith("png")) {
            cformat = Bitmap.CompressFormat.PNG;
        }
        FileOutputStream out = null;
        try {
            try {
                out = new FileOutputStream(file);
                bitmap.compress(cformat, quality, out);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            }
        } catch (Exception e) {
            // ignore exception
        }
    }

    /**
     * get cached file according to network
     * 
     * @param rawPath
     * @param network
     * @return
     */
    private static File getCacheFile(String rawPath, int network) {
        String dir = "GPRS";
        // Only 2 selects the WIFI folder; 0, 1 and any other value share the GPRS folder, so
        // thumbnails made for slow and for absent networks overwrite each other.
        if (network == 2) {
            dir = "WIFI";
        }
        String sharePath = MediaStorage.getShareDir();
        // The last path segment after a hash of the whole path, e.g. "/sdcard/DCIM/a.jpg" becomes
        // "<hash>_a.jpg", so images of the same name in different folders get their own file.
        String filename = Integer.toHexString(rawPath.hashCode()) + "_" + rawPath.substring(rawPath.lastIndexOf(File.separator)+1);
        return new File(sharePath+File.separator+dir+File.separator+filename);
    }

    /**
     * get network type
     * 
     * @param context
     * @return 0 when no network is available, 1 for slow mobile networks,
     *         2 for wifi or fast mobile networks
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager connectManager = (ConnectivityManager) context
                .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = connectManager.getActiveNetworkInfo();
        int type = 0;
        // No active or available network gives 0, which callers then get as the GPRS cache folder
        // in getCacheFile.
        if (activeNetwork != null && activeNetwork.isAvailable()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                type = 2;
            } else {

                switch (activeNetwork.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_EDGE: // EDGE
                case TelephonyManager.NETWORK_TYPE_GPRS: // GPRS
                case TelephonyManager.NETWORK_TYPE_1xRTT: // 1xRTT
                case TelephonyManager.NETWORK_TYPE_CDMA: // CDMA
                case TelephonyManager.NETWORK_TYPE_EVDO_0: // EVDO rev. 0
                // An unknown subtype counts as slow, so thumbnails stay on the smaller setting
                // when the radio type cannot be told.
                case TelephonyManager.NETWORK_TYPE_UNKNOWN: // unknown
                    type = 1;
                    break;
                // Every mobile subtype not listed, such as HSPA or LTE, is treated like wifi.
                default:
                    type = 2;
                    break;
                }
            }
        }
        return type;
    }    

    /**
     * 弹出对话框输入文字
     * 
     * @param path 需要分享的照片路径
     * @param act 调用分享功能的Activity
     */
    public static void showShareDialog(String path, Activity act) {
    	
    	int lastPlatformId = PreferenceHelper.getInt("oneshot_current_selection", -1);
    	// When nothing was saved before, the dialog receives a null platform name.
    	String lastPlatformName = getPlatformName(lastPlatformId);
    	ShareDialog dialog = new ShareDialog(act, R.style.DialogStyle, path, "", lastPlatformName);
    	dialog.show();
    }
	
	/**
	 * 根据分享名字返回分享平台ID
	 * @param name
	 * @return
	 */
	public static int getPlatformId(String name) {
		// Unknown names return Integer.MIN_VALUE, which getPlatformName maps to null; the name
		// must not be null.
		int id = Integer.MIN_VALUE;
		
		if (name.equalsIgnoreCase("sina"))
			id = 1000;
		else if(name.equalsIgnoreCase("tencent"))
			id = 1001;
		else if (name.equalsIgnoreCase("qzone"))
			id = 1007;
		else if(name.equalsIgnoreCase("renren"))
			id = 1002;
		else if(name.equalsIgnoreCase("facebook"))
			id = 1004;
		else if(name.equalsIgnoreCase("twitter"))
			id = 1003;
		else if(name.equalsIgnoreCase("tumblr"))
			id = 1008;
		else if(name.equalsIgnoreCase("kaixin"))
			id = 1009;
		else if(name.equalsIgnoreCase("netease"))
			id = 1010;
		else if(name.equalsIgnoreCase("sohu"))
			id = 1011;
		else if(name.equalsIgnoreCase("kanbox"))
			id = 1012;
		
		return id;
	}
	
	/**
	 * 根据平台ID返回平台名字
	 * @param id
	 * @return
	 */
	public static String getPlatformName(int id) {
		// This switch must stay the inverse of getPlatformId; an id not listed, including the -1
		// preference default, yields null.
		String name = null;
		switch (id) {
			case 1000:
				name = "sina";
				break;
			case 1001:
				name = "tencent";
				break;
			case 1007:
				name = "qzone";
				break;
			case 1002:
				name = "renren";
				break;
			case 1004:
				name = "facebook";
				break;
			case 1003:
				name = "twitter";
				break;
			case 1008:
				name = "tumblr";
				break;
			case 1009:
				name = "kaixin";
				break;
			case 1010:
				name = "netease";
				break;
			case 1011:
				name = "sohu";
				break;
			case 1012:
				name = "kanbox";
				break;
		}
		return name;
	}
	
	/**
	 * 根文件路径和平台ID将文件加入到分享队列中
	 * @param platformNames
	 * @param imagePath
	 * @param extraInfo 附加信息
	 * @param context
	 */
	public static void enqueueShareTasks(ArrayList<String> platformNames, String imagePath, String extraInfo, Context context) {
		
	    ShareTaskManager taskManager = ShareTaskManager.getInstance(context);
	    ToastHelper toastHelper = ToastHelper.getInstance();
	    ArrayList<ShareTask> tasks = createShareTasks(platformNames, imagePath, extraInfo, context);
	    for (ShareTask task : tasks) {
	    	// A task refused as a duplicate only shows a toast, once per refused platform, and the
	    	// rest of the list is still queued.
	    	boolean ok = taskManager.addTaskIfAbsent(task);
	    	if (!ok) {
	    		toastHelper.show(context, R.string.share_same_task, Toast.LENGTH_LONG);
	    	}
	    }
	}
	
	/**
	 * 根据图片路径和分享平台创建一个分享任务
	 * @param platformNames 分享平台
	 * @param imagePath
	 * @param extraInfo 附加信息
	 * @param context
	 * @return
	 */
	public static ArrayList<ShareTask> createShareTasks(ArrayList<String> platformNames, String imagePath, String extraInfo, Context context) {
		ArrayList<ShareTask> tasks = new ArrayList<ShareTask>();
	    for(String platformName : platformNames) {
	    	// Each task is stamped when it is created, so tasks built in one call may share or
	    	// differ by a millisecond.
	    	ShareTask task = new ShareTask(imagePath, platformName, extraInfo, System.currentTimeMillis());
	    	tasks.add(task);
	    }
	    return tasks;
	}
}
