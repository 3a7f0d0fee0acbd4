package com.android.mobank.comments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

/**
 * Asks whether a review is to be reported and, once the user says so, sends the report. The page
 * calls it from its own thread, so the dialog is shown on the main thread.
 */
public class CommentReportDialog {

	public CommentReportDialog(final Activity activity, final String commentId) {
		// The dialog must be built on the main thread, and this constructor may be called from
		// another.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
						.setTitle("گزارش تخلف")
						.setMessage("آیا این دیدگاه را به عنوان تخلف گزارش می کنید؟")
						.setPositiveButton("گزارش", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The report goes out only after the user confirms, through the
								// same signed POST as a vote but with no rate.
								new ReportTask(activity, commentId).execute();
							}
						})
						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();
			}
		});
	}

	private static class ReportTask extends AsyncTask<Integer, Integer, String> {

		private Activity activity;
		private String commentId;

		ReportTask(Activity activity, String commentId) {
			this.activity = activity;
			this.commentId = commentId;
		}

		@Override
		protected String doInBackground(Integer... args) {
			return RatingSubmitter.send(activity, "report_review.php", commentId, null);
		}

		@Override
		protected void onPostExecute(String result) {
			// Any reply counts as recorded; only null, meaning no network or a failed request,
			// gives the error toast.
			String message = (result == null) ? "دستگاه شما به اینترنت متصل نیست !" : "گزارش شما ثبت شد.";
			Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
		}
	}
}
