package com.motorola.msp.service;

// Progress from MspService to a screen: one call per status event.
interface ICallback {
    void statusUpdate(int statusEvent, String statusString, String statusString2, long statusLong);
}
