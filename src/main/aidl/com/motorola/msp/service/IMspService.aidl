package com.motorola.msp.service;

import com.motorola.msp.service.ICallback;

// The commands that the client screens send to MspService.
interface IMspService {
    boolean mspIsServiceReady();
    String mspGetAirbeamSetting(String name);
    String mspClientVersion();
    String mspGetModel();
    String mspGetOS();
    String mspGetUUID();
    int mspIsUIEnabled();
    int mspIsEnterprise();
    void registerStatusCallback(ICallback callback);
    void unregisterStatusCallback(ICallback callback);
    void mspResendLastStatus();
    void mspResetLastStatus();
    String mspGetMessageString(int id, String string, long number);
    void mspGetProvisioningError(int code, out String[] messages);

    int mspIsAgentEnabled();
    int mspIsAgentRunning();
    void mspStartAgent(int n);
    void mspStopAgent();
    void mspCompletePasswordDialog(String password);
    void mspForceCheckin();

    void mspResetBarcodes();
    int mspAddBarcodeData(in byte[] data);
    int mspIsDoneBarcodes();
    String mspGetBarcodeStatus();
    void mspProcessBarcode();
    void mspProcessProfileFromFile(String path);
    void mspOnDemand(int type);
    void mspRestartRD();
    void mspCancelMspOperation();
    int mspTaskCount();
    void ImspSendNotification();
}
