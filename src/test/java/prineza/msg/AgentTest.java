/*
 * Runs MsgEntity against an AgentStub on a loopback port, checking fax sends, group searches and
 * failure messages. Each test gets a new folder, agent thread and logged-in MsgEntity. The agent
 * socket is closed afterwards, so faxes stored by one test never carry over to the next.
 */
package prineza.msg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import agent.AgentStub;

// MsgEntity 의 팩스 전송과 조회를 stubs/ 의 대역 아그젠트로 돌림
public class AgentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File saved;
    private AgentStub agent;
    private MsgEntity msg;

    @Before
    public void startAgent() throws Exception {
        saved = tmp.newFolder("agent");
        // Port 0 lets the system pick a free port, which is read back through getPort.
        agent = new AgentStub(0, saved);
        new Thread(agent).start();
        msg = new MsgEntity("localhost", agent.getPort());
        msg.setUserInfo("CH01", "1234567890", "user", "pass");
    }

    @After
    public void stopAgent() throws Exception {
        agent.close();
    }

    private boolean sendFax(String groupId, String title, String phones, File file) {
        return msg.smGetCommSearch("FAX_SEND", "<use_compnum>1234567890</use_compnum>"
                + "<fax_title>" + title + "</fax_title><file_path>" + file.getPath() + "</file_path>"
                + "<fax_groupid>" + groupId + "</fax_groupid><from_phone>02-000-0000</from_phone>"
                + "<to_phone>" + phones + "</to_phone><snd_dttm>20261212100000</snd_dttm>");
    }

    private File faxFile() throws Exception {
        File file = tmp.newFile("fax.tif");
        // The newline, carriage return, zero and 255 bytes make the final byte comparison catch
        // any text or charset conversion of the uploaded file.
        Files.write(file.toPath(), new byte[] {1, 2, 3, 10, 13, 0, (byte) 255});
        return file;
    }

    @Test
    public void faxSendCountsNumbersAndSavesTheFile() throws Exception {
        File file = faxFile();

        // AgentStub accepts only digits and dashes, so abc is rejected. That gives tot 2, ok 1 and
        // err 1, and only 02-123-4567 is stored.
        assertTrue(sendFax("G1", "견적서", "02-123-4567,abc", file));
        assertEquals("전송완료", msg.smGetMessage());
        assertEquals(2, msg.smGetTotCount());
        assertEquals(1, msg.smGetOkCount());
        assertEquals(1, msg.smGetErrCount());
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(saved, "fax.tif").toPath()));
    }

    @Test
    public void searchReadsTheRowsOfEachRequest() throws Exception {
        File file = faxFile();
        // Both sends reach the same agent, so the G1 search must filter by group. Its two numbers
        // come back as two rows, without the G2 one.
        sendFax("G1", "견적서", "02-111-1111,02-222-2222", file);
        sendFax("G2", "title", "03-333-3333", file);

        assertTrue(msg.smGetCommSearch("FAX_SEARCH", "<fax_groupid>G1</fax_groupid>"));
        assertEquals("조회완료", msg.smGetMessage());
        assertEquals(2, msg.smGetTotCount());
        assertEquals("02-111-1111", msg.smGetCommValueIdx(1, "to_phone"));
        assertEquals("02-222-2222", msg.smGetCommValueIdx(2, "to_phone"));
        assertEquals("견적서", msg.smGetCommValueIdx(2, "fax_title"));
        // Index 3 is past the last row and is expected to read as an empty string.
        assertEquals("", msg.smGetCommValueIdx(3, "to_phone"));

        // A new search replaces the rows of the previous one, so with a single G2 row, index 2 is
        // now empty.
        assertTrue(msg.smGetCommSearch("FAX_SEARCH", "<fax_groupid>G2</fax_groupid>"));
        assertEquals("03-333-3333", msg.smGetCommValueIdx(1, "to_phone"));
        assertEquals("", msg.smGetCommValueIdx(2, "to_phone"));
    }

    @Test
    public void searchMatchingNothingIsFalse() {
        assertFalse(msg.smGetCommSearch("FAX_SEARCH", "<fax_groupid>G9</fax_groupid>"));
        assertEquals("조회된 내역이 없습니다.", msg.smGetMessage());
        assertEquals(0, msg.smGetTotCount());
    }

    @Test
    public void failuresReturnFalseWithTheReason() throws Exception {
        // The agent is still listening here, so this failure comes from the missing file alone.
        assertFalse(sendFax("G1", "title", "02-123-4567", new File(tmp.getRoot(), "none.tif")));
        assertEquals("File not found.", msg.smGetMessage());

        // The port was free when checked, and nothing listens on it after the close. So both the
        // send and the search below are expected to fail to connect.
        try (ServerSocket free = new ServerSocket(0)) {
            msg.setServer("localhost", free.getLocalPort());
        }
        assertFalse(sendFax("G1", "title", "02-123-4567", faxFile()));
        assertTrue(msg.smGetMessage().startsWith("Cannot connect the server"));
        assertFalse(msg.smGetCommSearch("FAX_SEARCH", "<fax_groupid>G1</fax_groupid>"));
        assertTrue(msg.smGetMessage().startsWith("Cannot connect the server"));
    }
}
