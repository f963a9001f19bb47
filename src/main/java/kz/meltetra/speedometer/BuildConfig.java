package kz.meltetra.speedometer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
