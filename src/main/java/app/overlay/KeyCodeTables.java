package app.overlay;

public final class KeyCodeTables {
}
