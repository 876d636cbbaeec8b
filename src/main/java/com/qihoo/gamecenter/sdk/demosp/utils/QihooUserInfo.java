package com.qihoo.gamecenter.sdk.demosp.utils;

/** The signed-in store user; the platform keeps a slot for it. */
public class QihooUserInfo {
}
