/*
 * Sends one fax request through MsgEntity and then searches for it by group id. setUserInfo must
 * succeed first. makeRandomId gives the group id that links the two calls. Each smGetCommSearch
 * replaces the message, counts and rows that the following getters read.
 */
import prineza.msg.MsgEntity;

// 팩스 전송 후 같은 그룹아이디로 조회하는 예제
// java -cp target/classes examples/FaxExample.java HOST PORT FILE TO_PHONES
public class FaxExample {

    public static void main(String[] args) {

        MsgEntity msg = new MsgEntity(args[0], Integer.parseInt(args[1]));

        // On false the reason is in smGetMessage, and the example stops before sending anything.
        if (!msg.setUserInfo("CH01", "1234567890", "user", "pass")) {
            System.out.println(msg.smGetMessage());
            return;
        }

        String fax_groupid = msg.makeRandomId();

        StringBuffer sbDoc = new StringBuffer();
        sbDoc.append("<use_compnum>1234567890</use_compnum>");
        sbDoc.append("<fax_title>견적서</fax_title>");
        sbDoc.append("<file_path>" + args[2] + "</file_path>");
        sbDoc.append("<fax_groupid>" + fax_groupid + "</fax_groupid>");
        sbDoc.append("<from_phone>02-000-0000</from_phone>");
        sbDoc.append("<to_phone>" + args[3] + "</to_phone>");
        sbDoc.append("<snd_dttm>" + msg.getCurrentDateTime() + "</snd_dttm>");

        boolean bSent = msg.smGetCommSearch("FAX_SEND", sbDoc.toString());
        System.out.println("FAX_SEND " + bSent + " : " + msg.smGetMessage()
                + " (tot " + msg.smGetTotCount() + ", ok " + msg.smGetOkCount() + ", err " + msg.smGetErrCount() + ")");

        boolean bFound = msg.smGetCommSearch("FAX_SEARCH", "<fax_groupid>" + fax_groupid + "</fax_groupid>");
        System.out.println("FAX_SEARCH " + bFound + " : " + msg.smGetMessage() + " (rows " + msg.smGetTotCount() + ")");

        // Rows are numbered from 1 to the total count. to_phone may hold several comma-separated
        // numbers, and AgentTest expects each one to come back as its own row.
        for (int i = 1; i <= msg.smGetTotCount(); i++) {
            System.out.println(i + " " + msg.smGetCommValueIdx(i, "to_phone") + " " + msg.smGetCommValueIdx(i, "fax_title"));
        }
    }
}
