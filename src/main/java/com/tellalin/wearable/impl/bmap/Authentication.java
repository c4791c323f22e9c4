package com.tellalin.wearable.impl.bmap;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.tellalin.wearable.Result;
import com.tellalin.wearable.services.bmap.BmapService;
import com.tellalin.wearable.services.bmap.CloudChallenge;
import com.tellalin.wearable.services.bmap.ProductIrk;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * BMAP authentication function block method constructors and parsers.
 */
final class Authentication {
    // Function block ID
    static final byte BLOCK = 0x12;
    // Functions
    private static final byte ROTATING_PUBLIC_KEY = 0x02;
    private static final byte CHALLENGE = 0x03;
    private static final byte ECDHE_PUBLIC_KEY = 0x04;
    private static final byte PRODUCT_IRK = 0x07;
    // Payload lengths
    private static final int ECDHE_LENGTH = 88;
    private static final int GUID_LENGTH = 16;
    private static final int PRODUCT_IRK_LENGTH = 16;
    private static final int TIMESTAMP_LENGTH = 16;

    private Authentication() {
    }

    /**
     * Construct a rotating public key method with the appropriate
     * header and payload bytes.
     *
     * @param guid            Bose guid.
     * @param timeStamp       Time stamp.
     * @param rotatingKeyData Rotating key.
     * @return A rotating public key method to be sent to the device.
     */
    static byte[] rotatingPublicKey(@NonNull String guid, @NonNull String timeStamp, @NonNull String rotatingKeyData) {
        // BMAP header is [Block, Function, Operator, Length]
        final byte[] rotatingKey = Base64.decode(rotatingKeyData, Base64.NO_WRAP);
        // The length counts characters of guid and timeStamp but the payload holds their UTF-8
        // bytes, so the two agree only for single-byte characters.
        final int len = guid.length() + timeStamp.length() + rotatingKey.length;
        final ByteBuffer buffer = ByteBuffer.allocate(4 + len);
        buffer.put(BLOCK)
                .put(ROTATING_PUBLIC_KEY)
                .put(Parser.OP_SET_GET)
                .put((byte) len)
                .put(guid.getBytes(StandardCharsets.UTF_8))
                .put(timeStamp.getBytes(StandardCharsets.UTF_8))
                .put(rotatingKey);
        return buffer.array();
    }

    /**
     * Construct a challenge method with the appropriate
     * header and payload bytes.
     *
     * @param nonce        Nonce.
     * @param secret       Secret.
     * @return A challenge method to be sent to the device.
     */
    static byte[] challenge(@NonNull String nonce, @NonNull String secret) {
        // BMAP header is [Block, Function, Operator, Length]
        final byte[] encodedNonce = leftPad(nonce, TIMESTAMP_LENGTH).getBytes();
        final byte[] decodedSecret = Base64.decode(secret, Base64.NO_WRAP);
        final int len = encodedNonce.length + decodedSecret.length;
        final ByteBuffer buffer = ByteBuffer.allocate(4 + len);
        buffer.put(BLOCK)
                .put(CHALLENGE)
                .put(Parser.OP_START)
                .put((byte) len)
                .put(encodedNonce)
                .put(decodedSecret);
        return buffer.array();
    }

    /**
     * Construct an ECDHE public key method with the appropriate
     * header and payload bytes.
     *
     * @param guid      Bose guid.
     * @param publicKey public key.
     * @return An ECDHE public key method to be sent to the device.
     */
    static byte[] ecdhePublicKey(@NonNull String guid, @NonNull String publicKey) {
        // BMAP header is [Block, Function, Operator, Length]
        final byte[] publicKeyEncoded = Base64.decode(publicKey, Base64.NO_WRAP);
        final int len = guid.length() + publicKeyEncoded.length;
        final ByteBuffer buffer = ByteBuffer.allocate(4 + len);
        buffer.put(BLOCK)
                .put(ECDHE_PUBLIC_KEY)
                .put(Parser.OP_SET_GET)
                .put((byte) len)
                .put(guid.getBytes(StandardCharsets.UTF_8))
                .put(publicKeyEncoded);
        return buffer.array();
    }

    /**
     * Construct a product IRK method with the appropriate
     * header and payload bytes.
     *
     * @return A product IRK method to be sent to the device.
     */
    static byte[] productIrk() {
        // BMAP header is [Block, Function, Operator, Length]
        return new byte[]{BLOCK, PRODUCT_IRK, Parser.OP_GET, 0x00};
    }

    /**
     * Parse a message received from the BMAP authentication function block.
     *
     * @param message  Serialized BMAP packet.
     * @param listener Listener for authentication events.
     */
    static void parse(@NonNull ByteBuffer message,
                      @NonNull BmapService.Listener listener) {
        // BMAP header is [Block, Function, Operator, Length]
        final byte function = message.get();
        switch (function) {
            case ROTATING_PUBLIC_KEY:
                parseRotatingPublicKey(message, listener);
                break;
            case CHALLENGE:
                parseChallenge(message, listener);
                break;
            case ECDHE_PUBLIC_KEY:
                parseEcdhePublicKey(message, listener);
                break;
            case PRODUCT_IRK:
                parseProductIrk(message, listener);
                break;
            default:
                // Unknown function
                break;
        }
    }

    private static void parseRotatingPublicKey(@NonNull ByteBuffer buf,
                                               @NonNull BmapService.Listener listener) {
        // BMAP header is [Block, Function, Operator, Length]
        final byte operator = buf.get();
        switch (operator) {
            case Parser.OP_STATUS:
                listener.onRotatingPublicKey(Result.success(null));
                break;
            case Parser.OP_ERROR:
                listener.onRotatingPublicKey(Result.<Void>failure(Parser.parseError(buf)));
                break;
            default:
                // Ignore other operators
                break;
        }
    }

    private static void parseChallenge(@NonNull ByteBuffer buf,
                                       @NonNull BmapService.Listener listener) {
        // BMAP header is [Block, Function, Operator, Length]
        final byte operator = buf.get();
        switch (operator) {
            case Parser.OP_ERROR:
                listener.onChallenge(Result.failure(Parser.parseError(buf)));
                break;
            case Parser.OP_RESULT:
                // The response layout is guid (16), timestamp (16), ECDHE key (88), then a
                // signature taking whatever length is left.
                int len = buf.get() & 0xFF;
                // Too short or truncated responses are dropped without notifying the listener.
                if (len < GUID_LENGTH + TIMESTAMP_LENGTH + ECDHE_LENGTH || buf.remaining() < len) {
                    break;
                }
                byte[] guid = new byte[GUID_LENGTH];
                buf.get(guid);
                byte[] ts = new byte[TIMESTAMP_LENGTH];
                buf.get(ts);
                byte[] encodedPublicKey = new byte[ECDHE_LENGTH];
                buf.get(encodedPublicKey);
                // With len 200 the signature is 200 - 16 - 16 - 88 = 80 bytes.
                byte[] encodedSignature = new byte[len - GUID_LENGTH - TIMESTAMP_LENGTH - ECDHE_LENGTH];
                buf.get(encodedSignature);

                String guidResult = guidFromBytes(guid);
                // Strips the left padding that challenge() applies to timestamps.
                String tsResult = trimStart(new String(ts, StandardCharsets.UTF_8));
                // The public key arrives as text and is passed through as a string rather than
                // re-encoded.
                String publicKeyResult = new String(encodedPublicKey, StandardCharsets.UTF_8);
                String signatureResult = Base64.encodeToString(encodedSignature, Base64.NO_WRAP);

                listener.onChallenge(Result.success(
                        new CloudChallenge(guidResult, tsResult, publicKeyResult, signatureResult)));
                break;
            default:
                break;
        }
    }

    private static void parseEcdhePublicKey(@NonNull ByteBuffer buf,
                                            @NonNull BmapService.Listener listener) {
        // BMAP header is [Block, Function, Operator, Length]
        final byte operator = buf.get();
        switch (operator) {
            case Parser.OP_STATUS:
                listener.onEcdhePublicKey(Result.success(null));
                break;
            case Parser.OP_ERROR:
                listener.onEcdhePublicKey(Result.<Void>failure(Parser.parseError(buf)));
                break;
            default:
                // Ignore other operators
                break;
        }
    }

    private static void parseProductIrk(@NonNull ByteBuffer buf,
                                        @NonNull BmapService.Listener listener)
    {
        // BMAP header is [Block, Function, Operator, Length]
        final byte operator = buf.get();
        switch (operator) {
            case Parser.OP_ERROR:
                listener.onProductIrk(Result.<ProductIrk>failure(Parser.parseError(buf)));
                break;
            case Parser.OP_STATUS:
                // A response of len bytes holds a 16-byte guid followed by an IRK of len - 16
                // bytes, which may be empty.
                int len = buf.get() & 0xFF;
                if (len < PRODUCT_IRK_LENGTH || buf.remaining() < len) {
                    break;
                }
                byte[] guid = new byte[PRODUCT_IRK_LENGTH];
                buf.get(guid);
                byte[] irk = new byte[len - PRODUCT_IRK_LENGTH];
                buf.get(irk);
                listener.onProductIrk(Result.success(new ProductIrk(guid, irk)));
                break;
            default:
                // Ignore other operators
                break;
        }
    }

    @NonNull
    static String leftPad(@NonNull String originalString, int length) {
        // Strings already at or past the target length are returned unchanged, never truncated.
        if (length - originalString.length() <= 0) {
            return originalString;
        }
        // For length 16 this builds the format "%1$16s", which right-aligns by padding with
        // spaces.
        return String.format("%1$" + length + "s", originalString);
    }

    @NonNull
    static String trimStart(@NonNull String input) {
        return input.replaceFirst("^\\s+", "");
    }

    @NonNull
    static String guidFromBytes(@NonNull byte[] guid) {
        final String delimiter = "-";
        final StringBuilder hex = new StringBuilder();
        // Produces 8-4-4-4-12 hex groups for a 16-byte input; each byte shows as two lowercase
        // digits because %02x formats a byte's unsigned value.
        for (int i = 0; i < guid.length; i++) {
            hex.append(String.format("%02x", guid[i]));
            if (i == 3 || i == 5 || i == 7 || i == 9) {
                hex.append(delimiter.charAt(0));
            }
        }
        return hex.toString();
    }
}
