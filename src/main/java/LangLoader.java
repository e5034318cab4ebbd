/*
 * Sets languageIndex from the code list, then reads the whole text file in 256-char chunks, splits
 * it into lines and publishes them as Strings.texts.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Loads a language's texts: dir/CODE.txt, UTF-8, one text per line, line n = text n.
 */
public final class LangLoader {
    public static String[] languageCodes = { "en", "fr" };
    public static int languageIndex;

    /** unused: GameCanvas passes null. */
    public static void load(String dir, Object unused, String language) {
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCodes[i].equals(language)) {
                // A code not in the list leaves languageIndex unchanged.
                languageIndex = i;
            }
        }
        Vector lines = new Vector();
        // This empty entry at index 0 makes the file's first line texts[1], so text n is line n
        // counting from 1.
        lines.addElement("");
        try {
            InputStream in = LangLoader.class.getResourceAsStream(
                    new StringBuffer().append(dir).append('/').append(language).append(".txt").toString());
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            char[] buffer = new char[256];
            int count;
            while ((count = reader.read(buffer, 0, buffer.length)) != -1) {
                for (int k = 0; k < count; k++) {
                    char c = buffer[k];
                    // Lines end at '\n' alone; every '\r' is dropped, so CRLF files give the same
                    // texts.
                    if (c == '\n') {
                        lines.addElement(line.toString());
                        line.setLength(0);
                    } else if (c != '\r') {
                        line.append(c);
                    }
                }
            }
            // A last line without a newline is kept; a final newline adds no empty entry.
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs even after a failure, so Strings.texts then holds the lines read so far, at
        // least the index-0 entry.
        String[] texts = new String[lines.size()];
        lines.copyInto(texts);
        Strings.texts = texts;
    }
}
