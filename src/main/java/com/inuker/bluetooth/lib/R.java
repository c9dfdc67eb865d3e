package com.inuker.bluetooth.lib;

public final class R {
    private R() {
    }
}
