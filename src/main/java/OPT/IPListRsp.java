/*
 * JceStruct holding JoinIPInfo entries, each an IP type, APN and address list.
 */
package OPT;

import com.qq.taf.jce.JceStruct;

import java.util.ArrayList;

public final class IPListRsp extends JceStruct {
    public ArrayList<JoinIPInfo> vJoinIPInfo = null;
}
