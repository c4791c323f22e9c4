package com.tellalin.wearable.sensordata;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.wearable.services.wearablesensor.SensorType;

/**
 * Represents sensor data.
 * <p>
 * Contains optional information related to the source sensor,
 * such as timestamp, sensor type, vectors, quaternions, and corresponding accuracies and biases.
 * All the information of the instance depends on the sensor type that generated the data.
 */
public interface SensorValue {

    /**
     * Returns the sensor type for these values.
     *
     * @return {@link SensorType} instance for these values.
     */
    @NonNull
    SensorType sensorType();

    /**
     * Returns the timestamp of the sensor data.
     *
     * @return device-dependent timestamp.
     */
    int timestamp();

    /**
     * Returns the {@link Vector} represented in this instance, if any.
     *
     * @return vector represented, if any.
     */
    @Nullable
    Vector vector();

    /**
     * Returns the array of values represented in this {@link SensorValue} object.
     * <p>
     * Values must be returned in a consistent way, in a fixed order for each sensor type.
     *
     * @param values the array used to write the requested values.
     * @param offset the start offset in the output array for writing the values.
     * @return {@code true} if vector data was written, {@code false} otherwise.
     */
    boolean vector(@NonNull float[] values, int offset);

    /**
     * Returns the values of the {@link VectorAccuracy} represented in this instance, if any.
     *
     * @return accuracy values represented, if any.
     */
    @Nullable
    VectorAccuracy vectorAccuracy();

    /**
     * Returns the bias of the data represented in this instance, if any.
     *
     * @return bias represented, if any.
     */
    @Nullable
    Vector bias();

    /**
     * Returns the array of values represented in the bias object in this {@link SensorValue} object.
     * <p>
     * Values must be returned in a consistent way, in a fixed order for each sensor type.
     *
     * @param values the array used to write the requested values.
     * @param offset the start offset in the output array for writing the values.
     * @return {@code true} if vector bias data was written, {@code false} otherwise.
     */
    boolean bias(@NonNull float[] values, int offset);

    /**
     * Returns the normalized device orientation quaternion represented in this instance, if any.
     *
     * @return normalized quaternion represented, if any.
     */
    @Nullable
    Quaternion quaternion();

    /**
     * Returns the array of values represented in the quaternion object in this {@link SensorValue} object.
     * <p>
     * Values must be returned in a consistent way, in a fixed order for each sensor type.
     *
     * @param values the array used to write the requested values.
     * @param offset the start offset in the output array for writing the values.
     * @return {@code true} if quaternion data was written, {@code false} otherwise.
     */
    boolean quaternion(@NonNull float[] values, int offset);

    /**
     * Returns the device orientation quaternion accuracy represented in this instance, if any.
     *
     * @return quaternion accuracy value.
     */
    @Nullable
    QuaternionAccuracy quaternionAccuracy();

    /**
     * Returns the array of values represented in the quaternion accuracy object in this {@link SensorValue} object.
     * <p>
     * Values must be returned in a consistent way, in a fixed order for each sensor type.
     *
     * @param values the array used to write the requested values.
     * @param offset the start offset in the output array for writing the values.
     * @return {@code true} if quaternion accuracy data was written, {@code false} otherwise.
     */
    boolean quaternionAccuracy(@NonNull float[] values, int offset);
}
