/*
 * Builds and shows the app's alert dialogs, toasts and startup progress dialog for the Activity
 * passed in as the context. All the ShowError, ShowMessage and ShowOkDialog overloads funnel into
 * the eleven-argument ShowDialog, which builds the dialog on the UI thread. Only one alert dialog
 * is visible at a time: lastDialog holds it, later ones wait in dialogQueue, and the button and
 * cancel handlers clear lastDialog and show the next queued dialog. A non-empty checkbox key lets
 * the user turn a dialog off through the default SharedPreferences. HTML messages resolve their
 * img tags through getDrawable.
 */
package com.belvemex.aCoDriver.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.System.Assert;
import com.belvemex.aCoDriver.System.Log;
import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventValue;

import java.util.ArrayList;

/**
 * Implements ImageGetter so that Html.fromHtml can turn img names in HTML message bodies and the
 * footer into bundled drawables.
 */
public class DialogHelper implements ImageGetter {

	/**
	 * Passed as the "which" argument to the caller's listener when the dialog is cancelled. No
	 * dialog button uses this value, so the listener can tell a cancel apart from a button press.
	 */
	public static final int USER_CANCELLED = -9999;

	private final String TAG = this.getClass().getSimpleName();

	private Context context;
	/**
	 * True while a timeout dialog is showing, so further timeout dialogs are dropped. It is
	 * cleared when that dialog is clicked or cancelled.
	 */
	private boolean showsTimeExtension = false;
	private ProgressDialog waitDialog;

	/**
	 * Holds dialogs that were built while another dialog was showing. Index 0 is taken next, and
	 * new entries are also inserted at 0, so the most recently queued dialog shows first.
	 */
	private ArrayList<AlertDialog> dialogQueue = new ArrayList<AlertDialog>();
	/**
	 * The dialog currently on screen, or null when none is. ShowDialog uses it to decide whether
	 * to show a new dialog at once or queue it.
	 */
	private AlertDialog lastDialog;
	
	
	public DialogHelper(Context context) {
		this.context = context;
	}

	/**
	 * Each call creates a new ProgressDialog and overwrites the previous reference, so
	 * DismissWaitDialog can only close the latest one.
	 */
	public void ShowWaitDialog() {
		this.waitDialog = new ProgressDialog(this.context);
		this.waitDialog.setMessage(this.context
				.getString(R.string.app_starting));
		this.waitDialog.show();
	}

	/**
	 * Dismisses only when the dialog exists and is showing. Any exception thrown by dismiss is
	 * swallowed.
	 */
	public void DismissWaitDialog() {
		try{
		if (this.waitDialog != null && this.waitDialog.isShowing()) {
			this.waitDialog.dismiss();
			Log.e(TAG, "Dialog cancelled");
		}
		} catch(Exception ex) { }
	}

	public void ShowError(String message) {
		ShowError(context.getString(R.string.error), message, false);
	}

	public void ShowFatalError(String message) {
		ShowFatalError(context.getString(R.string.error), message);
	}
	
	public void ShowFatalError(String title, String message) {
		ShowError(title, message, true);
	}

	public void ShowError(String title, String message, boolean isFatalError) {
		this.ShowOkDialog(title, message, isFatalError, null,
				R.drawable.symbol_error);
	}

	public void ShowError(String title, String message, boolean isFatalError,
			String checkBoxKey) {
		this.ShowOkDialog(title, message, isFatalError, null, checkBoxKey,
				R.drawable.symbol_error);
	}

	public void ShowMessage(String title, String message, String checkBoxKey,
			int iconId) {
		this.ShowOkDialog(title, message, false, null, checkBoxKey, iconId);
	}

	public void ShowMessage(String title, String message, int iconId) {
		ShowMessage(title, message, false, iconId);
	}

	public void ShowMessage(String title, String message,
			Boolean isFatalError, int iconId) {
		this.ShowOkDialog(title, message, isFatalError, null, iconId);
	}

	/**
	 * Passes an empty cancel text, no listener and no checkbox key, so the dialog has a single OK
	 * button and can be cancelled unless isFatalError is set.
	 */
	public void ShowMessage(String title, String message,
			Boolean isFatalError, Boolean isHtml, int iconId) {
		this.ShowDialog(title, message, isFatalError,
				context.getString(R.string.ok),
				"", null, null, isHtml, true, iconId);
	}

	public void ShowOkDialog(String title, String message,
			Boolean isFatalError, OnClickListener okClickListener,
			String checkBoxKey, int iconId) {
		this.ShowDialog(title, message, isFatalError,
				context.getString(R.string.ok), "", okClickListener, checkBoxKey, false,
				true, iconId);
	}

	public void ShowOkDialog(String title, String message,
			Boolean isFatalError, OnClickListener okClickListener, int iconId) {
		this.ShowDialog(title, message, isFatalError,
				context.getString(R.string.ok), "", okClickListener, null,false, true,
				iconId);
	}

	public void ShowOkDialog(String title, String message,
			Boolean isFatalError, OnClickListener okClickListener,
			boolean cancelable, int iconId) {
		this.ShowDialog(title, message, isFatalError,
				context.getString(R.string.ok), "", okClickListener, null,false,
				cancelable, iconId);
	}

	/**
	 * Same as the full overload with isTimeout false, so the time-extension guard is never
	 * involved.
	 */
	public void ShowDialog(final String title,final String message,
			final Boolean isFatalError,final String okButtonText,
			final String cancelButtonText,
			final OnClickListener okClickListener, final String checkBoxKey, final boolean isHtml,
			final boolean isCancelable, final int iconId) {
		this.ShowDialog(title, message, isFatalError, okButtonText,
				cancelButtonText, okClickListener, checkBoxKey, isHtml, isCancelable, false, iconId);
	}

	public void ShowDialog(final String title, final String message,
			final Boolean isFatalError, final String okButtonText,
			final String cancelButtonText, final OnClickListener okClickListener, final String checkBoxKey,
			final boolean isHtml, final boolean isCancelable,
			final boolean isTimeout, final int iconId) {

		((Activity) this.context).runOnUiThread(new Runnable() {
			public void run() {
				// only one time extension dialog at a time
				if (isTimeout && DialogHelper.this.showsTimeExtension) {
					return;
				}
				View v = null;
				CheckBox checkBox = null;
				TextView htmlTextView = null;
				TextView htmlTextFooterView = null;
				TextView htmlTextFooterHeaderView = null;
				
				
				
				// The stored flag defaults to true, so the dialog shows until the user unchecks
				// the box. A false flag returns before the timeout flag is set and before anything
				// is queued.
				if (checkBoxKey != null && checkBoxKey.length() > 0) {
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(DialogHelper.this.context);
					boolean isChecked = prefs.getBoolean(checkBoxKey, true);
					if (!isChecked) {
						return;
					}
					v = View.inflate(DialogHelper.this.context,
							R.layout.checkbox, null);
					checkBox = (CheckBox) v
							.findViewById(R.id.checkboxStartupUpMessagesShowAgain);
					Assert.assertNotNull(checkBox);
				}
				// Set once the dialog is sure to show; a suppressed one blocks no later one.
				if (isTimeout) {
					DialogHelper.this.showsTimeExtension = true;
				}

				if (checkBox != null) {
					// Saves the new box state under checkBoxKey with a synchronous commit, then
					// dispatches PREFERENCE_CHANGED carrying the key so other listeners can react.
					checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(DialogHelper.this.context);
							Editor editPrefs = prefs.edit();
							editPrefs.putBoolean(checkBoxKey, isChecked);
							editPrefs.commit();
							SystemEventArgs systemArgs = new SystemEventArgs(
									this,
									SystemEventValue.SystemEventTypes.PREFERENCE_CHANGED,
									checkBoxKey);
							DataExchanger.eventSink.dispatchEvent(systemArgs);
						}
					});
				}
				// Inflating the HTML layout replaces v. When both a checkbox key and isHtml are
				// given, the checkbox layout is not the view that gets set on the dialog.
				if (isHtml) {
					v = View.inflate(DialogHelper.this.context,
							R.layout.dialog_html_text_view, null);
					htmlTextView = (TextView) v
							.findViewById(R.id.dialog_html_text_view);
					htmlTextFooterView = (TextView) v
							.findViewById(R.id.dialog_html_button_footer);
					htmlTextFooterHeaderView = (TextView) v
							.findViewById(R.id.dialog_html_button_footer_header);
					Assert.assertNotNull(htmlTextView);
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(
						DialogHelper.this.context);
				AlertDialog dialog = builder.create();
				dialog.setTitle(title);
				// A fatal dialog cannot be cancelled, so it can only be closed through a button,
				// and that path finishes the Activity.
				dialog.setCancelable(isFatalError? false : isCancelable);
				dialog.setOnCancelListener(new AlertDialog.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						if (okClickListener != null) {
							// Cancelling reports USER_CANCELLED as the button id, so one listener
							// can tell cancel apart from the OK and cancel buttons. This path does
							// not finish the Activity.
							okClickListener.onClick(dialog, USER_CANCELLED);
						}
						if (isTimeout) {
							DialogHelper.this.showsTimeExtension = false;
						}
						// Frees the single display slot so the next queued dialog can be shown.
						DialogHelper.this.lastDialog = null;
						tryStartNewDialogFromQueue();
					}
				});
				dialog.setView(v);
				// One listener serves both buttons; "which" tells the caller which was pressed.
				// The caller runs first, then the dialog is dismissed, the slot and timeout flag
				// are cleared, and a fatal dialog finishes the Activity before the next queued
				// dialog is shown.
				OnClickListener buttonListener = new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (okClickListener != null) {
							okClickListener.onClick(dialog, which);
						}
						dialog.dismiss();
						DialogHelper.this.lastDialog = null;
						if (isTimeout) {
							DialogHelper.this.showsTimeExtension = false;
						}
						if (isFatalError && DialogHelper.this.context instanceof Activity) {
							 ((Activity)DialogHelper.this.context).finish();
						}
						tryStartNewDialogFromQueue();
					}
				};
				// A plain message is used unless the HTML layout was inflated. HTML text goes
				// through getDrawable for its images and MovementCheck for its links.
				if (htmlTextView == null) {
					dialog
							.setMessage(message);
				} else {
					htmlTextFooterHeaderView.setMovementMethod(new MovementCheck());
					htmlTextFooterHeaderView.setText(Html.fromHtml("Join us!"));
					
					
					htmlTextFooterView.setMovementMethod(new MovementCheck());
					// The img names in this footer are the ones getDrawable maps to bundled
					// drawables.
					htmlTextFooterView.setText(Html.fromHtml("<a href='http://www.facebook.com/exampleapp'><img src='facebook_square2_small.png'/></a>  " +
							"<a href='http://www.twitter.com/exampleapp'><img src='twitter_square2_small.png' /></a>  " +
							"<a href='http://www.youtube.com/user/exampleapp'><img src='youtube_logo_stacked_transparent_small.png'/></a>  " +
							"<a href='https://plus.google.com/b/000000000000000000000/000000000000000000000/posts'><img src='google_plus_logo_small.png'/></a>", DialogHelper.this, null));
					htmlTextView.setMovementMethod(new MovementCheck());
					htmlTextView.setText(Html.fromHtml(message, DialogHelper.this, null));
					htmlTextView.setTextSize(20);
					
					htmlTextFooterHeaderView.setTextSize(16);
					htmlTextView.setPadding(10, 5, 10, 0);
				}
				// A null or empty label leaves that button out. The OK-only overloads pass "" for
				// the cancel text, so only the first button slot is filled.
				if (okButtonText != null && okButtonText.length() > 0) {
					dialog.setButton(AlertDialog.BUTTON1, okButtonText,
							buttonListener);
				}

				if (cancelButtonText != null && cancelButtonText.length() > 0) {
					dialog.setButton(AlertDialog.BUTTON2, cancelButtonText,
							buttonListener);
				}

				// An iconId of 0 falls back to the information symbol.
				dialog.setIcon(iconId == 0 ? R.drawable.symbol_information
						: iconId);
			
				
				// If a dialog is already showing, this one waits at the front of the queue.
				// Otherwise it is shown and becomes lastDialog.
				if (DialogHelper.this.lastDialog != null) {
				dialogQueue.add(0, dialog);
				} else {
					dialog.show();
					lastDialog = dialog;
				}
			}
		});
	}

	/**
	 * Dismisses the current dialog directly, so its button and cancel handlers do not run, and
	 * queued dialogs stay queued.
	 */
	public void DismissDialog() {
		if (this.lastDialog != null) {
			lastDialog.dismiss();
			lastDialog = null;
		}
	}
	
	/**
	 * Posts to the UI thread, so it can be called from any thread as long as the context is an
	 * Activity.
	 */
	public void showToast(final String message) {
		((Activity) this.context).runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(DialogHelper.this.context, message,
						Toast.LENGTH_LONG).show();

			}
		});
	}
	
	/**
	 * Takes the front entry, makes it the current dialog and shows it. It does nothing when the
	 * queue is empty.
	 */
	private void tryStartNewDialogFromQueue() {
		if (dialogQueue.size() > 0) {
			AlertDialog dialog = dialogQueue.get(0);
			dialogQueue.remove(0);
			lastDialog = dialog;
			dialog.show();
		}
	}

	@Override
	public Drawable getDrawable(String source) {
		// Removes slashes first. For example, "/agt_add_to_autorun.png" becomes
		// "agt_add_to_autorun.png" and matches the last check.
		source = source.replace("/", "");
		int resId = 0;
		if (source.equals("facebook_square2_small.png")) {
			resId = R.drawable.facebook_square2_small;
		}
		if (source.equals("twitter_square2_small.png")) {
			resId = R.drawable.twitter_square2_small;
		}
		if (source.equals("youtube_logo_stacked_transparent_small.png")) {
			resId = R.drawable.youtube_logo_stacked_transparent_small;
		}
		if (source.equals("google_plus_logo_small.png")) {
			resId = R.drawable.google_plus_logo_small;
		}
		if (source.equals("agt_add_to_autorun.png")) {
			resId  = R.drawable.agt_add_to_autorun;
		}
		
		
		LevelListDrawable d;
		// An unknown name yields null, and no drawable is built for it.
		if (resId == 0) {
			return null;
		}
		d = new LevelListDrawable();
		Drawable drawable = context.getResources().getDrawable(resId);
		// The drawable is wrapped as level 0, and its bounds are set to its intrinsic size so the
		// image takes up space in the text.
		d.addLevel(0, 0, drawable);
		d.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable
				.getIntrinsicHeight());

		return d;
	}
	
	/**
	 * Link handling for dialog text that catches any exception thrown while handling a link touch
	 * and shows a toast instead.
	 */
	private class MovementCheck extends LinkMovementMethod
	{
	      @Override
	      public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
	      {
	    	 // Starts as true, so a touch whose handling threw is still reported as consumed.
	    	 boolean result = true;  
	         try
	         {
	        	 result = super.onTouchEvent(widget,buffer,event);
	         }
	         catch( Exception e )
	         {
	        	 Toast.makeText(DialogHelper.this.context, "Could not load link", Toast.LENGTH_LONG).show();
	         }
	         return result;
	      }
	}
}
