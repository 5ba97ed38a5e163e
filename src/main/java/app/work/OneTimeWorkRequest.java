/*
 * A request that runs its worker once, built from its Builder's id, spec and tags.
 */
package app.work;

import androidx.work.ListenableWorker;
import androidx.work.OverwritingInputMerger;

public final class OneTimeWorkRequest extends WorkRequest {

    public OneTimeWorkRequest(Builder builder) {
        super(builder.id, builder.workSpec, builder.tags);
    }

    public static final class Builder
            extends WorkRequest.Builder<
            Builder, OneTimeWorkRequest> {

        public Builder(Class<? extends ListenableWorker> workerClass) {
            super(workerClass);
            // The spec names the overwriting merger by class name for combining inputs.
            workSpec.inputMergerClassName = OverwritingInputMerger.class.getName();
        }
    }
}
