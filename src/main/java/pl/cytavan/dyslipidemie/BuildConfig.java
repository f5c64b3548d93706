package pl.cytavan.dyslipidemie;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
