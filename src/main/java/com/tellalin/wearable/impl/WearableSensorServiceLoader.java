/*
 * Reads the sensor service's descriptive data in a fixed chain and keeps the results. run
 * initializes the service, registers this object as its listener and requests device information.
 * Each update callback then stores its value and requests the next item: sensor information,
 * sensor configuration, gesture information, then gesture configuration. The gesture configuration
 * callback completes the task with this loader, and the listener is cleared when that task
 * finishes. Until its callback arrives, each getter returns an EMPTY constant.
 */
package com.tellalin.wearable.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.wearable.services.wearablesensor.GestureConfiguration;
import com.tellalin.wearable.services.wearablesensor.GestureInformation;
import com.tellalin.wearable.services.wearablesensor.SensorConfiguration;
import com.tellalin.wearable.services.wearablesensor.SensorInformation;
import com.tellalin.wearable.services.wearablesensor.WearableDeviceInformation;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

class WearableSensorServiceLoader extends BaseWearableSensorListener {
  private final BoseWearableSensorService mService;

  /**
   * Each field starts as EMPTY and is replaced only by its own callback.
   */
  private WearableDeviceInformation mDeviceInfo = WearableDeviceInformation.EMPTY;
  private SensorInformation mSensorInfo = SensorInformation.EMPTY;
  private SensorConfiguration mSensorConf = SensorConfiguration.EMPTY;
  private GestureInformation mGestureInfo = GestureInformation.EMPTY;
  private GestureConfiguration mGestureConf = GestureConfiguration.EMPTY;
  /**
   * Set inside run before the listener is registered, so callbacks from that run never see it
   * null.
   */
  private TaskCompletionSource<WearableSensorServiceLoader> mCompletion;

  WearableSensorServiceLoader(@NonNull BoseWearableSensorService service) {
    mService = service;
  }

  Task<WearableSensorServiceLoader> run(@NonNull final CancellationToken cancellationToken) {
    // An already-cancelled token returns a cancelled task without touching the service.
    if (cancellationToken.isCancellationRequested()) return Tasks.forCanceled();
    return mService
        .init(cancellationToken)
        .onSuccessTask(new SuccessContinuation<Void, WearableSensorServiceLoader>() {
          @NonNull
          @Override
          public Task<WearableSensorServiceLoader> then(@Nullable Void unused) {
            // A TaskCompletionSource built with the token cancels its task when the token is
            // cancelled; a later trySetResult then has no effect.
            mCompletion = new TaskCompletionSource<>(cancellationToken);

            // Registered before the first request, so the reply to that request reaches this
            // loader.
            mService.listener(WearableSensorServiceLoader.this);
            mService.requestData(BoseWearableSensorService.UUID_DEVICE_INFORMATION);

            return mCompletion
                .getTask()
                .addOnCompleteListener(new OnCompleteListener<WearableSensorServiceLoader>() {
                  @Override
                  public void onComplete(@NonNull Task<WearableSensorServiceLoader> unused) {
                    // Detaches whether the task succeeded or was cancelled, so later service
                    // events no longer drive the chain.
                    mService.listener(null);
                  }
                });
          }
        });
  }

  WearableDeviceInformation deviceInformation() {
    return mDeviceInfo;
  }

  SensorInformation sensorInformation() {
    return mSensorInfo;
  }

  SensorConfiguration sensorConfiguration() {
    return mSensorConf;
  }

  GestureInformation gestureInformation() {
    return mGestureInfo;
  }

  GestureConfiguration gestureConfiguration() {
    return mGestureConf;
  }

  @Override
  public void onWearableDeviceInformationUpdated(@NonNull WearableDeviceInformation info) {
    mDeviceInfo = info;
    // The value is stored even after cancellation; only the next request is skipped, which ends
    // the chain.
    if (notCancelled()) mService.requestData(BoseWearableSensorService.UUID_SENSOR_INFORMATION);
  }

  @Override
  public void onSensorInformationUpdated(@NonNull SensorInformation info) {
    mSensorInfo = info;
    if (notCancelled()) mService.requestData(BoseWearableSensorService.UUID_SENSOR_CONFIGURATION);
  }

  @Override
  public void onSensorConfiguration(@NonNull SensorConfiguration config) {
    mSensorConf = config;
    if (notCancelled()) mService.requestData(BoseWearableSensorService.UUID_GESTURE_INFORMATION);
  }

  @Override
  public void onGestureInformation(@NonNull GestureInformation info) {
    mGestureInfo = info;
    if (notCancelled()) mService.requestData(BoseWearableSensorService.UUID_GESTURE_CONFIGURATION);
  }

  @Override
  public void onGestureConfiguration(@NonNull GestureConfiguration config) {
    mGestureConf = config;
    // No cancellation check is needed here, because trySetResult is ignored once the task is
    // cancelled.
    mCompletion.trySetResult(this);
  }

  private boolean notCancelled() {
    // Reads the completion task, which the token cancels, rather than the token itself.
    return !mCompletion.getTask().isCanceled();
  }
}
