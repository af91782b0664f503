package sk.minotra;

/**
 * The language whose strings are loaded: its folder under /lang/.
 */
public final class Language {
    public static String code = "en";
}
