/*
 * Checks, without any server, the message setUserInfo gives for each bad field, along with the
 * reply-parsing and id helpers.
 */
package prineza.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MsgEntityTest {

    // 사용자정보 체크: 필드마다 자기 메세지
    @Test
    public void setUserInfoChecksEachField() {
        MsgEntity msg = new MsgEntity();

        assertTrue(msg.setUserInfo("CH01", "1234567890", "user", "pass"));
        assertEquals("", msg.smGetMessage());

        assertFalse(msg.setUserInfo("", "1234567890", "user", "pass"));
        assertEquals("채널코드 누락입니다.", msg.smGetMessage());
        assertFalse(msg.setUserInfo("CH01", null, "user", "pass"));
        assertEquals("사업자번호 누락입니다.", msg.smGetMessage());
        // Nine digits fail the length check, and the message echoes the rejected value.
        assertFalse(msg.setUserInfo("CH01", "123456789", "user", "pass"));
        assertEquals("사업자번호길이 오류입니다.[123456789]", msg.smGetMessage());
        assertFalse(msg.setUserInfo("CH01", "1234567890", "", "pass"));
        assertEquals("스마일EDI 아이디 누락입니다.", msg.smGetMessage());
        assertFalse(msg.setUserInfo("CH01", "1234567890", "user", null));
        assertEquals("스마일EDI 비밀번호 누락입니다.", msg.smGetMessage());
    }

    // 응답 파싱 규칙: 건수는 숫자만, 태그가 없으면 빈값, 행 분리는 마지막 구분자 뒤도 남김
    @Test
    public void helpersParseRepliesAndMakeIds() {
        PrineZa_Util util = new PrineZa_Util();
        // A negative value, or one past the int range such as 99999999999, is expected to read as
        // 0.
        assertEquals(12, util.getXMLValueN("<A>12</A>", "A"));
        assertEquals(0, util.getXMLValueN("<A>-1</A>", "A"));
        assertEquals(0, util.getXMLValueN("<A>99999999999</A>", "A"));
        assertEquals("", util.getXMLValue("<A>12", "A"));

        MsgEntity msg = new MsgEntity();
        // The trailing empty element is kept, unlike String.split, which drops trailing empty
        // strings.
        assertEquals(Arrays.asList("a", "b", ""), msg.split("a,b,", ","));
        // The id is 24 digits: 14, then five zeros, then five more.
        assertTrue(msg.makeRandomId().matches("\\d{14}00000\\d{5}"));
    }
}
