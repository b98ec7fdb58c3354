// Stand-in for the Tapjoy SDK: the project only receives it, untouched.
package com.tapjoy;

public interface TJActionRequest {
}
