package com.pelsavio.tmmssuite.encrypt;

public final class R {
    private R() {
    }
}
