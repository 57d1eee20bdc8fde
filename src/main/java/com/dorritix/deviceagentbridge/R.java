package com.dorritix.deviceagentbridge;

public final class R {
    private R() { }
}
