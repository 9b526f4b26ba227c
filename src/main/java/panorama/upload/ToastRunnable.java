/*
 * Runnable that shows a long toast for a string resource when posted to the manager's handler. It
 * does nothing when the context is null.
 */
package panorama.upload;

import android.content.Context;
import android.widget.Toast;

import com.bravador.util.ToastHelper;

class ToastRunnable implements Runnable {
	private Context context;
	private int messageResId;
	final ShareTaskManager manager;

	public ToastRunnable(ShareTaskManager manager, int messageResId,
			Context context) {
		this.manager = manager;
		this.messageResId = messageResId;
		this.context = context;
	}

	/*
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		if (context != null) {
			ToastHelper.getInstance().show(context, messageResId,
					Toast.LENGTH_LONG);
		}
	}

}
