/*
 * Describes a scanned device to the engine by name, signal strength, address, product type and
 * connection flag, and takes the next sensor or gesture input chosen for it.
 */
package unity.bose.com.wearableplugin.bridging;

import com.tellalin.wearable.services.wearablesensor.GestureType;
import com.tellalin.wearable.services.wearablesensor.SensorType;

/**
 * A discovered device as the engine sees it.
 */
public interface DeviceWearable {
    String getName();

    int getRSSI();

    void setNextSensorInput(SensorType sensor);

    void setNextGestureInput(GestureType gesture);

    boolean getIsConnected();

    String getAddress();

    String getProductType();
}
