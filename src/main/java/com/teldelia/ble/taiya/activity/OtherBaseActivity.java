package com.teldelia.ble.taiya.activity;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.teldelia.ble.taiya.ExampleApplication;
import com.teldelia.ble.taiya.provider.DevicesProvider;

/**
 * Base of the screens that talk to the receiver: observes DevicesProvider, connects the app's link
 * and writes to it.
 */
public abstract class OtherBaseActivity extends Activity {
    private ContentObserver observer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                onDataChange(uri);
            }
        };
        getContentResolver().registerContentObserver(DevicesProvider.DevicesColumns.CONTENT_URI, true, observer);
        ExampleApplication.getInstance().getBleManager().connect();
    }

    /** Stops handing DevicesProvider's changes to onDataChange. */
    public void OffObserver() {
        if (observer != null) {
            getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    @Override
    protected void onDestroy() {
        OffObserver();
        super.onDestroy();
    }

    public abstract Context getContext();

    public abstract void onDataChange(Uri uri);

    protected abstract void onSettingChange();

    public void displayToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /** Hands the bytes to the link as they are. */
    public void writeByte(byte[] bytes) {
        ExampleApplication.getInstance().getBleManager().write(bytes);
    }

    /**
     * Wraps the order in a frame: header FC, the order's length + 1, the order, then the xor of
     * every byte before it. The study order {6, 1} goes out as FC 03 06 01 F8.
     */
    public void writeOrder(byte[] order) {
        byte[] frame = new byte[order.length + 3];
        frame[0] = (byte) 0xFC;
        frame[1] = (byte) (order.length + 1);
        System.arraycopy(order, 0, frame, 2, order.length);
        for (int i = 0; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        writeByte(frame);
    }
}
