/*
 * Runs a focus service's startup as a single Task. For the manual service it initializes first,
 * then installs a temporary listener and calls refresh. The Task completes when the first
 * focus-gained, focus-lost or request-failed callback arrives. If init fails, the listener steps
 * are skipped and the returned task fails. For any other service the Task completes at once.
 */
package com.tellalin.wearable.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.wearable.BoseWearableException;
import com.tellalin.wearable.focus.FocusService;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

class FocusServiceLoader
{
    private final FocusService mService;

    FocusServiceLoader(@NonNull FocusService service)
    {
        mService = service;
    }

    Task<Void> run(@NonNull final CancellationToken cancellationToken)
    {
        // At a high level, we do initialization and lock acquisition in a single sequence.
        // However, certain FocusService impls have the option of not requiring any of these steps,
        // in which case we immediately complete.
        if (mService instanceof BoseWearableFocusServiceManual)
        {
            final BoseWearableFocusServiceManual manualService =
                    (BoseWearableFocusServiceManual) mService;
            return manualService.init(cancellationToken)
                    .onSuccessTask(new SuccessContinuation<Void, Void>()
                    {
                        @NonNull
                        @Override
                        public Task<Void> then(@Nullable Void value)
                        {
                            FocusServiceListener listener =
                                    new FocusServiceListener(cancellationToken);
                            // The listener is installed before refresh so that any callback
                            // refresh triggers reaches it.
                            mService.listener(listener);
                            mService.refresh();
                            return listener.task().addOnCompleteListener(
                                    new OnCompleteListener<Void>()
                            {
                                @Override
                                public void onComplete(@NonNull Task<Void> task)
                                {
                                    // Detaches the listener whether the task succeeded, failed or
                                    // was cancelled.
                                    mService.listener(null);
                                }
                            });
                        }
                    });
        }
        else
        {
            // No need to attempt lock acquisition
            return Tasks.forResult(null);
        }
    }

    private static class FocusServiceListener implements FocusService.Listener
    {
        private final TaskCompletionSource<Void> mCompletion;

        FocusServiceListener(@NonNull final CancellationToken token)
        {
            // Tying the source to the token cancels the task when the token is cancelled, instead
            // of leaving it waiting for a focus event.
            mCompletion = new TaskCompletionSource<>(token);
        }

        Task<Void> task()
        {
            return mCompletion.getTask();
        }

        @Override
        public void focusGained()
        {
            // trySetResult lets several callbacks fire safely: only the first completes the task,
            // and later ones are ignored.
            mCompletion.trySetResult(null);
        }

        @Override
        public void focusLost()
        {
            mCompletion.trySetResult(null);
        }

        /**
         * A successful request alone does not end the run; the loader waits for focusGained or
         * focusLost.
         */
        @Override
        public void focusRequestSucceeded()
        {
            // No-op
        }

        @Override
        public void focusRequestFailed(@NonNull BoseWearableException e)
        {
            // A failed request still completes the task successfully, so loading goes on without
            // focus instead of failing.
            mCompletion.trySetResult(null);
        }
    }
}
