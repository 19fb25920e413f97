/*
 * Stand-in for Huawei's HMS ad request parameters. The stand-in ad network ignores the timeout.
 */
package com.huawei.hms.ads;

public final class AdParam {
    private AdParam() {}

    public static final class Builder {
        public Builder setTMax(int tMax) {
            return this;
        }

        public AdParam build() {
            return new AdParam();
        }
    }
}
