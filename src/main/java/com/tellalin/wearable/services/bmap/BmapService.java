package com.tellalin.wearable.services.bmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.wearable.Result;
import com.tellalin.wearable.wearabledevice.ProductAuthenticatorListener;

import java.util.BitSet;

/**
 * BMAP Service
 *
 * <p>This is the main interface that provides access to BMAP functionality, such as
 * Authentication, ANR, CNC and other functionality.
 *
 * <p>The BmapService interface defines the set of commands related to these services, including
 * functions to retrieve product name and version, battery levels, authentication, and more.
 *
 * @see BmapService.Listener
 */
public interface BmapService {
    /**
     * Sets the current listener to receive {@link BmapService} callbacks.
     *
     * <p>The listener will receive the async responses to commands made on the {@link BmapService}.
     *
     * @param listener The current listener to receive callbacks, or {@code null}.
     */
    void listener(@Nullable Listener listener);

    /**
     * Interface of {@link Listener} callbacks for BMAP service query responses.
     */
    interface Listener extends ProductAuthenticatorListener {
        /**
         * Listener invoked with the response for the {@link BmapService#productName()} and
         * {@link BmapService#productName(String)} commands.
         *
         * @param result Device response wrapped in a {@link Result} object. The {@link Result} will
         *               contain either a {@link String}, or alternatively a
         *               {@link BmapException} to clarify what the error was.
         */
        void onProductName(@NonNull Result<String> result);

        /**
         * Listener invoked with the response for the {@link BmapService#productIrk()} command.
         *
         * @param result Device response wrapped in a {@link Result} object. The {@link Result} will
         *               contain either a {@link ProductIrk}, or alternatively a
         *               {@link BmapException} to clarify what the error was.
         */
        void onProductIrk(@NonNull Result<ProductIrk> result);

        /**
         * Function for retrieving call-back updates on Wearable Device BMap version.
         *
         * <p>This method is invoked as a response to a {@link BmapService#bmapVersion()} query to retrieve this device's BMap version string.
         *
         * @param result Device response wrapped in a {@link Result} object. The {@link Result} will
         *               contain either a {@link String}, or alternatively a
         *               {@link BmapException} to clarify what the error was.
         */
        void onBmapVersion(@NonNull Result<String> result);

        /**
         * Function for retrieving call-back updates on Wearable Device Battery Level.
         *
         * <p>This method is invoked as a response to the {@link BmapService#batteryLevel()} query to retrieve the Wearable Device Battery Level value.
         *
         * @param result Device response wrapped in a {@link Result} object. The {@link Result} will
         *               contain either a {@link Integer}, or alternatively a
         *               {@link BmapException} to clarify what the error was.
         */
        void onBatteryLevel(@NonNull Result<Integer> result);

        /**
         * Listener invoked with the BMAP Feature Blocks supported by the Wearable Device.
         *
         * <p>This method returns with a call-back with a {@link BitSet} that can be used to determine if the device supports a specific Feature Block.
         *
         * @param result Device response on a {@link BmapService#allFunctionBlocks()} request, delivered to your listener implementation via the {@link Result} parameter. The {@link Result} will contain either a {@link BitSet} indication with the function blocks supported, or alternatively a {@link BmapException} to clarify what the error was.
         */
        void onAllFunctionBlocks(@NonNull Result<BitSet> result);

        /**
         * Listener invoked with the response for the {@link BmapService#anr()} command.
         *
         * @param result Device response wrapped in a {@link Result} object. The {@link Result} will
         *               contain either a {@link AnrInformation} object, or alternatively a
         *               {@link BmapException} to clarify what the error was.
         */
        void onAnr(@NonNull Result<AnrInformation> result);

        /**
         * Listener invoked with the response for the {@link BmapService#cnc()} command.
         *
         * @param result Device response wrapped in a {@link Result} object. The {@link Result} will
         *               contain either a {@link CncValue} object, or alternatively a
         *               {@link BmapException} to clarify what the error was.
         */
        void onCnc(@NonNull Result<CncValue> result);

        /**
         * Listener invoked with the response for the {@link BmapService#guid()} command.
         *
         * @param result Device response, which is either a GUID string OR a BmapException indicating
         *               what went wrong.
         */
        void onGuid(@NonNull Result<String> result);
    }

    /**
     * List the BMAP Feature Blocks supported by the Wearable Device.
     *
     * <p>The device response will return the BMAP Feature Blocks supported by the connected Wearable Device as a {@link BitSet}.
     *
     * @see BmapService.Listener#onAllFunctionBlocks(Result)
     */
    void allFunctionBlocks();

    /**
     * Requests the current ANR mode setting on the Wearable Device.
     *
     * @see BmapService.Listener#onAnr(Result)
     */
    void anr();

    /**
     * Sets the ANR value on the Wearable Device.
     *
     * @param mode The desired ANR mode to be set on the Wearable Device.
     * @see BmapService.Listener#onAnr(Result)
     */
    void anr(@NonNull AnrMode mode);

    /**
     * Requests the current battery level of the Wearable Device.
     *
     * @see BmapService.Listener#onBatteryLevel(Result)
     */
    void batteryLevel();

    /**
     * Request the BMAP Supported version from the connected Wearable Device.
     *
     * <p>This method will produce a call-back to {@link BmapService.Listener#onBmapVersion(Result)} with a {@link String} representing the current BMAP Version used by the Wearable Device.
     *
     * @see BmapService.Listener#onBmapVersion(Result)
     */
    void bmapVersion();

    /**
     * Sends the Cloud challenge command.
     *
     * @param guid  The GUID that must be used for the cloud challenge
     * @param nonce The nonce that must be used for the cloud challenge
     * @see BmapService.Listener#onChallenge(Result)
     */
    void challenge(@NonNull String guid, @NonNull String nonce);

    /**
     * Requests the current Custom Noise Cancelling value on the Wearable Device.
     *
     * @see BmapService.Listener#onCnc(Result)
     */
    void cnc();

    /**
     * Sets the Custom Noise Cancelling value to the desired step.
     *
     * @param step    The desired step to be used.
     * @param enabled Whether to enable the Custom Noise Cancelling on the Wearable Device.
     * @see BmapService.Listener#onCnc(Result)
     */
    void cnc(int step, boolean enabled);

    /**
     * Sends the ECDHE public key to the Wearable Device.
     *
     * @param publicKeyX The ECDHE Public Key X value to be used during the process.
     * @param publicKeyY The ECDHE Public Key Y value to be used during the process.
     * @see BmapService.Listener#onEcdhePublicKey(Result)
     */
    void ecdhePublicKey(@NonNull String publicKeyX, @NonNull String publicKeyY);

    /**
     * Requests the GUID of the Wearable Device.
     *
     * @see BmapService.Listener#onGuid(Result)
     */
    void guid();

    /**
     * Returns whether or not this service supports secure commands.
     *
     * @return {@code true} if the Wearable Device is secure capable; {@code false} otherwise.
     */
    boolean isSecure();

    /**
     * Sends a Rotating Public Key to the Wearable Device.
     *
     * @param keyX The Rotating Public Key X value to be used.
     * @param keyY The Rotating Public Key Y value to be used.
     * @param type The type of information requested.
     * @see Listener#onRotatingPublicKey(Result)
     */
    void rotatingPublicKey(@NonNull String keyX, @NonNull String keyY, @NonNull String type);

    /**
     * Requests the Product name.
     *
     * @see BmapService.Listener#onProductName(Result)
     */
    void productName();

    /**
     * Requests the Product IRK of the Wearable Device.
     *
     * @see BmapService.Listener#onProductIrk(Result)
     */
    void productIrk();

    /**
     * Sends a signed Product name to the Wearable Device.
     *
     * @see BmapService.Listener#onProductName(Result)
     */
    void productName(@NonNull String editedName);
}
