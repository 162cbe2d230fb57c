/*
 * Supplies 255 scan candidates, each named by appending its index to the given address string, all
 * on port 3333.
 */
package com.pelmeren.aimp.rc.profile;

public class BroadcastConfig implements ProfileScanner2.ProfileSource {

    private final String address;

    public BroadcastConfig(String address) {
        this.address = address;
    }

    @Override
    public String getName(int index) {
        return address + index;
    }

    @Override
    public int getCount() {
        return 255;
    }

    @Override
    public int getPort(int index) {
        return 3333;
    }
}
