/*
 * Shows a UDP JPEG stream on a SurfaceView and sends connection states to a caller's Handler as
 * ConnectionState names. connect() stops any running receiver, builds a new UdpFrameReceiver
 * thread, then runs ConnectTask, whose onPostExecute starts that thread on the UI thread. The
 * receiver reports states back through a listener that maps an ordinal to ConnectionState and
 * forwards it to the Handler.
 */
package com.brirazo.dashcam.view.mjpegplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brirazo.dashcam.util.Logger;

public class LiveViewUDP extends SurfaceView implements SurfaceHolder.Callback
{
    /**
     * Order matters: the receiver sends ordinals and startThread maps them back with values(), so
     * reordering entries changes which state a number means.
     */
    public enum ConnectionState
    {
        DISCONNECTED,
        CONNECTION_PROGRESS, // In progress
        CONNECTED,
        CONNECTION_ERROR,    // Connection error
        STOPPING_PROGRESS    // Stopping
	}

    private SurfaceHolder holder;
    private UdpFrameReceiver frameThread = null;
    private boolean connected = false;
    private Handler handler;
    private ConnectionState state;
    private ConnectTask connectTask;

    public LiveViewUDP(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        holder = getHolder();
        holder.addCallback(this);
        state = ConnectionState.DISCONNECTED;
        setKeepScreenOn(true);
    }

    /**
     * If a receiver exists, stop() nulls the field, so the recursive call builds the new one. The
     * listener runs on the receiver's thread, not the UI thread.
     */
    private void startThread(boolean live, String ip)
    {
        Logger.debugTagged("State : ","Set Thread",true);
        if (frameThread == null) {
            frameThread = new UdpFrameReceiver(holder, live, this, ip);

            frameThread.stateListener = (int stateType) -> {
                state = ConnectionState.values()[stateType];
                notifyState();
                Logger.debugTagged("state", state.toString(), true);
            };
        } else {
            stop();
            this.startThread(live, ip);
        }
    }

    private void notifyState() {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.obj = state.toString();
            handler.sendMessage(msg);
        }
    }

    /**
     * Closing the socket ends the receiver's loop, and join() waits for it, retrying if
     * interrupted. cancel(true) keeps a pending ConnectTask from reaching onPostExecute and
     * starting a dropped thread.
     */
    public void stop()
    {
        Logger.debugTagged("State : ","stop",true);
        if (frameThread != null) {
            frameThread.close();

            boolean retry = true;
            while (retry) {
                try {
                    frameThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            frameThread = null;
        }

        try {
            if (connectTask != null) {
                connectTask.cancel(true);
            }
            connected = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * stop() clears connected, so a new receiver and task are normally created on each call.
     */
    public void connect(boolean live, Handler h, String ip)
    {
        state = ConnectionState.CONNECTION_PROGRESS;
        notifyState();

        handler = h;
        this.stop();
        if (!connected) {
            startThread(live, ip);
            connectTask = new ConnectTask();
            connectTask.execute();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class ConnectTask extends AsyncTask<String, Void, Void>
    {

        @Override
        protected Void doInBackground(String... url)
        {
            try
            {
                connected = true;
                state = ConnectionState.CONNECTED;
            }
            catch (Exception e)
            {
                state = ConnectionState.CONNECTION_ERROR;
                notifyState();
            }
            return null;
        }

        public void notifyState() {
            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.obj = state.toString();
                handler.sendMessage(msg);
            }
        }

        @Override
        protected void onPostExecute(Void result)
        {
            if (state == ConnectionState.CONNECTED) {
                Logger.debugTagged("LiveViewUDP","connected",true);
                // A Thread can be started only once, which is why connect() builds a new receiver
                // each time.
                frameThread.start();
                notifyState();
                connected = false;
            }
        }
    }

    /**
     * Only valid after connect(), since frameThread is null before that.
     */
    public void setDisplayMode(int mode)
    {
        frameThread.displayMode = mode;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (frameThread != null) {
            // setViewSize takes the holder lock that drawing also holds, so sizes do not change
            // mid-draw.
            frameThread.setViewSize(width, height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (frameThread != null) {
            frameThread.setViewSize(this.getWidth(), this.getHeight());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * The int is a ConnectionState ordinal.
     */
    interface StateListener {
        void onStateChange(int state);
    }
}
