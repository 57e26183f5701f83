/*
 * Stand-in for the maker's JCE library, which is not available here: the base class of the
 * protocol structs. Structs travel inside a WUP packet by plain Java serialization.
 */
package com.qq.taf.jce;

import java.io.Serializable;

public abstract class JceStruct implements Serializable {
}
