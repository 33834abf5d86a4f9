package com.dorsazo.library.ota;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class OTAHandlerBase implements OTA{

    /**
     * The cast keeps 0xFF in a byte, where it reads as -1 when signed. mActiveApp holds this value
     * as a byte.
     */
    public static final byte ACTIVE_APP_NO_CHANGE = (byte)0x0FF;

    /**
     * A 6-byte key fits in the low 48 bits of a long, so -1 cannot equal any non-negative key
     * value.
     */
    public static final long NO_SECURITY_KEY = -1;

    public static final int SECURITY_KEY_SIZE = 6;

    protected final Context mContext;

    protected final BluetoothGattCharacteristic mOtaCharacteristic;

    protected final String mFilepath;

    protected byte mActiveApp;

    protected long mSecurityKey;

    /**
     * This stays true until setPrepareFileWriteEnabled(false) is called.
     */
    protected boolean mPrepareFileWriteEnabled = true;

    protected int mProgressBarPosition;

    private final OTAFUHandlerCallback mParent;

    /**
     * Work posted here runs on the main thread, whichever thread posts it.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Public constructor
     * @param context application context
     * @param otaCharacteristic the OTA Characteristic
     * @param filepath the file path of the binary file
     * @param parent the parent class, implementing the OTAFUHandlerCallback interface
     */
    public OTAHandlerBase(Context context, BluetoothGattCharacteristic otaCharacteristic,
                   byte activeApp, long securityKey,
                   final String filepath,  OTAFUHandlerCallback parent){
        // No argument is null-checked here. A null parent only fails later, in
        // isSecondFileUpdateNeeded or storeAndReturnDeviceAddress.
        mContext = context;
        mOtaCharacteristic = otaCharacteristic;
        mActiveApp = activeApp;
        mSecurityKey = securityKey;
        this.mFilepath = filepath;
        mParent = parent;
    }

    /**
     * Internal method. Override in derived classes
     */
    protected void setFileUpgradeStarted(boolean started) {
    };

    /**
     * Internal method. Starts the OTA update. Implemented in derived classes
     */
    abstract void startOTA() throws CustomFileReader_v1.InvalidFileFormatException;

    @Override
    public void setPrepareFileWriteEnabled(boolean enabled) {
        mPrepareFileWriteEnabled = enabled;
    }

    @Override
    public void setProgressBarPosition(int position){
        mProgressBarPosition = position;
    }

    /**
     * This always asks the parent callback, so the answer can change between calls.
     */
    protected boolean isSecondFileUpdateNeeded(){
        return mParent.isSecondFileUpdateNeeded();
    }

    protected String storeAndReturnDeviceAddress(){
        return mParent.saveAndReturnDeviceAddress();
    }

}
