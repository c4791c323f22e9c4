/*
 * Reads a fixed sequence of BMAP properties from a device and assembles them into one
 * DeviceProperties result. run first initialises the service, then registers this object as its
 * listener and asks for the protocol version. Each callback stores its value in the shared builder
 * and issues the next request, so the reads happen strictly one after another: version, function
 * blocks, GUID, product name, CNC, ANR, battery level. The completion source shared by the
 * callbacks ends the chain, and completing it unregisters the listener.
 */
package com.tellalin.wearable.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.wearable.Result;
import com.tellalin.wearable.impl.bmap.BmapDeviceProperties;
import com.tellalin.wearable.impl.bmap.BmapServiceImpl;
import com.tellalin.wearable.services.bmap.AnrInformation;
import com.tellalin.wearable.services.bmap.BaseBmapListener;
import com.tellalin.wearable.services.bmap.CncValue;
import com.tellalin.wearable.wearabledevice.DeviceProperties;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.BitSet;

class BmapServiceLoader extends BaseBmapListener {
    @NonNull
    private final BmapServiceImpl mService;
    /**
     * Null until init succeeds; the callbacks dereference it, so they must fire only after run has
     * created it.
     */
    @Nullable
    private TaskCompletionSource<DeviceProperties> mCompletion;
    /**
     * Collects values across the callbacks; it is never reset, so one loader produces one result.
     */
    @NonNull
    private final BmapDeviceProperties.Builder mBuilder;
    /**
     * Kept from run for the optional CNC notification request in onDataRead.
     */
    @NonNull
    private CancellationToken mCancellationToken;

    BmapServiceLoader(@NonNull BmapServiceImpl service) {
        mService = service;
        mBuilder = new BmapDeviceProperties.Builder();
    }

    /**
     * When the token is already cancelled, a cancelled task is returned without touching the
     * service. The completion source is bound to the same token, so a later cancellation cancels
     * the returned task even partway through the chain.
     */
    Task<DeviceProperties> run(@NonNull final CancellationToken cancellationToken) {
        if (cancellationToken.isCancellationRequested()) {
            return Tasks.forCanceled();
        }
        mCancellationToken = cancellationToken;
        return mService.init(cancellationToken)
                .onSuccessTask(new SuccessContinuation<Void, DeviceProperties>() {
                    @NonNull
                    @Override
                    public Task<DeviceProperties> then(@Nullable Void v) {
                        mCompletion = new TaskCompletionSource<>(cancellationToken);
                        // Registering before the first request ensures that the version reply
                        // reaches onBmapVersion.
                        mService.listener(BmapServiceLoader.this);
                        mService.bmapVersion();
                        // Clearing the listener on every outcome, including cancellation, keeps
                        // late replies from reaching this loader.
                        return mCompletion.getTask().addOnCompleteListener(new OnCompleteListener<DeviceProperties>() {
                            @Override
                            public void onComplete(@NonNull Task<DeviceProperties> task) {
                                mService.listener(null);
                            }
                        });
                    }
                });
    }

    @Override
    public void onBmapVersion(@NonNull Result<String> bmapVersion) {
        if (bmapVersion.success()) {
            mBuilder.protocolVersion(bmapVersion.value());
            mService.allFunctionBlocks();
        } else {
            // A failed version read ends the chain; trySetException does nothing if the task was
            // already cancelled.
            mCompletion.trySetException((Exception) bmapVersion.error());
        }
    }

    @Override
    public void onAllFunctionBlocks(@NonNull Result<BitSet> bitSetResult) {
        if (bitSetResult.success()) {
            BitSet bitSet = bitSetResult.value();
            // Bit 18 of the function-block set is read as the authentication-support flag.
            mBuilder.authenticationSupported(bitSet.get(18));
            mService.guid();
        } else {
            mCompletion.trySetException((Exception) bitSetResult.error());
        }
    }

    @Override
    public void onGuid(@NonNull Result<String> guid) {
        // A failed GUID read is not fatal: the field stays unset and the chain moves on to the
        // product name.
        if (guid.success()) {
            mBuilder.guid(guid.value());
        }
        mService.productName();
    }

    @Override
    public void onProductName(@NonNull Result<String> product) {
        if (product.success()) {
            mBuilder.productName(product.value());
            mService.cnc();
        } else {
            mCompletion.trySetException((Exception) product.error());
        }
    }

    @Override
    public void onCnc(@NonNull Result<CncValue> cnc) {
        // CNC and ANR failures are skipped in the same way. Failures of the version, function
        // blocks, product name and battery level reads fail the whole result instead.
        if (cnc.success()) {
            mBuilder.cnc(cnc.value());
        }
        mService.anr();
    }

    @Override
    public void onAnr(@NonNull Result<AnrInformation> anr) {
        if (anr.success()) {
            mBuilder.anr(anr.value());
        }
        mService.batteryLevel();
    }

    @Override
    public void onBatteryLevel(@NonNull Result<Integer> result) {
        if (result.success()) {
            mBuilder.batteryLevel(result.value());
            onDataRead();
        } else {
            mCompletion.trySetException((Exception) result.error());
        }
    }

    /**
     * Turns on CNC notifications only when a CNC value was read and it reports more than zero
     * steps. Otherwise an already-completed task is used, so the same listener builds the result
     * either way.
     */
    private void onDataRead() {
        CncValue cnc = mBuilder.cnc();
        Task<Void> task;
        if (cnc != null && cnc.steps() > 0) {
            task = mService.cncNotificationsTask(true, mCancellationToken);
        } else {
            task = Tasks.forResult(null);
        }
        task.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    mCompletion.trySetResult(mBuilder.build());
                } else if (!task.isCanceled()) {
                    mCompletion.trySetException(task.getException());
                }
            }
        });
    }
}
