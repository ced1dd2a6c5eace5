/*
 * Receives the positive, neutral and negative clicks of a confirmation dialog.
 */
package app.dialog;

public interface DialogActionListener {
  void onPositive();
  void onNeutral();
  void onNegative();
}
