/*
 * Builds and creates folders under a Panorama directory on external storage, hands out numbered
 * paths for new captures, and maps file extensions to integer type codes. Each directory getter
 * builds its path once, caches it, and checks on every call that the folder exists, creating it if
 * not. The capture counter lives in memory between calls and reaches preferences only through
 * saveCaptureNumber.
 */
package com.bravador.util;

import android.os.Environment;

import java.io.File;

public class MediaStorage {
	private static MediaStorage instance = null;
	
	// Packs up to six characters of an extension into an int, five bits per character.
	private static final int extensionCode(String extension) {
		int code = 0;
		// Six five-bit groups fit in 30 bits, so the code stays positive. For jpg, j gives 9, p
		// gives 15 and g gives 6, so the code is (9 × 32 + 15) × 32 + 6 = 9702; upper-case JPG
		// gives the same value.
		int len = extension.length() <= 6 ? extension.length() : 6;
		for (int i = 0; i < len; i++) {
			int bitVal = extension.charAt(i);
			if (bitVal > 'A' && bitVal < 'Z') {
				code <<= 5;
				code += bitVal - 'A';
			}
			else if (bitVal > 'a' && bitVal < 'z') {
				code <<= 5;
				code += bitVal - 'a';
			}
			else if (bitVal > '0' && bitVal < '9') {
				code <<= 5;
				code += bitVal - '0';
			}
			else {
				code <<= 5;
				code += bitVal & 0x1F;
			}
		}
		return code;
	}
	
	/**
	 * Computed at class load; typeOf applies the same encoding to file paths, so its result
	 * compares directly against these constants.
	 */
	public static final int TYPE_JPG = extensionCode("jpg");
	public static final int TYPE_JPEG = extensionCode("jpeg");
	public static final int TYPE_PNG = extensionCode("png");
	public static final int TYPE_BMP = extensionCode("bmp");
	public static final int TYPE_GIF = extensionCode("gif");
	public static final int TYPE_3GP = extensionCode("3gp");
	public static final int TYPE_MP4 = extensionCode("mp4");
	public static int mediaCount = 0;

	private static String imageDir = null;
    private static String panoramaDir = null;
    private static String logDir = null;
    private static String shareDir = null;
    private static int captureNumber = 0;
    
    public static String getLogDir() {
        if (logDir == null) {
            String extPath = Environment.getExternalStorageDirectory().getPath();
            logDir = extPath + File.separator + "Panorama"+ File.separator +"Log"+File.separator;
        }
        
        File dir = new File(logDir);
        if (dir != null && !dir.exists()) dir.mkdirs();
        return logDir;
    }
    
    public static String getImageDir(){
        if (imageDir == null) {
            String extPath = Environment.getExternalStorageDirectory().getPath();
            imageDir = extPath + File.separator + "Panorama"+ File.separator +"Image"+File.separator;
        }
        File dir = new File(imageDir);
        if (dir != null && !dir.exists()) dir.mkdirs();
        return imageDir;
    }
	
    private static void ensureDir(String dirPath) {
        File dir = new File(dirPath);
        if (dir != null && !dir.exists()) dir.mkdirs();
    }
    
	public static String getPanoramaDir() {
		if (panoramaDir == null) {
			String extPath = Environment.getExternalStorageDirectory().getPath();
			panoramaDir = extPath + File.separator + "Panorama" + File.separator;
		}
		ensureDir(panoramaDir);
		return panoramaDir;
	}

	public static String getShareDir() {
		if (shareDir == null) {
			shareDir = getPanoramaDir() + "Share" + File.separator;
		}
		ensureDir(shareDir);
		return shareDir;
	}
	
	/**
	 * Only JPG and JPEG map to their own extension; every other code, including BMP, GIF, 3GP and
	 * MP4, gets .png.
	 */
	public static String newFilePath(int fileType) {
		String defaultDir = getPanoramaDir();
		String extension = ".png";
		if (fileType == TYPE_JPG) {
			extension = ".jpg";
		}
		else if (fileType == TYPE_JPEG) {
			extension = ".jpeg";
		}
		else if (fileType == TYPE_PNG) {
			extension = ".png";
		}
		// Reloaded from preferences on each call, so a saved value wins over the in-memory count;
		// before PreferenceHelper.init it falls back to the current count.
		captureNumber = PreferenceHelper.getInt("CaptureNumber", captureNumber);
		while(true) {
			// The number advances until a free name is found, and the post-increment leaves the
			// counter one past the returned number. With 7 stored and Pano_0007.png present, the
			// result is Pano_0008.png in the Panorama folder and the counter becomes 9.
			String bitmapPath = String.format("%s%s_%04d%s", defaultDir, "Pano", captureNumber++, extension);
			if (!FileUtils.fileExists(bitmapPath)) {
				return bitmapPath;
			}
		}
	}

	public static void saveCaptureNumber() {
		PreferenceHelper.putInt("CaptureNumber", captureNumber);
	}

    public static int typeOf(String fullPath) {
        int type = 0;
        int lastDot = fullPath.lastIndexOf('.');
        // A path with no dot, or with its only dot at index 0, gives type 0, which matches none of
        // the constants.
        if (lastDot > 0) {
            String extension = fullPath.substring(lastDot + 1);
            type = extensionCode(extension);
        }
        return type;
    }
}
