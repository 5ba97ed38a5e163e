/*
 * Describes the state of an operation. SUCCESS and IN_PROGRESS are shared single instances, while
 * each failure is a new FailureState holding its cause.
 */
package app.work;

import android.annotation.SuppressLint;

public interface Operation {

    @SuppressLint("SyntheticAccessor")
    State.SuccessState SUCCESS = new State.SuccessState();

    @SuppressLint("SyntheticAccessor")
    State.InProgressState IN_PROGRESS = new State.InProgressState();

    abstract class State {

        public static final class FailureState extends State {

            /**
             * The exception that made the operation fail; its message appears in toString.
             */
            public final Throwable throwable;

            public FailureState(Throwable throwable) {
                this.throwable = throwable;
            }

            @Override
            public String toString() {
                // A cause with the message "disk full" prints as "FAILURE (disk full)"; a null
                // message prints as "FAILURE (null)".
                return String.format("FAILURE (%s)", this.throwable.getMessage());
            }
        }

        public static final class InProgressState extends State {
            @Override
            public String toString() {
                return "IN_PROGRESS";
            }
        }

        public static final class SuccessState extends State {
            @Override
            public String toString() {
                return "SUCCESS";
            }
        }
    }
}
