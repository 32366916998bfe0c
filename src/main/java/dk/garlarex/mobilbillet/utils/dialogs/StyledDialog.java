/*
 * Base dialog with a fixed layout of image, title, description and up to three text actions, which
 * subclasses fill through the protected setters once the view exists. Every action click runs its
 * optional listener and then dismisses. onStart and onStop raise and lower a counter in the app's
 * SharedPreferences, so isActive() can tell from any context whether some StyledDialog is started.
 */
package dk.garlarex.mobilbillet.utils.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatImageView;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.utils.AppLog;
import dk.garlarex.mobilbillet.utils.ViewUtils;

public class StyledDialog extends DialogFragment {

  /**
   * SharedPreferences key for the started-dialog counter, shared by every StyledDialog and stored
   * on disk.
   */
  public static final String KEY_ACTIVE_DIALOGS = "key.active_dialogs";

  private ImageView image;
  private TextView title;
  private TextView description;
  private TextView actionPositive;
  private TextView actionNeutral;
  private TextView actionNegative;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppLog.setScreenKey(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The no-title feature has to be requested before the layout is inflated into the dialog.
    Window window = getDialog().getWindow();
    if(window != null) {
      window.requestFeature(Window.FEATURE_NO_TITLE);
    }

    View view = inflater.inflate(layoutRes(), container);
    setUpView(view);

    return view;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ViewUtils.lockDialogWidth(getDialog());
    ViewUtils.lockDialogHeight(getDialog());
  }

  private int layoutRes() {
    return R.layout.dialog_styled_info;
  }

  /**
   * Binds the view fields. The protected setters below dereference them, so they may only run
   * after onCreateView.
   */
  private void setUpView(@NonNull View view) {
    image = (AppCompatImageView) view.findViewById(R.id.image);
    title = (TextView) view.findViewById(R.id.title);
    description = (TextView) view.findViewById(R.id.description);
    actionPositive = (TextView) view.findViewById(R.id.action_positive);
    actionNeutral = (TextView) view.findViewById(R.id.action_neutral);
    actionNegative = (TextView) view.findViewById(R.id.action_negative);
  }

  /**
   * The image is made visible only when a drawable is set.
   */
  protected void setImage(@DrawableRes int drawableResource) {
    image.setVisibility(View.VISIBLE);
    image.setImageResource(drawableResource);
  }

  protected void setTitle(@StringRes int textResource) {
    title.setText(textResource);
  }

  protected void setDescription(@StringRes int textResource) {
    description.setText(textResource);
  }

  protected void setDescription(@NonNull SpannableString spannableText) {
    // LinkMovementMethod makes clickable spans in the text respond to taps.
    description.setMovementMethod(LinkMovementMethod.getInstance());
    description.setText(spannableText);
  }

  /**
   * Shows the action and wraps the listener so the dialog dismisses after it runs; a null listener
   * just dismisses.
   */
  protected void setActionPositive(@StringRes int textResource, @Nullable View.OnClickListener listener) {
    actionPositive.setVisibility(View.VISIBLE);
    actionPositive.setText(textResource);
    actionPositive.setOnClickListener(new DismissOnClickListener(listener));
  }

  protected void setActionNeutral(@StringRes int textResource, @Nullable View.OnClickListener listener) {
    actionNeutral.setVisibility(View.VISIBLE);
    actionNeutral.setText(textResource);
    actionNeutral.setOnClickListener(new DismissOnClickListener(listener));
  }

  protected void setActionNegative(@StringRes int textResource, @Nullable View.OnClickListener listener) {
    actionNegative.setVisibility(View.VISIBLE);
    actionNegative.setText(textResource);
    actionNegative.setOnClickListener(new DismissOnClickListener(listener));
  }

  @Override
  public void onStart() {
    super.onStart();

    SharedPreferences sharedPreferences = MBApp.getSharedPreferences(getContext());
    // A read-modify-write with apply(). Example: a stored 1 becomes 2 when a second dialog starts.
    int activeDialogs = sharedPreferences.getInt(KEY_ACTIVE_DIALOGS, 0);
    sharedPreferences.edit().putInt(KEY_ACTIVE_DIALOGS, activeDialogs + 1).apply();
  }

  @Override
  public void onStop() {
    SharedPreferences sharedPreferences = MBApp.getSharedPreferences(getContext());
    int activeDialogs = sharedPreferences.getInt(KEY_ACTIVE_DIALOGS, 0);
    // The count is decremented only while above zero, so a stop without a matching start leaves it
    // at zero.
    sharedPreferences.edit().putInt(KEY_ACTIVE_DIALOGS, activeDialogs > 0 ? activeDialogs - 1 : 0).apply();

    super.onStop();
  }

  private class DismissOnClickListener implements View.OnClickListener {

    private final View.OnClickListener listener;

    public DismissOnClickListener(View.OnClickListener listener) {
      this.listener = listener;
    }

    @Override
    public void onClick(View v) {
      // The caller's listener runs before dismiss().
      if (listener != null) {
        listener.onClick(v);
      }
      dismiss();
    }
  }

  /**
   * True while at least one start has not yet been matched by a stop, counted across all
   * StyledDialog instances.
   */
  public static boolean isActive(Context context) {
    SharedPreferences sharedPreferences = MBApp.getSharedPreferences(context);
    int activeDialogs = sharedPreferences.getInt(KEY_ACTIVE_DIALOGS, 0);
    return activeDialogs > 0;
  }
}
