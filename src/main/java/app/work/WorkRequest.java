/*
 * Base for work requests, each pairing a UUID with a WorkSpec and a tag set. Its Builder starts
 * with a random id, a spec naming the worker class, and that class name as a tag. build produces
 * the request and then readies the builder for another one.
 */
package app.work;

import android.os.Build;

import androidx.work.ListenableWorker;
import androidx.work.impl.model.WorkSpec;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public abstract class WorkRequest {
    public UUID id;
    public Set<String> tags;
    public WorkSpec workSpec;

    public WorkRequest(UUID id, WorkSpec workSpec, Set<String> tags) {
        this.id = id;
        this.workSpec = workSpec;
        this.tags = tags;
    }

    public String getStringId() {
        // Gives the same string as the spec id the builder set for this request.
        return id.toString();
    }

    public abstract static class Builder<B extends Builder<?, ?>, W extends WorkRequest> {
        public Set<String> tags = new HashSet<>();
        public UUID id = UUID.randomUUID();
        public WorkSpec workSpec;

        public Builder(Class<? extends ListenableWorker> workerClass) {
            this.workSpec = new WorkSpec(this.id.toString(), workerClass.getName());
            String name = workerClass.getName();
            this.tags.add(name);
        }

        public final W build() {
            // build casts to OneTimeWorkRequest.Builder, so any other subclass fails here with
            // ClassCastException; the request takes the id, spec and tag set as they stand now.
            OneTimeWorkRequest.Builder builder = (OneTimeWorkRequest.Builder) this;
            OneTimeWorkRequest request = new OneTimeWorkRequest(builder);

            androidx.work.Constraints constraints = this.workSpec.constraints;
            // Device idle counts only from API 23 and content triggers only from API 24. When expedited,
            // any of these is rejected. Network type and storage are never checked.
            boolean hasCollapsibleConstraint = (Build.VERSION.SDK_INT >= 24 && constraints.hasContentUriTriggers())
                    || constraints.requiresCharging()
                    || constraints.requiresBatteryNotLow()
                    || (Build.VERSION.SDK_INT >= 23 && constraints.requiresDeviceIdle());

            if (this.workSpec.expedited && hasCollapsibleConstraint) {
                // The request made above is then discarded.
                throw new IllegalArgumentException("Expedited jobs only support network and storage constraints");
            } else {
                // every build gets a fresh id and its own copy of the spec
                this.id = UUID.randomUUID();
                // The returned request keeps the old id and spec, while the tag set stays shared,
                // so tags added to the builder later also show on it.
                this.workSpec = new WorkSpec(this.workSpec);
                this.workSpec.id = this.id.toString();
                return (W) request;
            }
        }
    }
}
