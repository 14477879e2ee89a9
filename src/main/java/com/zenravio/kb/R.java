package com.zenravio.kb;

public final class R {
    private R() {}
}
