/*
 * Exercises engine-facing access to the game's bundled assets. GL2JNILib.getResource returns a
 * whole file as bytes, while ResourceAgent gives stream-style access through integer ids from
 * open, and read, tell, seek and close all take that id. The formations file's known 26 bytes make
 * each position checkable: lines of 6, 6, 6 and 8 bytes start at offsets 0, 6, 12 and 18.
 */
package com.telneza.SampleApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telneza.GameTestBase;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The engine reads the files shipped with the game (class resources /assets/...). */
public class ResourceAgentTest extends GameTestBase {
    // assets/data/formations.txt is "4-4-2\n4-3-3\n3-5-2\n4-2-3-1\n", 26 bytes.
    private static final String FORMATIONS = "/assets/data/formations.txt";
    /**
     * Shared read buffer; no test asks for more than 20 bytes, which fits in these 32.
     */
    private final byte[] buf = new byte[32];

    private String read(int bytes, int id) {
        // Element size 1 makes bytes the count. n is 0 after close and -1 past the end, and both
        // come back as an empty string.
        int n = ResourceAgent.read(buf, 1, bytes, id);
        return n <= 0 ? "" : new String(buf, 0, n, StandardCharsets.US_ASCII);
    }

    @Test
    public void getResourceReturnsTheBytesOrNull() throws Exception {
        // Read from the source tree relative to the working directory, to compare against what
        // getResource finds as a class resource.
        byte[] copylist = Files.readAllBytes(Paths.get("src/main/assets/copylist.txt"));
        assertArrayEquals(copylist, GL2JNILib.getResource("/assets/copylist.txt"));
        // A leading ./ finds the same file as a leading /.
        assertArrayEquals(copylist, GL2JNILib.getResource("./assets/copylist.txt"));
        assertNull(GL2JNILib.getResource("/assets/missing.txt"));
    }

    @Test
    public void initHandsTheAssetManagerToTheEngine() {
        ResourceAgent.init(activity);
        assertTrue(engine().contains("setAssetManager(AssetManager)"));
    }

    @Test
    public void openReadTellSeekClose() {
        int id = ResourceAgent.open(FORMATIONS);
        assertTrue(id >= 1);
        assertEquals("4-4-2", read(5, id));
        // tell counts the bytes consumed: 5 after the first read, then 11 after 6 more.
        assertEquals(5, ResourceAgent.tell(id));
        assertEquals("\n4-3-3", read(6, id));
        assertEquals(11, ResourceAgent.tell(id));
        ResourceAgent.seek(id, 0, 0);
        assertEquals("4-4-2", read(5, id));

        ResourceAgent.close(id);
        // A closed id reads 0 bytes rather than -1, and tell gives 0.
        assertEquals(0, ResourceAgent.read(buf, 1, 5, id));
        assertEquals(0, ResourceAgent.tell(id));
    }

    @Test
    public void aMissingNameOpensNothing() {
        assertEquals(0, ResourceAgent.open("/assets/missing.txt"));
    }

    @Test
    public void twoFilesReadApart() {
        int a = ResourceAgent.open(FORMATIONS);
        int b = ResourceAgent.open("/assets/copylist.txt");
        assertNotEquals(a, b);
        assertEquals("4-4-2", read(5, a));
        // Each id keeps its own position, so reading b leaves a at 5, and a then continues at its
        // newline.
        assertEquals("data/", read(5, b));
        assertEquals("\n4-3-3", read(6, a));
        // b is at 5 although a has moved on to 11.
        assertEquals(5, ResourceAgent.tell(b));
        ResourceAgent.close(a);
        ResourceAgent.close(b);
    }

    @Test
    public void seekFromStartCurrentAndEndThenReadPastTheEnd() {
        int id = ResourceAgent.open(FORMATIONS);
        ResourceAgent.seek(id, 6, 0);
        assertEquals(6, ResourceAgent.tell(id));
        assertEquals("4-3-3", read(5, id));
        ResourceAgent.seek(id, 1, 1);
        // Whence 1 is relative to the current position: 11 after the read, plus 1, gives 12,
        // skipping the newline.
        assertEquals(12, ResourceAgent.tell(id));
        assertEquals("3-5-2", read(5, id));
        // SEEK_END as documented: length - offset, so 26 - 8 = 18.
        ResourceAgent.seek(id, 8, 2);
        assertEquals(18, ResourceAgent.tell(id));
        // Elements times size: 2 of 4 bytes.
        assertEquals(8, ResourceAgent.read(buf, 4, 2, id));
        assertEquals("4-2-3-1\n", new String(buf, 0, 8, StandardCharsets.US_ASCII));

        ResourceAgent.seek(id, 4, 2);
        // From 26 - 4 = 22 only 4 bytes remain, so a 20-byte request returns those 4 and stops at
        // 26.
        assertEquals("3-1\n", read(20, id));
        assertEquals(26, ResourceAgent.tell(id));
        // At the end a further read returns -1 and leaves the position unchanged.
        assertEquals(-1, ResourceAgent.read(buf, 1, 20, id));
        assertEquals(26, ResourceAgent.tell(id));
        ResourceAgent.close(id);
    }
}
