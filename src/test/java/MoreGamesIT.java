import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Job 15: the "more games" pages. MicroEmulator's headless platformRequest only reports the URL
 * through Message.info (no browser, no connection), so the test listens there.
 */
public class MoreGamesIT {
    private static int[] items() throws Exception {
        return (int[]) Emulator.get("menuItems");
    }

    @Test
    public void pagesOpenLinksAndLeave() throws Exception {
        final Vector requests = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                if (text != null && text.indexOf("URL: ") >= 0) {
                    requests.addElement(text);
                }
            }
        });
        Emulator.toMainMenu();
        Emulator.key(-4);
        Emulator.key(-4);
        assertEquals(1058, items()[Emulator.getInt("menuIndex")]);
        Emulator.key(-5);
        assertSame(Emulator.get("promoIds"), items());
        Object[] images = (Object[]) Emulator.get("menuImages");
        for (int i = 0; i < 5; i++) {
            assertNotNull("image " + i + " of /IGP.bin", images[i]);
        }
        assertEquals(1, ((byte[]) Emulator.get("saveData"))[0]);

        // The four pages wrap both ways.
        Emulator.key(-3);
        assertEquals(3, Emulator.getInt("urlIndex"));
        Emulator.key(-4);
        assertEquals(0, Emulator.getInt("urlIndex"));

        // Page 0 links to the manifest's URL-ASP2; the next paint hands it to platformRequest.
        Emulator.key(-5);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean test() {
                return requests.size() == 1
                        && ((String) requests.elementAt(0)).endsWith(": http://localhost:8080/asp2");
            }
        }, 3000, "platformRequest of URL-ASP2");
        assertNull(Emulator.get("pendingUrl"));

        // Page 2 has no link (URL-RF06 is empty).
        Emulator.key(-4);
        Emulator.key(-4);
        assertEquals(2, Emulator.getInt("urlIndex"));
        Emulator.key(-5);
        Emulator.frames(3);
        assertEquals(1, requests.size());

        // -7 shows continue/back: continue returns to the pages, back to the main menu on 1058.
        Emulator.key(-7);
        assertSame(Emulator.get("pauseIds"), items());
        Emulator.key(-5);
        assertSame(Emulator.get("promoIds"), items());
        Emulator.key(-7);
        Emulator.key(-2);
        Emulator.key(-5);
        assertEquals(3, Emulator.state());
        assertSame(Emulator.get("mainMenu"), items());
        assertEquals(3, Emulator.getInt("menuIndex"));
    }
}
