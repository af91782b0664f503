package net.rim.device.api.system;

/**
 * Stand-in for the BlackBerry GlobalEventListener, for running the BlackBerry builds in
 * MicroEmulator.
 */
public interface GlobalEventListener {
    public void eventOccurred(long guid, int data0, int data1, Object object0, Object object1);
}
