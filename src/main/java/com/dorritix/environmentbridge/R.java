package com.dorritix.environmentbridge;

public final class R {
    private R() { }
}
