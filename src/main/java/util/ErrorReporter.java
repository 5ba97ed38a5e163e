/*
 * Gathers toasts, dialogs, logging and outgoing intents under many alias names, and those aliases
 * funnel into a few working methods: showToast for toasts, showDialog for OK dialogs,
 * reportException for thrown errors and start for launching intents. Every toast and dialog goes
 * through runOnMain, so a caller on any thread ends up touching views on the main looper. confirm
 * is the one call that waits: it hands its dialog to the main thread and parks the calling worker
 * on a latch until the dialog closes. No state is kept beyond the log tag, so the methods need no
 * set-up and can be called in any order.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.service.secretary.R;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Toasts, message and error dialogs, exception logging and the send/share intents. Anything shown
 * is posted to the main thread when called from a worker. Dialogs need a live activity; other
 * contexts get a toast instead.
 */
public final class ErrorReporter {

    /**
     * Log tag for every Log.e written by this class.
     */
    private static final String TAG = "ErrorReporter";

    /**
     * Static members only, so no instance is ever made.
     */
    private ErrorReporter() {
    }

    /**
     * On the main thread the runnable runs at once, before this method returns; from any other
     * thread it is posted to a new Handler on the main looper and runs later, after this method
     * has returned.
     */
    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static boolean isActivityFinishing(Activity activity) {
        // A null activity counts as gone. isDestroyed is checked as well as isFinishing because
        // showing a window on an activity that is no longer running throws a BadTokenException.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Same test as isActivityFinishing under another name, as are the next two.
     */
    public static boolean isFinishing(Activity activity) {
        return isActivityFinishing(activity);
    }

    public static boolean isActivityGone(Activity activity) {
        return isActivityFinishing(activity);
    }

    public static boolean isUnavailable(Activity activity) {
        return isActivityFinishing(activity);
    }

    // Toasts

    public static void showToast(final Context context, final String text, final int duration) {
        // A null context shows nothing and raises nothing.
        if (context == null)
            return;
        // Toasts are made on the main looper, since creating one on a thread without a Looper
        // throws.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        });
    }

    public static void showToast(Context context, int resId) {
        // Resource toasts are short; the string overloads of showMessage below use LENGTH_LONG.
        showToast(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showMessage(Context context, String text, int duration) {
        showToast(context, text, duration);
    }

    public static void showMessage(Context context, String text) {
        showToast(context, text, Toast.LENGTH_LONG);
    }

    public static void showMessage(Context context, int resId) {
        // The string is resolved on the calling thread before anything is posted.
        showMessage(context, context.getString(resId));
    }

    public static void showMessageRes(Context context, int resId) {
        showMessage(context, resId);
    }

    public static void showMessageResource(Context context, int resId) {
        showMessage(context, resId);
    }

    public static void showMessageId(Context context, int resId) {
        showMessage(context, resId);
    }

    public static void showInfo(Context context, int resId) {
        showMessage(context, resId);
    }

    public static void showInfoMessage(Context context, int resId) {
        showMessage(context, resId);
    }

    public static void showResult(Context context, String text) {
        showMessage(context, text);
    }

    // Dialogs

    private static void showDialog(final Context context, final String message, final boolean error) {
        // Any other context, null included, falls back to a long toast; with null, showToast then
        // returns without showing anything.
        if (!(context instanceof Activity)) {
            showMessage(context, message);
            return;
        }
        final Activity activity = (Activity) context;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the runnable, at the moment it runs on the main thread,
                // because the activity may have finished between posting and running.
                if (isActivityFinishing(activity))
                    return;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null);
                // Only error dialogs carry the alert icon; plain messages have none.
                if (error)
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.show();
            }
        });
    }

    public static void showActivityMessage(Context context, int resId) {
        // Shown as a dialog without the error icon, unlike showError.
        showDialog(context, context.getString(resId), false);
    }

    public static void showError(Context context, String message) {
        showDialog(context, message, true);
    }

    public static void showError(Context context, int resId) {
        showError(context, context.getString(resId));
    }

    public static void showErrorMessage(Context context, String message) {
        showError(context, message);
    }

    public static void showError(Context context) {
        // Falls back to the R.string.error_occurred text, which showGenericError and showSaveError
        // reuse.
        showError(context, R.string.error_occurred);
    }

    public static void showGenericError(Context context) {
        showError(context);
    }

    public static void showSaveError(Context context) {
        showError(context);
    }

    /**
     * Asks a yes/no question and waits for the answer, so it must run on a worker thread. On the
     * main thread, or without a live activity, nobody can answer and the result is false.
     */
    public static boolean confirm(Context context, final String message) {
        // On the main thread the latch would wait for a dialog that needs that same thread to be
        // shown, so the call returns false at once instead of hanging.
        if (!(context instanceof Activity) || Looper.myLooper() == Looper.getMainLooper())
            return false;
        final Activity activity = (Activity) context;
        // A one-element array lets the click listener write the answer from inside the anonymous
        // class.
        final boolean[] answer = new boolean[1];
        // Released exactly once, either at once when no dialog can be shown or when the dialog is
        // dismissed.
        final CountDownLatch latch = new CountDownLatch(1);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Releases the waiting worker straight away, so the result stays false.
                if (isActivityFinishing(activity)) {
                    latch.countDown();
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the yes button sets true; no, back or a tap outside leave
                                // it false.
                                answer[0] = true;
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Dismissal follows every way of closing, and the yes listener
                                // runs before the dialog dismisses, so the answer is already set
                                // when the worker wakes.
                                latch.countDown();
                            }
                        })
                        .show();
            }
        });
        try {
            // Blocks the worker with no timeout until the dialog closes.
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns whatever the answer holds by then, which is
            // false unless yes was already pressed.
            Thread.currentThread().interrupt();
        }
        return answer[0];
    }

    // Exceptions

    public static void logException(Throwable e, Context context) {
        // String.valueOf turns a null message into the text "null"; the throwable itself is passed
        // so its stack trace is logged.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void logError(Throwable e, Context context) {
        logException(e, context);
    }

    public static void reportQuietly(Throwable e, Context context) {
        logException(e, context);
    }

    /**
     * Logs the exception and shows its message as an error.
     */
    public static void reportException(Throwable e, Context context) {
        logException(e, context);
        // Without a context the error is only logged. A null message falls back to toString, which
        // gives the exception's class name.
        if (context != null)
            showError(context, e.getMessage() != null ? e.getMessage() : e.toString());
    }

    public static void reportError(Throwable e, Context context) {
        reportException(e, context);
    }

    public static void report(Throwable e, Context context) {
        reportException(e, context);
    }

    public static void handle(Throwable e, Context context) {
        reportException(e, context);
    }

    public static void handleError(Throwable e, Context context) {
        reportException(e, context);
    }

    public static void handleException(Throwable e, Context context) {
        reportException(e, context);
    }

    public static void showError(Throwable e, Context context) {
        reportException(e, context);
    }

    public static void showException(Throwable e, Context context) {
        reportException(e, context);
    }

    public static void reportSqlException(Throwable e, Context context) {
        reportException(e, context);
    }

    public static void reportActivityError(Throwable e, Context context) {
        reportException(e, context);
    }

    public static void reportMessage(Context context, String message) {
        // Logged at error level, then shown as a long toast.
        Log.e(TAG, String.valueOf(message));
        showMessage(context, message);
    }

    // Intents

    private static void start(Context context, Intent intent, String chooserTitle) {
        // With a title the chooser appears even when the user has set a default app for this
        // action.
        Intent start = chooserTitle == null ? intent : Intent.createChooser(intent, chooserTitle);
        // Starting from a context that is not an activity requires FLAG_ACTIVITY_NEW_TASK, or
        // startActivity throws; the flag goes on the intent that is actually started, the chooser
        // when one is used.
        if (!(context instanceof Activity))
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without a chooser, an intent no app can handle makes startActivity throw
        // ActivityNotFoundException to the caller.
        context.startActivity(start);
    }

    /**
     * Several addresses may be given separated by semicolons.
     */
    public static void sendEmail(Context context, String to, String subject, String text) {
        // SENDTO with a bare mailto: URI limits the apps offered to mail clients; the addresses
        // travel in EXTRA_EMAIL instead of the URI.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // "a;b" gives {"a", "b"}, with no trimming of spaces; a null address list gives an empty
        // array.
        intent.putExtra(Intent.EXTRA_EMAIL, to == null ? new String[0] : to.split(";"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(context, intent, null);
    }

    /**
     * Mails the attachment through a chooser titled with chooserTitleId.
     */
    public static void sendEmail(Context context, int chooserTitleId, String subject, String text, Uri attachment, String to) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type steers the chooser toward mail apps.
        intent.setType("message/rfc822");
        // Here the addresses are split on commas, so "a,b" gives {"a", "b"}; empty or null adds no
        // recipients.
        if (!StringUtils.isEmpty(to))
            intent.putExtra(Intent.EXTRA_EMAIL, to.split(","));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            // Grants the receiving app read access to the attachment's content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        start(context, intent, context.getString(chooserTitleId));
    }

    public static void sendReport(Context context, int chooserTitleId, String subject, String text, Uri attachment, String to) {
        sendEmail(context, chooserTitleId, subject, text, attachment, to);
    }

    /**
     * Several numbers may be given separated by semicolons.
     */
    public static void sendSms(Context context, String numbers, String text) {
        // The numbers are appended to the URI as they are; a null gives "smsto:" with no
        // recipient.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (numbers == null ? "" : numbers)));
        // The message text goes in the "sms_body" extra read by SMS apps.
        intent.putExtra("sms_body", text);
        start(context, intent, null);
    }

    public static void shareText(Context context, int chooserTitleId, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(context, intent, context.getString(chooserTitleId));
    }

    public static void shareMessage(Context context, int chooserTitleId, String subject, String text) {
        shareText(context, chooserTitleId, subject, text);
    }

    /**
     * With send set only mail apps are offered. The HTML text and the addresses are optional.
     */
    public static void shareText(Context context, boolean send, String subject, String text, String htmlText, String[] to) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // With send set, the mail type narrows the choice to mail apps; otherwise any app
        // accepting plain text is offered.
        intent.setType(send ? "message/rfc822" : "text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (htmlText != null)
            intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);
        if (to != null && to.length > 0)
            intent.putExtra(Intent.EXTRA_EMAIL, to);
        // The subject doubles as the chooser title, so a null subject opens no chooser.
        start(context, intent, subject);
    }

    /**
     * The MIME type comes from the file extension, for example "pdf".
     */
    public static void shareFiles(Context context, String chooserTitle, String subject, String text, String extension, ArrayList<Uri> uris) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent;
        // Exactly one URI uses ACTION_SEND with a single stream; any other count, an empty list
        // included, uses ACTION_SEND_MULTIPLE with the whole list.
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(mimeType != null ? mimeType : "*/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null)
            intent.putExtra(Intent.EXTRA_TEXT, text);
        // Read access is granted for the shared stream URIs so the receiving app can open them.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, intent, chooserTitle);
    }

    public static String getAppVersion(Context context) {
        try {
            // Flags 0 asks for the package info without any extra sections.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            logException(e, context);
            return "";
        }
    }
}
