/*
 * Holds process-wide app flags in one lazily created instance: a state byte and a status byte,
 * both starting at 0 and logged when set, plus an enabled flag starting false. Broadcast receivers
 * read state and status to pick which callback to fire.
 */
package com.brirazo.dashcam.state;

import com.brirazo.dashcam.util.Logger;

public class AppState {
    private static AppState instance = null;

    private byte state = 0;
    private byte status = 0;
    private boolean enabled = false;

    private AppState() {
    }

    public static AppState getInstance(){
        if(instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        Logger.debugTagged( "app","state : "+state, true);
        this.state = state;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        Logger.debugTagged("app","setStatus : "+status, true);
        this.status = status;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
