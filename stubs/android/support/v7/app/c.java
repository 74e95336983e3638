/*
 * Stand-in for the support library's obfuscated alert dialog (android.support.v7.app.c and its
 * builder c.a), which no served package has. It hands on to the platform's AlertDialog.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
	c(Context context) {
		super(context);
	}

	/** The builder: every setter returns it; b() creates the dialog. */
	public static class a {
		private final Context context;
		private String message;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnCancelListener cancelListener;
		private View view;

		public a(Context context) {
			this.context = context;
		}

		/** The message. */
		public a b(String message) {
			this.message = message;
			return this;
		}

		/** The positive button. */
		public a a(DialogInterface.OnClickListener listener) {
			positiveListener = listener;
			return this;
		}

		/** The negative button. */
		public a b(DialogInterface.OnClickListener listener) {
			negativeListener = listener;
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		/** The content view. */
		public a a(View view) {
			this.view = view;
			return this;
		}

		/** A setter whose constant argument the callers do not show: it sets nothing here. */
		public a a() {
			return this;
		}

		public c b() {
			c dialog = new c(context);
			if (message != null) {
				dialog.setMessage(message);
			}
			if (view != null) {
				dialog.setView(view);
			}
			if (positiveListener != null) {
				dialog.setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), positiveListener);
			}
			if (negativeListener != null) {
				dialog.setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), negativeListener);
			}
			if (cancelListener != null) {
				dialog.setOnCancelListener(cancelListener);
			}
			return dialog;
		}
	}
}
