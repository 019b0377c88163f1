package com.motorola.msp;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int msp_notify=0x7f020000;
        public static final int mspagent_90=0x7f020001;
        public static final int msprapiddeploymentclient_90=0x7f020002;
        public static final int msptasklist_90=0x7f020003;
    }
    public static final class id {
        public static final int DecodeStatus=0x7f060011;
        public static final int ScanInstruction=0x7f060010;
        public static final int button1=0x7f06000e;
        public static final int clientVersion=0x7f060000;
        public static final int clientVersionText=0x7f060001;
        public static final int deviceClass=0x7f060006;
        public static final int deviceClassText=0x7f060007;
        public static final int model=0x7f060002;
        public static final int modelText=0x7f060003;
        public static final int os=0x7f060004;
        public static final int osText=0x7f060005;
        public static final int password_edit=0x7f06000f;
        public static final int text1=0x7f06000c;
        public static final int text2=0x7f06000d;
        public static final int uuid1=0x7f060008;
        public static final int uuid1Text=0x7f060009;
        public static final int uuid2=0x7f06000a;
        public static final int uuid2Text=0x7f06000b;
    }
    public static final class layout {
        public static final int clientinfo=0x7f030000;
        public static final int menu=0x7f030001;
        public static final int monitor=0x7f030002;
        public static final int packagedetail=0x7f030003;
        public static final int password=0x7f030004;
        public static final int rddecode=0x7f030005;
    }
    public static final class raw {
        public static final int beep=0x7f040000;
    }
    public static final class string {
        public static final int agent_name=0x7f05000b;
        public static final int agentmenu_name=0x7f050001;
        public static final int agentmonitor_name=0x7f050004;
        public static final int clientinfo_name=0x7f05000d;
        public static final int empty_value=0x7f05000c;
        public static final int loglist_name=0x7f050008;
        public static final int packagedetail_name=0x7f050007;
        public static final int packagelist_name=0x7f050005;
        public static final int rd_name=0x7f05000a;
        public static final int rdmenu_name=0x7f050000;
        public static final int rdmonitor_name=0x7f050009;
        public static final int rdscan_name=0x7f050002;
        public static final int serviceui_name=0x7f050003;
        public static final int tasklist_name=0x7f050006;
        public static final int waiting=0x7f05000e;
    }
}
