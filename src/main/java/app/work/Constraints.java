/*
 * Holds the conditions a piece of work waits for: network type, battery, charging, idle and
 * storage flags, content URI triggers and two trigger delays. Every field starts at its "not
 * required" value, a delay of -1 and an empty trigger set. Instances come from the no-argument
 * constructor, from a Builder, which fills only the network type and triggers, or from a copy of
 * another instance. equals and hashCode cover every field, so equal constraints hash alike.
 */
package app.work;

import android.os.Build;

import androidx.work.ContentUriTriggers;
import androidx.work.NetworkType;

public final class Constraints {
    /**
     * Built from an untouched Builder, so it requires nothing and has no triggers.
     */
    public static final Constraints NONE = new Builder().build();
    public boolean requiresBatteryNotLow;
    public boolean requiresCharging;
    public boolean requiresDeviceIdle;
    public NetworkType requiredNetworkType = NetworkType.NOT_REQUIRED;
    public boolean requiresStorageNotLow;
    public ContentUriTriggers contentUriTriggers = new ContentUriTriggers();
    public long contentTriggerUpdateDelayMillis = -1;
    public long contentTriggerMaxDelayMillis = -1;

    public Constraints() {
        this.requiresBatteryNotLow = false;
        this.requiresCharging = false;
        this.requiredNetworkType = NetworkType.NOT_REQUIRED;
        this.requiresDeviceIdle = false;
        this.requiresStorageNotLow = false;
        this.contentTriggerUpdateDelayMillis = -1;
        this.contentTriggerMaxDelayMillis = -1;
        this.contentUriTriggers = new ContentUriTriggers();
    }

    /**
     * Only the network type and, from API 24, the trigger set come from the builder; the flags
     * stay false and the delays stay -1.
     */
    public Constraints(Builder builder) {
        this.requiresBatteryNotLow = false;
        this.requiresCharging = false;
        this.requiredNetworkType = builder.requiredNetworkType;
        this.requiresDeviceIdle = false;
        this.requiresStorageNotLow = false;
        if (Build.VERSION.SDK_INT >= 24) {
            // Below API 24, the empty trigger set from the field initializer is kept.
            this.contentUriTriggers = builder.contentUriTriggers;
            this.contentTriggerUpdateDelayMillis = -1;
            this.contentTriggerMaxDelayMillis = -1;
        }
    }

    public Constraints(Constraints other) {
        this.requiresBatteryNotLow = false;
        this.requiresCharging = false;
        this.requiredNetworkType = NetworkType.NOT_REQUIRED;
        this.requiresDeviceIdle = false;
        this.requiresStorageNotLow = false;
        this.contentTriggerUpdateDelayMillis = -1;
        this.contentTriggerMaxDelayMillis = -1;
        this.contentUriTriggers = new ContentUriTriggers();
        // Copies the flags, the network type and the trigger set object itself, so both instances
        // share one trigger set; the two delays are not taken from other and stay -1.
        this.requiresBatteryNotLow = other.requiresBatteryNotLow;
        this.requiresCharging = other.requiresCharging;
        this.requiredNetworkType = other.requiredNetworkType;
        this.requiresDeviceIdle = other.requiresDeviceIdle;
        this.requiresStorageNotLow = other.requiresStorageNotLow;
        this.contentUriTriggers = other.contentUriTriggers;
    }

    public boolean hasContentUriTriggers() {
        return contentUriTriggers.size() > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof keeps equality symmetric; the class is
        // final in any case.
        if (o == null || getClass() != o.getClass()) return false;

        Constraints that = (Constraints) o;

        if (requiresBatteryNotLow != that.requiresBatteryNotLow) return false;
        if (requiresCharging != that.requiresCharging) return false;
        if (requiresDeviceIdle != that.requiresDeviceIdle) return false;
        if (requiresStorageNotLow != that.requiresStorageNotLow) return false;
        if (contentTriggerUpdateDelayMillis != that.contentTriggerUpdateDelayMillis)
            return false;
        if (contentTriggerMaxDelayMillis != that.contentTriggerMaxDelayMillis)
            return false;
        if (requiredNetworkType != that.requiredNetworkType) return false;
        return contentUriTriggers.equals(that.contentUriTriggers);
    }

    @Override
    public int hashCode() {
        int result = requiredNetworkType.hashCode();
        result = 31 * result + (requiresBatteryNotLow ? 1 : 0);
        result = 31 * result + (requiresCharging ? 1 : 0);
        result = 31 * result + (requiresDeviceIdle ? 1 : 0);
        result = 31 * result + (requiresStorageNotLow ? 1 : 0);
        // Folds each long into an int the way Long.hashCode does; the default -1 gives
        // 0xFFFFFFFF00000000 after the XOR, whose low 32 bits are 0.
        result = 31 * result + (int) (contentTriggerUpdateDelayMillis ^ (contentTriggerUpdateDelayMillis >>> 32));
        result = 31 * result + (int) (contentTriggerMaxDelayMillis ^ (contentTriggerMaxDelayMillis >>> 32));
        result = 31 * result + contentUriTriggers.hashCode();
        return result;
    }

    /**
     * Collects the network type and trigger set; build hands itself to the Constraints
     * constructor, which reads only those two fields.
     */
    public static final class Builder {
        public NetworkType requiredNetworkType;
        public ContentUriTriggers contentUriTriggers;

        public Builder() {
            this.requiredNetworkType = NetworkType.NOT_REQUIRED;
            this.contentUriTriggers = new ContentUriTriggers();
        }

        public Constraints build() {
            return new Constraints(this);
        }
    }

}
