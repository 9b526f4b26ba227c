/*
 * Holds one application entry's name, description, logo path and URL exactly as passed to the
 * constructor; with no setters, the getters return those same values, and toString prints all four
 * in bracketed form.
 */
package panorama.apps;

public final class AppItem {
     
     private String mAppName;
     private String mAppDesc;
     private String mLogoPath;
     private String mAppUrl;
     
     /**
      * Any argument may be null; the parser passes a null name or description when the locale's
      * keys are missing.
      */
     public AppItem(String appName, String appDesc, String logoPath, String appUrl) {
          mAppName = appName;
          mAppDesc = appDesc;
          mLogoPath = logoPath;
          mAppUrl = appUrl;
     }

     public String getName() {
          return mAppName;
     }
     
     public String getDescription() {
          return mAppDesc;
     }
     
     public String getLogoPath() {
          return mLogoPath;
     }
     
     public String getUrl() {
          return mAppUrl;
     }
     
     @Override
     public String toString() {
          StringBuilder sb = new StringBuilder();
          sb.append("AppItem [");
          sb.append("mAppName=");
          sb.append(mAppName);
          sb.append(", mAppDesc=");
          sb.append(mAppDesc);
          sb.append(", mLogoPath=");
          sb.append(mLogoPath);
          sb.append(", mAppUrl=");
          sb.append(mAppUrl);
          sb.append("]");
          
          return sb.toString();
     }
}
