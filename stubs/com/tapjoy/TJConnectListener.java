// Stand-in for a Tapjoy SDK listener (no registry here serves it).
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();
    void onConnectFailure();
}
