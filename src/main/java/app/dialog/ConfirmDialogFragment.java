/*
 * Builds a Material confirmation dialog from values the static factories store in the arguments
 * Bundle: title, message, up to three button labels and a cancelable flag. Button clicks go to a
 * DialogActionListener, and an optional caller view is wrapped in a padded vertical layout. The
 * listener and custom view are plain fields set after creation, not arguments. onStart dismisses
 * the dialog again when another ConfirmDialogFragment is already in the parent fragment manager.
 * show skips adding it when a fragment with its tag already exists.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import hk.gov.solvalia.ogcmn.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ConfirmDialogFragment extends BaseDialogFragment {
    /**
     * Kept outside the arguments Bundle, so a fragment the system recreates starts with this null
     * until setListener is called again, and button clicks then reach no listener.
     */
    private DialogActionListener listener;
    private View customView;

    /**
     * Truncates toward zero: 16 dp at density 2.625 gives 42.0, so 42 px, and at density 1.5 it
     * gives 24 px.
     */
    private int dpToPx(int dp) {
        float density = requireContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * A button id of 0 leaves that button out of the dialog; cancelable is always stored as true
     * by this factory.
     */
    public static ConfirmDialogFragment newInstance(
        String title,
        String message,
        int positiveTextResId,
        int negativeTextResId,
        int neutralTextResId,
        boolean finishActivityOnDismiss
    ) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("positive_text", positiveTextResId);
        args.putInt("negative_text", negativeTextResId);
        args.putInt("neutral_text", neutralTextResId);
        args.putBoolean("finish_activity", finishActivityOnDismiss);
        args.putBoolean("cancelable", true);
        fragment.setArguments(args);

        return fragment;
    }

    public static ConfirmDialogFragment newInstanceTwoButtons(
        String title,
        String message,
        int positiveTextResId,
        int negativeTextResId,
        boolean finishActivityOnDismiss
    ) {
        return newInstance(
            title, message,
            positiveTextResId, negativeTextResId, 0,
            finishActivityOnDismiss
        );
    }

    /**
     * Gives a single-button dialog, because the negative id here and the neutral id in
     * newInstanceTwoButtons are both passed as 0.
     */
    public static ConfirmDialogFragment newInstanceOneButton(
        String title,
        String message,
        int positiveTextResId,
        boolean finishActivityOnDismiss
    ) {
        return newInstanceTwoButtons(
            title, message,
            positiveTextResId, 0,
            finishActivityOnDismiss
        );
    }

    /**
     * A View can have only one parent, and adding it to a second parent throws, so the view is
     * removed from any current parent before it is placed in a new layout.
     */
    private void detachFromParent(View view) {
        if (view == null || view.getParent() == null) {
            return;
        }

        ViewGroup oldParent = (ViewGroup) view.getParent();
        oldParent.removeView(view);
    }

    public void setListener(DialogActionListener listener) {
        this.listener = listener;
    }

    public void setCustomView(View customView) {
        detachFromParent(customView);
        this.customView = customView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // A fragment created with new instead of a factory has no arguments and gets the base
        // dialog without any of this setup.
        if (args == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        String titleText = args.getString("title");
        String messageText = args.getString("message");
        int positiveTextId = args.getInt("positive_text");
        int negativeTextId = args.getInt("negative_text");
        int neutralTextId = args.getInt("neutral_text");
        boolean finishActivity = args.getBoolean("finish_activity");
        // Defaults to true when the key is absent.
        boolean cancelable = args.getBoolean("cancelable", true);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.LargeBlackRoundCornerDialog);
        builder.setCancelable(cancelable);

        if (!TextUtils.isEmpty(titleText)) {
            builder.setTitle(titleText);
        }

        if (!TextUtils.isEmpty(messageText)) {
            builder.setMessage(messageText);
        }

        if (customView != null) {
            // Detached again because the view may still sit in the layout of a dialog built by an
            // earlier call to this method.
            detachFromParent(customView);

            LinearLayout layout = new LinearLayout(requireContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ));

            // Adds 16 dp of padding on every side, converted with the current screen density.
            int dp16Px = dpToPx(16);
            layout.setPadding(dp16Px, dp16Px, dp16Px, dp16Px);

            layout.addView(customView);
            builder.setView(layout);
        }

        if (positiveTextId != 0) {
            builder.setPositiveButton(positiveTextId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // The listener is read at click time, so calling setListener after the dialog
                    // is shown still takes effect.
                    if (listener != null) {
                        listener.onPositive();
                    }
                }
            });
        }

        if (negativeTextId != 0) {
            builder.setNegativeButton(negativeTextId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (listener != null) {
                        listener.onNegative();
                    }
                }
            });
        }

        if (neutralTextId != 0) {
            builder.setNeutralButton(neutralTextId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (listener != null) {
                        listener.onNeutral();
                    }
                }
            });
        }

        Dialog dialog = builder.create();
        // Outside touches follow the same flag as back-key cancelling.
        dialog.setCanceledOnTouchOutside(cancelable);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no content view, so the fragment shows only the dialog built in onCreateDialog.
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Dismiss this dialog if another ConfirmDialogFragment is already present
        FragmentManager fragmentManager = getParentFragmentManager();

        // Streams are used from API 24 (Build.VERSION_CODES.N) on; older versions loop instead and
        // also guard against a null list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Use newer API if available
            List<Fragment> fragments = fragmentManager.getFragments();

            long count = fragments.stream()
                .filter(f -> f instanceof ConfirmDialogFragment && f != this)
                .count();

            // Any other instance, whatever its tag, makes this one dismiss itself; dismissing with
            // state loss allowed avoids the exception a normal dismiss throws after state is
            // saved.
            if (count > 0) {
                dismissAllowingStateLoss();
            }
        } else {
            // Fallback for older API
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof ConfirmDialogFragment && fragment != this) {
                        dismissAllowingStateLoss();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        // Do not show again if a fragment with this tag is already added
        if (manager.findFragmentByTag(tag) != null) {
            return;
        }

        // Commits an add transaction instead of calling the base show. commit throws
        // IllegalStateException once the manager has saved its state; that case is only printed,
        // and no dialog appears.
        try {
            manager.beginTransaction()
                .add(this, tag)
                .commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
