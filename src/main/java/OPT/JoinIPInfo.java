package OPT;

import com.qq.taf.jce.JceStruct;

import java.util.ArrayList;

/**
 * One list of proxy addresses ("host:port") of one IP type for one APN.
 */
public final class JoinIPInfo extends JceStruct {
    public int eIPType = 0;
    /**
     * Protocol APN number; WupPacketHelper.convertApnType maps it to a list index.
     */
    public int eApnType = 0;
    public ArrayList<String> vIPList = null;
}
