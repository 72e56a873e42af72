package v2;

/**
 * The controller's frames as JavaParserBLEData reports them to the link services.
 */
public interface BleProtocolCallback {
    /** A pointer or write-progress event: type, then the 0..4095 y and x. */
    void onProgress(int type, int y, int x);

    void onSwitchAndroid();

    void onResumeSignal();

    void onPauseSignal();

    void onStopSignal();

    void onFunKey(short keyCode, String icon);

    void onHideMouse(int type);

    void onNormalKey(short keyCode, String icon);

    void onSynConfigSuccess();

    void onDownloadServerConfig();

    void onRoller();

    void onHandlerKeyIconName(int keyCode, String icon);

    void onMouseWeight();

    void onBluetoothKeyboardInit();

    void onConfigRotateResult();

    void onWriteSynConfig();

    void onWriteConfig();

    void onSendText(String cmd);

    void onSilentEvent();

    void onMouseKey(short keyCode, String icon);

    void onRetryWriteC0();

    void onRetryWriteConfig();
}
