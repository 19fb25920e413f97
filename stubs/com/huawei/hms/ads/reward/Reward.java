/*
 * Stand-in for Huawei's HMS reward item, handed to onRewarded.
 */
package com.huawei.hms.ads.reward;

public class Reward {
}
