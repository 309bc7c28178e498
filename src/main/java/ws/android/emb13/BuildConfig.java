package ws.android.emb13;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
