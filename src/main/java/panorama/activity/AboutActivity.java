/*
 * Shows the about screen with a shortened app version and a description whose links can be tapped,
 * and routes its three buttons: back closes the screen, feedback opens FeedbackActivity, and
 * rating calls openMarket. openMarket first asks the PackageManager whether one fixed store
 * package is installed. If it is, that app's activity is started directly with the extras it
 * expects. Otherwise every app that can open a market details link is offered in one chooser, or a
 * toast is shown when there are none.
 */
package panorama.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_about);
		super.onCreate(savedInstanceState);
		// initViews must run after setContentView, because findViewById only finds views in the
		// layout that has already been inflated.
		initViews();
	}



    /**
     * initialize views in activity_about.xml.
     */
    private void initViews() {
        findViewById(R.id.back_butn).setOnClickListener(this);
        findViewById(R.id.feedback_butn).setOnClickListener(this);
        findViewById(R.id.rating_butn).setOnClickListener(this);
        ((TextView) findViewById(R.id.app_version)).setText("V " + getAppVersion());
        ((TextView) findViewById(R.id.ws_desc)).setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    private void openMarket() {
        PackageManager packageMgr = getPackageManager();
        String pkg = "com.skt.skaf.A000Z00040";
        
        PackageInfo info = null;

        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed; info
            // then stays null, which selects the market chooser branch below.
            info = packageMgr.getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (info == null) {

            Intent goMarket = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("market://details?id=panorama.activity");
            goMarket.setData(uri);

            // MATCH_DEFAULT_ONLY keeps only activities that can take the implicit intent as a
            // default handler.
            List<ResolveInfo> markets = packageMgr.queryIntentActivities(goMarket,
                    PackageManager.MATCH_DEFAULT_ONLY);

            if (markets.size() > 0) {

                String chooserTitle = getResources().getString(R.string.app_name);
                List<Intent> marketIntents = new ArrayList<Intent>();

                // Each store gets its own intent pinned to its package, so each chooser entry
                // opens that specific app rather than asking again.
                for (ResolveInfo market : markets) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    intent.setPackage(market.activityInfo.packageName);
                    marketIntents.add(intent);
                }

                // The list is non-empty here, so remove(0) is safe; the first intent is the
                // chooser's main target and the rest go into EXTRA_INITIAL_INTENTS, so three
                // stores give one target plus two extra entries.
                Intent chooser = Intent.createChooser(marketIntents.remove(0), chooserTitle);

                if (chooser != null) {
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                            marketIntents.toArray(new Parcelable[0]));
                    startActivity(chooser);
                }

            } else {
                showToast(R.string.popularize_no_app_market);
            }

        } else {
            // The class name is built from the package plus a class suffix, and the two extras are
            // passed exactly as the target app reads them, the URI as bytes and the requester as a
            // string.
            Intent actionView = new Intent();
            actionView.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            actionView.setClassName(pkg, pkg + "." + "A000Z00040");
            actionView.setAction("COLLAB_ACTION");
            actionView.putExtra("com.skt.skaf.COL.URI", "PRODUCT_VIEW/0000338780/0".getBytes());
            actionView.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
            startActivity(actionView);
        }
    }

    /**
     * get version name of this package without its last part.
     * 
     * @return version name, or null on failure
     */
    private String getAppVersion() {
        String versionName = null;
        String pkgName = null;
        try {
            pkgName = this.getPackageName();
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(pkgName, 0);
            versionName = packageInfo.versionName;
            // Keeps everything before the last dot: for "3.0.12" lastIndexOf returns 3 and the
            // result is "3.0"; a name without a dot makes lastIndexOf return -1, substring throws,
            // and the catch returns null.
            versionName = versionName.substring(0, versionName.lastIndexOf("."));
        } catch (Exception e) {
            e.printStackTrace();
            versionName = null;
        }
        return versionName;
    }

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_butn:
            finish();
            break;
        case R.id.feedback_butn:
        	startActivity(new Intent(this, FeedbackActivity.class));
            break;
        case R.id.rating_butn:
        	openMarket();
            break;
        default:
            break;
        }
	}
}
