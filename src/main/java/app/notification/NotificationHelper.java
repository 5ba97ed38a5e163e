/*
 * Creates a notification channel and builds notifications in a way that works both before and
 * after Android O. createChannel registers a low-importance channel on O and later and yields null
 * on older releases; its result is passed to NotificationBuilderCompat, which picks either the
 * platform Notification.Builder or the support NotificationCompat.Builder once, in its
 * constructor. Every setter then forwards to whichever builder exists and returns the same
 * instance for chaining, and build produces the Notification from it.
 */
package app.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.service.secretary.R;

public class NotificationHelper {

    /**
     * The channel name comes from the string resource resName, and the channel shows full content
     * on the lock screen. It is returned even when no NotificationManager is available and
     * registration was skipped.
     */
    public static NotificationChannel createChannel(Context context, String id, int resName) {
        NotificationChannel channel = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel(id, context.getString(resName), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        return channel;
    }

    @SuppressLint("NewApi")
    public static class NotificationBuilderCompat {
        /**
         * Exactly one of these two is non-null after construction, and every method branches on
         * builder to find it.
         */
        public Notification.Builder builder = null;
        public NotificationCompat.Builder compatBuilder = null;

        /**
         * Below O the channel is ignored and may be null; on O and later it must be non-null
         * because its id is read.
         */
        public NotificationBuilderCompat(Context context, NotificationChannel channel) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                compatBuilder = new NotificationCompat.Builder(context);
            } else {
                builder = new Notification.Builder(context, channel.getId());
            }
        }

        /**
         * Each setter follows the same pattern: a non-null builder means O or later, otherwise the
         * compat builder receives the value.
         */
        public NotificationBuilderCompat setWhen(long when) {
            if (builder != null) {
                builder.setWhen(when);
            } else {
                compatBuilder.setWhen(when);
            }
            return this;
        }

        public NotificationBuilderCompat setTicker(CharSequence tickerText) {
            if (builder != null) {
                builder.setTicker(tickerText);
            } else {
                compatBuilder.setTicker(tickerText);
            }
            return this;
        }

        public NotificationBuilderCompat setProgress(int max, int progress, boolean indeterminate) {
            if (builder != null) {
                builder.setProgress(max, progress, indeterminate);
            } else {
                compatBuilder.setProgress(max, progress, indeterminate);
            }
            return this;
        }

        public NotificationBuilderCompat setContentTitle(CharSequence contentTitle) {
            if (builder != null) {
                builder.setContentTitle(contentTitle);
            } else {
                compatBuilder.setContentTitle(contentTitle);
            }
            return this;
        }

        public NotificationBuilderCompat setContentText(String contentText) {
            if (builder != null) {
                builder.setContentText(contentText);
            } else {
                compatBuilder.setContentText(contentText);
            }
            return this;
        }

        public NotificationBuilderCompat setSmallIcon(int icon) {
            if (builder != null) {
                builder.setSmallIcon(icon);
            } else {
                compatBuilder.setSmallIcon(icon);
            }
            return this;
        }

        public NotificationBuilderCompat setLargeIcon(Bitmap bitmap) {
            if (builder != null) {
                builder.setLargeIcon(bitmap);
            } else {
                // scale the icon down to the maximum large icon size on older platforms
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                    Resources resources = compatBuilder.mContext.getResources();
                    // Oversized icons are shrunk by one factor for both sides, keeping the aspect
                    // ratio; Math.max(1, ...) avoids division by zero for an empty bitmap and ceil
                    // rounds partial pixels up. With limits of 64 by 64 and a 128 by 96 bitmap,
                    // scale is min(0.5, 0.667) = 0.5, giving 64 by 48.
                    int maxWidth = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width);
                    int maxHeight = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height);
                    // Bitmaps already within both limits pass through unchanged.
                    if (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight) {
                        double scale = Math.min((double) maxWidth / Math.max(1, bitmap.getWidth()),
                                (double) maxHeight / Math.max(1, bitmap.getHeight()));
                        bitmap = Bitmap.createScaledBitmap(bitmap,
                                (int) Math.ceil(bitmap.getWidth() * scale),
                                (int) Math.ceil(bitmap.getHeight() * scale), true);
                    }
                }
                compatBuilder.setLargeIcon(bitmap);
            }
            return this;
        }

        public NotificationBuilderCompat setColor(int color) {
            if (builder != null) {
                builder.setColor(color);
            } else {
                compatBuilder.setColor(color);
            }
            return this;
        }

        /**
         * Delegates to the builder the constructor chose, so callers get a platform Notification
         * on every release.
         */
        public Notification build() {
            if (builder != null) {
                return builder.build();
            } else {
                return compatBuilder.build();
            }
        }
    }

}
