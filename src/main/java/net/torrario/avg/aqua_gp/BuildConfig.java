package net.torrario.avg.aqua_gp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.torrario.avg.aqua_gp";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "4.01.1006";
    public static final int VERSION_CODE = 6;
}
