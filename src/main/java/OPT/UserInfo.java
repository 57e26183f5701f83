/*
 * JceStruct holding guid bytes, put as stUserInfo in the getGuid packet.
 */
package OPT;

import com.qq.taf.jce.JceStruct;

public final class UserInfo extends JceStruct {
    public byte[] vGUID = null;
}
