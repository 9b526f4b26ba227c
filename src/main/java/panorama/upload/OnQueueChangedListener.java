/*
 * Callback that receives the whole task list after any change in the share queue.
 */
package panorama.upload;

import java.util.ArrayList;

public interface OnQueueChangedListener {

	public void onChanged(ArrayList tasks);
}
