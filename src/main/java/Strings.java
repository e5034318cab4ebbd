/**
 * The game's texts. Text n of the loaded language is get(n) (index 0 unused); before a language
 * is loaded every text is "".
 */
public final class Strings {
    private static Strings instance;
    /** Set by LangLoader.load: texts[n] = line n of the language's text file. */
    static String[] texts;
    /**
     * Must list names in the order of LangLoader.languageCodes, because getLanguage maps them by
     * index.
     */
    private static final String[] NAMES = { "English", "Fran\u00e7ais" };

    public static Strings getInstance() {
        if (instance == null) {
            instance = new Strings();
        }
        return instance;
    }

    /** The language code of the phone's locale ("en-US", "fr_FR", "en": the part before - or _). */
    private static String getLocaleLanguage() {
        String locale = System.getProperty("microedition.locale");
        // A null locale gives -1 from indexOfCode, so the first language is the default.
        if (locale == null) {
            return null;
        }
        // '-' is looked for before '_'.
        int end = locale.indexOf('-');
        if (end < 0) {
            end = locale.indexOf('_');
        }
        if (end >= 0) {
            locale = locale.substring(0, end);
        }
        // Lower-cased so "EN-us" matches "en".
        return locale.toLowerCase();
    }

    private static int indexOfCode(String code) {
        for (int i = 0; i < LangLoader.languageCodes.length; i++) {
            if (LangLoader.languageCodes[i].equals(code)) {
                return i;
            }
        }
        return -1;
    }

    /** True when the phone's language is one the game ships: then no chooser is needed. */
    public boolean isSelectable() {
        return indexOfCode(getLocaleLanguage()) >= 0;
    }

    public String getDefaultLanguage() {
        String code = getLocaleLanguage();
        return indexOfCode(code) >= 0 ? code : LangLoader.languageCodes[0];
    }

    /** Chooser names, in the order of LangLoader.languageCodes. */
    public String[] getLanguageNames() {
        return NAMES;
    }

    public int getLanguageCount() {
        return LangLoader.languageCodes.length;
    }

    /** The language code of a chooser name. */
    public String getLanguage(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                return LangLoader.languageCodes[i];
            }
        }
        // An unknown name falls back to the first language.
        return LangLoader.languageCodes[0];
    }

    public static String get(int i) {
        if (texts == null) {
            return "";
        }
        // There is no range check: an i past the file's lines throws.
        return texts[i];
    }

    public static String getString(int i) {
        return get(i);
    }
}
