package inc.infinity.downloads;

/** Resource id namespace for the downloads module. */
public final class R {
    private R() {}
}
