/*
 * JceStruct carrying guid bytes; the test replies with it under stLoginRsp.
 */
package OPT;

import com.qq.taf.jce.JceStruct;

public final class LoginRsp extends JceStruct {
    public byte[] vGUID = null;
}
