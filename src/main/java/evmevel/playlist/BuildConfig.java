package evmevel.playlist;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
