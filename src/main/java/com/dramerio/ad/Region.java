package com.dramerio.ad;

/** The market a provider serves: in China or abroad. */
public enum Region {
    DOMESTIC,
    OVERSEAS
}
