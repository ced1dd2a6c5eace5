package app.dialog;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;

/**
 * 按下返回時取消任務的 OnKeyListener。
 */
public class AsyncTaskKeyListener implements DialogInterface.OnKeyListener {
  /**
   * Set to null after cancelling, so a second back press does not cancel again.
   */
  private AsyncTask task;

  public AsyncTaskKeyListener(AsyncTask task) {
    this.task = task;
  }

  /**
   * Called when a key is dispatched to the dialog box.
   *
   * @param dialog  The dialog the key has been dispatched to.
   * @param keyCode The code for the physical key that was pressed
   * @param event   The KeyEvent object containing full information about the event.
   * @return True if the listener has consumed the event, false otherwise.
   */
  @Override
  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    // Only the back key is consumed. Every other key returns false and goes on to the dialog's
    // normal handling.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      dialog.dismiss();
      if (task != null) {
        // Passing true lets the task's thread be interrupted, not only flagged as cancelled.
        task.cancel(true);
        task = null;
      }
      return true;
    }
    return false;
  }
}
