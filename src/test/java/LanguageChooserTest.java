import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 2: a phone language the game does not ship shows the chooser after the logo. */
public class LanguageChooserTest extends GameTestBase {
    @BeforeClass
    public static void startMidlet() throws Exception {
        // Set before start-up so the game finds a phone language it has no strings for.
        System.setProperty("microedition.locale", "de-DE");
        GameTestBase.startMidlet();
    }

    @Test
    public void chooserLoadsTheSelectedLanguage() throws Exception {
        // No language is loaded yet, so strings are empty.
        assertEquals("", Strings.get(35));
        waitState(-20);
        // Down, down, up ends on entry 1.
        key(DOWN);
        key(DOWN);
        key(UP);
        key(SELECT);
        waitState(-10);
        assertEquals(1, LangLoader.languageIndex);
        assertEquals("Jouer", Strings.get(2));
        assertEquals("Acheter", GameCanvas.buyLabel);
    }
}
