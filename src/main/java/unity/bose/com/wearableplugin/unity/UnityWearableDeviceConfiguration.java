/*
 * Answers enabled-state queries about a device's sensors and gestures for callers that pass
 * integer type codes. Queries only consult the configuration for types the device lists as
 * available. The sample period is reported as an enum ordinal.
 */
package unity.bose.com.wearableplugin.unity;

import com.tellalin.wearable.services.wearablesensor.GestureConfiguration;
import com.tellalin.wearable.services.wearablesensor.GestureType;
import com.tellalin.wearable.services.wearablesensor.SensorConfiguration;
import com.tellalin.wearable.services.wearablesensor.SensorType;

import java.util.List;
import java.util.Set;

public class UnityWearableDeviceConfiguration {
    private List<SensorType> availableSensors;
    private SensorConfiguration sensors;


    private Set<GestureType> availableGestures;
    private GestureConfiguration gestures;

    public UnityWearableDeviceConfiguration(List<SensorType> availableSensors, SensorConfiguration sensors, Set<GestureType> availableGestures, GestureConfiguration gestures) {
        this.availableSensors = availableSensors;
        this.sensors = sensors;
        this.availableGestures = availableGestures;
        this.gestures = gestures;
    }

    public int GetSamplePeriod(){
        // A missing period reports 0, which is also the ordinal of the first period constant.
        if(sensors.enabledSensorsSamplePeriod() == null){
            return 0;
        }
        return sensors.enabledSensorsSamplePeriod().ordinal();
    }


    public boolean GetSensorIsEnabled(int t){
        // The int is narrowed to a byte before lookup, so only its low 8 bits count; 257 resolves
        // to the same type as 1.
        SensorType type = SensorType.fromData((byte)t);
        // Unavailable types report false without consulting the sensor configuration.
        if(availableSensors.contains(type)){
            return sensors.sensorIsEnabled(type);
        }else{
            return false;
        }
    }

    public boolean GetGestureIsEnabled(int t){
        // Same byte narrowing and availability check as sensors.
        GestureType type = GestureType.fromData((byte)t);
        if(availableGestures.contains(type)){
            return gestures.gestureEnabled(type);
        }else{
            return false;
        }
    }
}
