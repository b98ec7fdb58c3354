// Stand-in for the Tapjoy SDK: only the calls this project implements.
package com.tapjoy;

public interface TJConnectListener {

    void onConnectSuccess();

    void onConnectFailure();

}
