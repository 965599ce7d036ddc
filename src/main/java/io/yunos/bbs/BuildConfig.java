package io.yunos.bbs;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
