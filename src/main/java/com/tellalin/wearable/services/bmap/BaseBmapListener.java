package com.tellalin.wearable.services.bmap;

import androidx.annotation.NonNull;

import com.tellalin.wearable.Result;

import java.util.BitSet;

/**
 * Listener to handle any {@link BmapService} event.
 *
 * <p>Implementing a Listener class allows developers to receive the responses for BMap requests,
 * as well as any returning BMap data. The responses are delivered to the Listener using {@link
 * Result} objects that either wrap the resulting data or provide information about a processing
 * error.
 */
public class BaseBmapListener implements BmapService.Listener {
    /**
     * Code retrieving call-back with the Cloud Challenge response computed by the Wearable Device
     *
     * <p>This value needs to be retrieved from the device if the {@link BmapService#challenge(String,
     * String)} method is used.
     *
     * @param result Device response wrapped in a {@link Result} object. The {@link Result} will
     *               contain either a {@link CloudChallenge} object, or alternatively a
     *               {@link BmapException} to clarify what the error was.
     */
    @Override
    public void onChallenge(@NonNull Result<CloudChallenge> result) {
    }

    /**
     * Listener invoked with the response for the {@link BmapService#ecdhePublicKey(String,
     * String)} command.
     */
    @Override
    public void onEcdhePublicKey(@NonNull Result<Void> result) {
    }

    /**
     * Function for retrieving call-back updates on Wearable Device BMap version.
     *
     * <p>This method is invoked as a response to a {@link BmapService#bmapVersion()}
     * query to retrieve this device's BMap version string.
     *
     * @param result Device response wrapped in a {@link Result} object. The {@link Result} will
     *               contain either a String with the BMap version, or alternatively a
     *               {@link BmapException} to clarify what the error was.
     */
    @Override
    public void onBmapVersion(@NonNull Result<String> result) {
    }

    /**
     * Function for retrieving call-back updates on Wearable Device Battery Level.
     *
     * <p>This method is invoked as a response to the {@link
     * BmapService#batteryLevel()} query to retrieve the Wearable Device Battery Level value.
     *
     * @param result Device response wrapped in a {@link Result} object. The {@link Result} will
     *               contain either an Integer with the battery level, or alternatively a
     *               {@link BmapException} to clarify what the error was.
     */
    @Override
    public void onBatteryLevel(@NonNull Result<Integer> result) {
    }

    /**
     * Listener invoked with the BMAP Feature Blocks supported by the Wearable Device.
     *
     * <p>This method returns with a call-back with a BitSet that can be used to determine if the
     * device supports a specific Feature Block
     *
     * @param result Device response on a {@link BmapService#allFunctionBlocks()} request, delivered
     *               to your listener implementation via the {@link Result} parameter. The {@link
     *               Result} will contain either a BitSet indication with the function blocks
     *               supported, or alternatively a {@link BmapException} to clarify what the error
     *               was.
     */
    @Override
    public void onAllFunctionBlocks(@NonNull Result<BitSet> result) {}

    /**
     * Listener invoked with the response for the {@link BmapService#anr} command.
     *
     * @param result Device response wrapped in a {@link Result} object. The {@link Result} will
     *               contain either a {@link AnrInformation} object, or alternatively a {@link
     *               BmapException} to clarify what the error was.
     */
    @Override
    public void onAnr(@NonNull Result<AnrInformation> result) {
    }

    /**
     * Listener invoked with the response for the {@link BmapService#cnc} command.
     *
     * @param result Device response wrapped in a {@link Result} object. The {@link Result} will
     *               contain either a {@link CncValue} object, or alternatively a {@link
     *               BmapException} to clarify what the error was.
     */
    @Override
    public void onCnc(@NonNull Result<CncValue> result) {
    }

    /**
     * Listener invoked with the response for the {@link BmapService#guid()} command.
     *
     * @param result Device response, which is either a GUID string OR a BmapException indicating
     *               what went wrong.
     */
    @Override
    public void onGuid(@NonNull Result<String> result) {
    }

    /**
     * Listener invoked with the response for the {@link BmapService#productName()} command.
     *
     * @param result Device response wrapped in a {@link Result} object. The {@link Result} will
     *               contain either a string with the product name, or alternatively a {@link
     *               BmapException} to clarify what the error was.
     */
    @Override
    public void onProductName(@NonNull Result<String> result) {
    }

    /**
     * Listener invoked with the response for the {@link BmapService#productIrk()} command.
     *
     * @param result Device response wrapped in a {@link Result} object. The {@link Result} will
     *               contain either a {@link ProductIrk} object, or alternatively a {@link
     *               BmapException} to clarify what the error was.
     */
    @Override
    public void onProductIrk(@NonNull Result<ProductIrk> result) {
    }

    /**
     * Listener invoked with the response for the {@link BmapService#rotatingPublicKey(String,
     * String, String)} command.
     */
    @Override
    public void onRotatingPublicKey(@NonNull Result<Void> result) {
    }
}
