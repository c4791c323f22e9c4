/*
 * Maps each connection state to a fixed integer code; codes are explicit, so they don't follow
 * declaration order.
 */
package unity.bose.com.wearableplugin.unity;

public enum ConnectionStatus {
    Disconnected(0),
    /**
     * Declared second but coded 9, so its ordinal is 1 while getValue returns 9.
     */
    AutoReconnect(9),
    Searching(1),
    Connecting(2),
    SecurePairingRequired(3),
    FirmwareUpdateAvailable(4),
    FirmwareUpdateRequired(5),
    Connected(6),
    Failed(7),
    Cancelled(8);

    private int value;

    ConnectionStatus(int value) {
        this.value = value;
    }

    public int getValue(){
        return this.value;
    }
}
