/*
 * Talks BMAP over one GATT characteristic. The constructor finds the service and picks the secure
 * characteristic if present, otherwise the unsecure one. Each request method builds a BMAP message
 * with a block helper and sends it through write, which prepends a one-byte segment header.
 * Notifications are reassembled by the shared BmapParser, and each complete message goes to
 * Parser.parse with the current listener. init asks the GATT layer to listen on the chosen
 * characteristic and close stops it. notificationTask uses its own listener and parser to turn one
 * notification-block reply into a Task.
 */
package com.tellalin.wearable.impl.bmap;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.blecore.BaseGattListener;
import com.tellalin.blecore.GattOperationException;
import com.tellalin.blecore.Logger;
import com.tellalin.blecore.SerializedGatt;
import com.tellalin.blecore.Service;
import com.tellalin.blecore.util.Util;
import com.tellalin.wearable.services.bmap.AnrMode;
import com.tellalin.wearable.services.bmap.BmapService;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Queue;
import java.util.UUID;

/**
 * Basic BMAP service support. Allows modification of wearable device settings.
 */
public class BmapServiceImpl extends Service implements BmapService {

    private static final UUID UUID_SERVICE = Util.btUuid("FEBE");
    private static final UUID UUID_SECURE = UUID.fromString("C65B8F2F-AEE2-4C89-B758-BC4892D6F2D8");
    private static final UUID UUID_UNSECURE = UUID.fromString("D417C028-9818-4354-99D1-2AC09D074591");

    private final BluetoothGattService mService;
    private final BluetoothGattCharacteristic mCharacteristic;

    /**
     * Keeps segment state across notifications; its queue is drained by parseMessages after every
     * append.
     */
    private final BmapParser mPacketizer = new BmapParser();
    /**
     * Can be replaced at any time through listener(); while it is null, incoming messages are
     * still parsed out but dropped.
     */
    private BmapService.Listener mListener;

    /**
     * Initialize BMAP service.
     *
     * @param gatt  GATT interface.
     */
    public BmapServiceImpl(@NonNull SerializedGatt gatt) {
        // The constructor throws when the device has no BMAP service, so every constructed
        // instance has mService set.
        super(gatt, UUID_SERVICE);

        mService = gatt.getService(UUID_SERVICE);
        if (mService == null) {
            throw new IllegalArgumentException("Service " + UUID_SERVICE + " not found");
        }

        // The secure characteristic wins when both exist; isSecure later reports which one was
        // chosen by comparing UUIDs.
        BluetoothGattCharacteristic characteristic = mService.getCharacteristic(UUID_SECURE);
        characteristic = characteristic == null ? mService.getCharacteristic(UUID_UNSECURE) : characteristic;
        mCharacteristic = characteristic;
    }

    /**
     * Enables notifications on the chosen characteristic; the returned task fails if listen fails.
     */
    public Task<Void> init(@NonNull CancellationToken cancellationToken) {
        return enableNotifications(true, cancellationToken);
    }

    public Task<Void> close(@NonNull CancellationToken cancellationToken) {
        return enableNotifications(false, cancellationToken);
    }

    @Override
    public boolean isSecure() {
        return UUID_SECURE.equals(mCharacteristic.getUuid());
    }

    @Override
    public void listener(@Nullable BmapService.Listener listener) {
        mListener = listener;
    }

    /**
     * Each request is fire-and-forget: the reply arrives later through onCharacteristicChanged and
     * reaches the matching listener callback, for example onRotatingPublicKey for the
     * authentication block.
     */
    @Override
    public void bmapVersion() {
        write(ProductInfo.bmapVersion());
    }

    @Override
    public void guid() {
        write(ProductInfo.guid());
    }

    @Override
    public void allFunctionBlocks() {
        write(ProductInfo.allFunctionBlocks());
    }

    @Override
    public void productName() {
        write(Settings.productName());
    }

    @Override
    public void productName(@NonNull String name) {
        write(Settings.productName(name));
    }

    @Override
    public void cnc() {
        write(Settings.cnc());
    }

    @Override
    public void cnc(int step, boolean enabled) {
        write(Settings.cnc(step, enabled));
    }

    @Override
    public void anr() {
        write(Settings.anr());
    }

    @Override
    public void anr(@NonNull AnrMode mode) {
        write(Settings.anr(mode));
    }

    @Override
    public void batteryLevel() {
        write(Status.batteryLevel());
    }

    @Override
    public void rotatingPublicKey(@NonNull String guid, @NonNull String ts, @NonNull String key) {
        write(Authentication.rotatingPublicKey(guid, ts, key));
    }

    @Override
    public void challenge(@NonNull String nonce, @NonNull String secret) {
        write(Authentication.challenge(nonce, secret));
    }

    @Override
    public void ecdhePublicKey(@NonNull String guid, @NonNull String publicKey) {
        write(Authentication.ecdhePublicKey(guid, publicKey));
    }

    @Override
    public void productIrk() {
        write(Authentication.productIrk());
    }

    /**
     * Prefixes 0x00, the same header value that BmapParser.isLastSegment treats as a final
     * segment; the 4-byte product IRK request goes out as 5 bytes.
     */
    void write(@NonNull byte[] message) {
        final byte[] buf = new byte[message.length + 1];
        buf[0] = 0x00;
        System.arraycopy(message, 0, buf, 1, message.length);
        // Always addressed to mCharacteristic's UUID, so secure and unsecure devices share one
        // code path.
        writeValue(UUID_SERVICE, mCharacteristic.getUuid(), buf);
    }

    @Override
    protected void onCharacteristicChanged(@NonNull UUID serviceUuid,
                                           @NonNull UUID characteristicUuid,
                                           @Nullable byte[] value) {
        // Other characteristics of the service are ignored before parsing, so their bytes never
        // enter the parser buffer.
        if (!mCharacteristic.getUuid().equals(characteristicUuid)) {
            return;
        }
        Logger.d(Logger.Topic.TRAFFIC, Util.bytesToHexString(value));
        // A segment whose header is not final is only buffered; nothing is queued until the last
        // segment arrives.
        mPacketizer.append(value);
        parseMessages();
    }

    private void parseMessages() {
        byte[] packet;
        Queue<byte[]> packets = mPacketizer.packetQueue();
        // Read once, so a listener change in the middle of the loop cannot split one batch across
        // two listeners.
        BmapService.Listener listener = mListener;

        // The queue is drained even with no listener, so stale messages are not delivered to a
        // listener set later.
        while ((packet = packets.poll()) != null) {
            if (listener != null) {
                Parser.parse(packet, listener);
            }
        }
    }

    /**
     * Construct a new task to register GATT listener to receive messages from BMAP service.
     *
     * @param updateMode Start or stop notifications request.
     * @param block Requested function block ID.
     * @param payload Message payload.
     * @param cancellationToken Cancellation token.
     * @return Task encapsulating listener registration.
     */
    private Task<Void> notificationTask(@NonNull Notification.UpdateMode updateMode,
                                        byte block,
                                        @NonNull byte[] payload,
                                        @NonNull CancellationToken cancellationToken) {
        // Bound to the token, so cancelling it cancels the task and also triggers the listener
        // removal below.
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>(cancellationToken);

        // A private parser, so this listener reassembles replies without touching mPacketizer's
        // buffer or queue.
        final BmapParser parser = new BmapParser();
        BaseGattListener listener = new BaseGattListener() {
            @Override
            public void onCharacteristicWriteFailure(@NonNull UUID serviceUuid,
                                                     @NonNull UUID characteristicUuid,
                                                     int status) {
                // Only a write failure on this service and characteristic fails the task; failures
                // of other GATT writes are ignored.
                if (serviceUuid.equals(mService.getUuid()) && characteristicUuid.equals(mCharacteristic.getUuid())) {
                    source.trySetException(new GattOperationException(serviceUuid, characteristicUuid, status));
                }
            }

            @Override
            public void onCharacteristicChanged(@NonNull UUID serviceUuid,
                                                @NonNull UUID characteristicUuid,
                                                @Nullable byte[] value) {
                if (serviceUuid.equals(mService.getUuid()) && characteristicUuid.equals(mCharacteristic.getUuid())) {
                    parser.append(value);
                    Queue<byte[]> messages = parser.packetQueue();
                    byte[] msg;

                    while ((msg = messages.poll()) != null) {
                        ByteBuffer message = ByteBuffer.wrap(msg, 0, msg.length);

                        // A message shorter than the four-byte header has nothing to parse; the
                        // messages still queued are left unpolled.
                        if (message.capacity() < 4) {
                            break;
                        }

                        // true means the message was a by-function status or error and has already
                        // been used to complete the task.
                        if (Notification.parseByFunction(message, source)) {
                            return;
                        }

                        // Any other complete message also completes the task successfully; later
                        // calls to trySetResult are no-ops.
                        source.trySetResult(null);
                    }
                }
            }
        };

        // Registered before the write, so a fast reply cannot arrive before anyone is listening.
        addListener(listener);

        write(Notification.byFunction(updateMode, block, payload));

        // Runs on success, failure and cancellation alike, so the temporary listener never
        // outlives the task.
        return source.getTask().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                removeListener(listener);
            }
        });
    }

    public Task<Void> cncNotificationsTask(boolean enable, @NonNull CancellationToken cancellationToken) {
        final Notification.UpdateMode updateMode = enable ? Notification.UpdateMode.ENABLE : Notification.UpdateMode.DISABLE;
        // putShort in big-endian order gives the bytes {0x00, 0x20}, so byFunction sends [0x09,
        // 0x03, OP_SET_GET, 4, mode, Settings.BLOCK, 0x00, 0x20].
        final byte[] payload = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort((short) 0x0020).array();
        return notificationTask(updateMode, Settings.BLOCK, payload, cancellationToken);
    }

    private Task<Void> enableNotifications(boolean enable, @NonNull CancellationToken cancellationToken) {
        // The Boolean result of listen is dropped; only success or failure is passed on.
        return listen(mCharacteristic.getUuid(), enable, cancellationToken).continueWith(new Continuation<Boolean, Void>() {
            @Override
            public Void then(@NonNull Task<Boolean> task) {
                // getResult rethrows a failure, so the returned task fails with it.
                task.getResult();
                return null;
            }
        });
    }
}
