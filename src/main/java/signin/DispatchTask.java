/*
 * Wraps one deferred callback as a Runnable so it can be posted to a Handler, as SignInClient does
 * with sign-in replies; the constructor used fixes type and what first and second hold. run()
 * switches on type: 0 finishes a sign-in reply and then disconnects the sign-in client, 1 and 4
 * hand a task's result or exception to a success or failure listener under the completion's lock,
 * 2 applies a state bundle and may drive the extraction loop, and 3 forwards an intent to a
 * broadcast listener.
 */
package signin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.Scope;

import assetpacks.BroadcastDelivery;
import assetpacks.BundleStateUpdate;
import assetpacks.ChunkExtractionTask;
import assetpacks.ExtractionException;
import assetpacks.ExtractionTask;
import assetpacks.ExtractorLooper;
import assetpacks.PackManager;
import assetpacks.PackVerificationTask;
import assetpacks.SliceMergeTask;
import assetpacks.SliceMoveTask;
import assetpacks.SlicePatchTask;
import assetpacks.SliceVerificationTask;
import common.ConnectionOutcome;
import internal.AccountAccessor;
import internal.ResolveAccountReply;
import logging.TaggedLogger;
import playtasks.OnSuccessCompletion;
import playtasks.PlayTask;
import playtasks.SuccessListener;
import signincallback.SignInReply;
import tasks.FailureListener;
import tasks.OnFailureCompletion;
import tasks.TaskImpl;

import java.util.Set;

/**
 * Runs one of several deferred callbacks; {@code type} selects which one and how
 * {@code first} and {@code second} are interpreted.
 */
public final class DispatchTask implements Runnable {
    /**
     * Holds the callback owner for types 0, 1 and 4, but the payload (Bundle or Intent) for types
     * 2 and 3; run() casts it to match.
     */
    public final Object first;
    /**
     * Holds the payload (reply or task) for types 0, 1 and 4, and the owner (PackManager or
     * BroadcastDelivery) for types 2 and 3.
     */
    public final Object second;
    /**
     * Set only by the constructor; run() sends any value other than 0 to 3 to the failure case
     * built with type 4.
     */
    public final int type;

    public DispatchTask(SignInClient signInClient, SignInReply signInResponse) {
        this.type = 0;
        this.first = signInClient;
        this.second = signInResponse;
    }

    public DispatchTask(OnSuccessCompletion completion, PlayTask pendingIntent) {
        this.type = 1;
        this.first = completion;
        this.second = pendingIntent;
    }

    /**
     * Unlike the sign-in and task constructors, this one puts the manager in second and the bundle
     * in first.
     */
    public DispatchTask(PackManager extractionThread,  Bundle paramsBundle) {
        this.type = 2;
        this.second = extractionThread;
        this.first = paramsBundle;
    }

    /**
     * No case label matches 4; run() reaches this callback through default.
     */
    public DispatchTask(OnFailureCompletion completion, TaskImpl task) {
        this.type = 4;
        this.first = completion;
        this.second = task;
    }

    public DispatchTask(BroadcastDelivery taskRunnable, Intent queuedIntent) {
        this.type = 3;
        this.second = taskRunnable;
        this.first = queuedIntent;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                SignInClient signInClient = (SignInClient)this.first;
                SignInReply signInResponse = (SignInReply)this.second;
                // The outer reply's outcome is checked first; only when it succeeds is the nested
                // account reply read, and its outcome then replaces result so the failure branches
                // report whichever step failed.
                ConnectionOutcome result = signInResponse.connectionResult;
                if (result.isSuccess()) {
                    ResolveAccountReply accountResponse = signInResponse.resolveAccountResponse;
                    result = accountResponse.connectionResult;
                    if (result.isSuccess()) {
                        SignInResultCallbacks callbacks = signInClient.callbacks;
                        AccountAccessor accountAccessor = accountResponse.getAccountAccessor();
                        Set<Scope> scopes = signInClient.scopes;
                        SignInCoordinator.SignInConnectionListener listener = (SignInCoordinator.SignInConnectionListener) callbacks;
                        // Both values are needed to request the remote service; if either is null
                        // the listener gets a failure outcome built with code 4 instead.
                        if (accountAccessor != null && scopes != null) {
                            listener.accountAccessor = accountAccessor;
                            listener.scopes = scopes;
                            // The accessor and scopes are stored on the listener whenever both are
                            // present, but the remote service is requested here only when the
                            // listener's ready flag is already set.
                            if (listener.ready) {
                                listener.client.getRemoteService(accountAccessor, scopes);
                            }
                        } else {
                            Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", new Exception());
                            listener.handleFailure(new ConnectionOutcome(4));
                        }
                    } else {
                        String failure = String.valueOf(result);
                        Log.wtf("SignInCoordinator", "Sign-in succeeded with resolve account failure: " + failure, new Exception());
                        ((SignInCoordinator.SignInConnectionListener)signInClient.callbacks).handleFailure(result);
                    }
                } else {
                    ((SignInCoordinator.SignInConnectionListener)signInClient.callbacks).
                            handleFailure(result);
                }
                // Reached after every branch above, success or failure, so the sign-in client is
                // disconnected once the reply has been handled.
                signInClient.signInApiClient.disconnect();
                break;
            }
            case 1: {
                OnSuccessCompletion completion = (OnSuccessCompletion)this.first;
                // The null check and the call both happen while holding the completion's lock, so
                // they see the same listener.
                synchronized (((OnSuccessCompletion)this.first).lock) {
                    if((SuccessListener)completion.listener != null) {
                        ((SuccessListener)completion.listener).onSuccess(((PlayTask)this.second).getResult());
                    }
                }
                break;
            }
            case 2: {
                PackManager dispatchForSignals = (PackManager)this.second;
                Bundle task = (Bundle)this.first;
                // callLocked runs the bundle update against the state store and returns a boolean;
                // the extractor loop is started only when it returns true.
                if((boolean)dispatchForSignals.stateStore.callLocked(new BundleStateUpdate(dispatchForSignals.stateStore, task))) {
                    ExtractorLooper looper = dispatchForSignals.extractorLooper;
                    TaggedLogger logger = ExtractorLooper.logger;
                    logger.info("Run extractor loop");
                    // compareAndSet lets a single caller own the loop: if another run is already
                    // looping, this one logs a warning and returns without processing tasks.
                    if (looper.looping.compareAndSet(false, true)) {
                        while (true) {
                            ExtractionTask nextTask = null;
                            try {
                                // If fetching throws, nextTask stays null, so the loop ends after
                                // the error is handled instead of retrying.
                                nextTask = looper.taskFinder.findNextTask();
                            } catch (ExtractionException fetchError) {
                                ExtractorLooper.logger.error("Error while getting next extraction task: %s", fetchError.getMessage());
                                // Only a non-negative sessionId is reported to the service and
                                // passed to handleFailure; with a negative one the error is only
                                // logged.
                                if (fetchError.sessionId >= 0) {
                                    looper.serviceProvider.get().reportFailure(fetchError.sessionId);
                                    looper.handleFailure(fetchError.sessionId, fetchError);
                                }
                            }
                            // A null task, whether findNextTask returned none or threw, is the
                            // only way out of the loop.
                            if (nextTask == null) {
                                break;
                            }
                            try {
                                if (nextTask instanceof ChunkExtractionTask) {
                                    looper.chunkExtractor.handle((ChunkExtractionTask) nextTask);
                                    // Each handled task goes straight to the next fetch; the
                                    // instanceof checks are tried in this order and the first
                                    // match wins.
                                    continue;
                                }
                                if (nextTask instanceof SlicePatchTask) {
                                    looper.slicePatcher.handle((SlicePatchTask) nextTask);
                                    continue;
                                }
                                if (nextTask instanceof SliceVerificationTask) {
                                    looper.sliceVerifier.handle((SliceVerificationTask) nextTask);
                                    continue;
                                }
                                if (nextTask instanceof SliceMergeTask) {
                                    looper.sliceMerger.handle((SliceMergeTask) nextTask);
                                    continue;
                                }
                                if (nextTask instanceof PackVerificationTask) {
                                    looper.packVerifier.handle((PackVerificationTask) nextTask);
                                    continue;
                                }
                                if (nextTask instanceof SliceMoveTask) {
                                    looper.sliceMover.handle((SliceMoveTask) nextTask);
                                    continue;
                                }
                                // A task of no listed type is logged and skipped, and the loop
                                // fetches the next one.
                                ExtractorLooper.logger.error("Unknown task type: %s", nextTask.getClass().getName());
                            } catch (Exception taskError) {
                                ExtractorLooper.logger.error("Error during extraction task: %s", taskError.getMessage());
                                // A failing task is reported by its own sessionId and the loop
                                // carries on with the next task rather than stopping.
                                looper.serviceProvider.get().reportFailure(nextTask.sessionId);
                                looper.handleFailure(nextTask.sessionId, taskError);
                            }
                        }
                        // Clearing the flag after the loop lets a later run start a new loop.
                        looper.looping.set(false);
                    } else {
                        logger.warn("runLoop already looping; return");
                    }
                }
                break;
            }
            case 3: {
                BroadcastDelivery signInCallbacks = (BroadcastDelivery)this.second;
                Intent connectionResult = (Intent)this.first;
                // The intent is delivered together with the context stored on the same
                // BroadcastDelivery.
                signInCallbacks.listener.onReceive(signInCallbacks.context, connectionResult);
                break;
            }
            default: {
                OnFailureCompletion completion = (OnFailureCompletion)this.first;
                // Two locks are taken in order: the completion's lock around the listener check
                // and call, and, nested inside it, the task's own lock held only while reading its
                // stored exception.
                synchronized (((OnFailureCompletion)this.first).lock) {
                    if((FailureListener)completion.listener != null) {
                        FailureListener listener = (FailureListener)completion.listener;
                        TaskImpl cancellationSignal = (TaskImpl)this.second;
                        Exception exception;
                        synchronized (cancellationSignal.lock) {
                            exception = cancellationSignal.exception;
                        }
                        listener.onFailure(exception);
                    }
                }
                break;
            }
        }
    }
}
