package com.dorritix.devicecontrol;

public final class R {
    private R() { }
}
