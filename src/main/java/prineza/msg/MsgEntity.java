/*
 * Keeps the connection target, user credentials and last reply for requests to an EDI server, and
 * sends those requests through a new PrineZa_Util for each call. Callers set the server
 * (constructor or setServer) and call setUserInfo before smGetCommSearch, which builds a tag
 * header from the stored credentials; for submit type FAX_SEND it hands the document to sendFax
 * instead. Each request leaves its outcome in taxResult, taxMessage and the three counts, read
 * back through the smGet getters. smGetCommValueIdx then splits taxResult into rows once and reads
 * one tagged value per row until the next search clears the cache.
 */
package prineza.msg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class MsgEntity {

    /**
     * Sent as the agent_version element in both the search header and the fax header.
     */
    private final String _PRINEZA_VERSION_ = "1.0.0.1";

    /**
     * Holds the String row pieces of taxResult; null means they have not been split yet, and
     * smGetCommValueIdx builds them on first use.
     */
    public ArrayList arrResultList = null;
    
    public String taxMessage = ""; // 처리내역 메세지
    public String taxResult = ""; // 처리 Xml 데이터
    
    /**
     * These four values are placed in every request header; setUserInfo fills them and initVar
     * blanks them.
     */
    public String main_channel = "";
    public String main_compnum = "";
    public String smile_id = "";
    public String smile_pw = "";
    
    /**
     * Set only after a reply: the search path reads all three from the reply, while the fax path
     * takes total and OK from the utility and derives failures as their difference.
     */
    int taxTotCount = 0; // 전체요청건수
    int taxOkCount = 0; // 전체성공건수
    int taxErrCount = 0; // 전체실패건수
    
    /**
     * Not reset by initVar, so the target survives a reset; with the no-argument constructor it
     * stays null and port 0 until setServer is called.
     */
    private String edi_server; // EDI 서버  
    private int socket_port;
    
    public MsgEntity() {
        
        initVar();
        
    }
        
    public MsgEntity(String edi_server, int socket_port) {    
        
        // initVar runs first so the server values assigned next are not disturbed by it.
        initVar();
        this.edi_server = edi_server;
        this.socket_port = socket_port;
        
    }
    
    // 전송 총건수
    public int smGetTotCount() {
        return taxTotCount;
    }

    // 전송 성공건수    
    public int smGetOkCount() {
        return taxOkCount;
    }

    // 전송 실패건수
    public int smGetErrCount() {
        return taxErrCount;
    }

    // 처리내역메세지
    public String smGetMessage() {
        return taxMessage;
    }

    // 처리결과XML    
    public String smGetResult() {
        return taxResult;
    }
    
    public void setServer(String edi_server, int socket_port) {        
        
        // May be changed between requests, since each request passes these values to a new utility
        // object at send time.
        this.edi_server = edi_server;
        this.socket_port = socket_port;
        
    }
    
    
    public void initVar() {
        
        // Clears the row cache and the reply so smGetCommValueIdx cannot read rows from an earlier
        // reply.
        arrResultList = null;
        
        taxMessage = "";
        taxResult = "";
        
        main_channel = "";
        main_compnum = "";
        smile_id = "";
        smile_pw = "";        
        
        taxTotCount = 0;
        taxOkCount = 0;
        taxErrCount = 0;
        
        
    }
    
    /**
     * Only null or zero length counts as missing; a value of spaces passes.
     */
    public boolean isNullString(String sStr) {
        
        boolean bResult = false;
        
        if (sStr == null || sStr.length() == 0)         
            bResult = true;
    
            
        return bResult;
    }
        

        
    
    // 사용자정보 입력
    public boolean setUserInfo(String main_channel, String main_compnum, String smile_id, String smile_pw) {
        
        // The fields are stored before any check, so rejected values stay in the object even when
        // false is returned; checks stop at the first failure and leave its reason in taxMessage.
        boolean bResult = false;                
        StringBuffer sbValue = new StringBuffer();
        
        this.main_channel = main_channel;
        this.main_compnum = main_compnum;
        this.smile_id = smile_id;
        this.smile_pw = smile_pw;
        
        // 사용자 정보 체크
        if (isNullString(this.main_channel)) {

            taxMessage = "채널코드 누락입니다.";
            bResult = false;
            return bResult;

        }
        
        if (isNullString(this.main_compnum)) {

            taxMessage = "사업자번호 누락입니다.";
            bResult = false;
            return bResult;

        }
        
        // Only the length is checked: "123-45-678" is ten characters and passes.
        if (this.main_compnum.length() != 10) {

            sbValue = new StringBuffer();
            sbValue.append("사업자번호길이 오류입니다.");
            sbValue.append("[");
            sbValue.append(this.main_compnum);
            sbValue.append("]");
            
            taxMessage = sbValue.toString();
            bResult = false;
            return bResult;

        }
           
        if (isNullString(this.smile_id)) {

            taxMessage = "스마일EDI 아이디 누락입니다.";
            bResult = false;
            return bResult;

        }
        
        if (isNullString(this.smile_pw)) {

            taxMessage = "스마일EDI 비밀번호 누락입니다.";
            bResult = false;
            return bResult;

        }        

                
        // A successful check clears any message from an earlier failed call.
        taxMessage = "";
        bResult = true;
        
        return bResult;
        
    }
    

    // 팩스 파일 전송
    private boolean sendFax(String submit_type,
               String document) {

            // Reads seven fields from document with this class's getXMLValue; a missing field
            // becomes an empty string and is sent as an empty element.
            boolean bResult = false;

            // Connect and read timeouts: 10 s and 120 s in milliseconds.
            int iTimeOut = 10 * 1000;
            int iMainTimeOut = 120 * 1000;
            
            boolean bSendDataFile = false;

            StringBuffer sbValue = new StringBuffer();
            PrineZa_Util sEdiUtil = new PrineZa_Util();
            
            StringBuffer sbSubHead = null;
            StringBuffer sbSubMain = null;

            String use_compnum = "";
            String fax_title   = "";
            String file_path   = "";
            String fax_groupid = "";
            String from_phone  = "";
            String to_phone    = "";
            String snd_dttm    = "";
            
            use_compnum = getXMLValue(document, "use_compnum");
            fax_title   = getXMLValue(document, "fax_title");
            file_path   = getXMLValue(document, "file_path");
            fax_groupid = getXMLValue(document, "fax_groupid");
            from_phone  = getXMLValue(document, "from_phone");
            to_phone    = getXMLValue(document, "to_phone");
            snd_dttm    = getXMLValue(document, "snd_dttm");
            

            try {

                // 연동 서브헤더
                sbSubHead = new StringBuffer();
                
                sbSubHead.append("<channel>" + main_channel + "</channel>");
                sbSubHead.append("<gate>" + main_channel + "</gate>");
                sbSubHead.append("<type>" + sEdiUtil._SEND_FAX_FILE_ + "</type>");
                sbSubHead.append("<compnum>" + main_compnum + "</compnum>");
                
                sbSubHead.append("<userid>" + smile_id + "</userid>");
                sbSubHead.append("<passwd>" + smile_pw + "</passwd>");
                // The fax header carries pubtype N, which the search header does not.
                sbSubHead.append("<pubtype>N</pubtype>");                
                sbSubHead.append("<agent_version>" + _PRINEZA_VERSION_ + "</agent_version>");
                sbSubHead.append("<submit_type>" + submit_type + "</submit_type>");

                // 연동 서브 본문 내용
                sbSubMain = new StringBuffer();
                
                sbSubMain.append("<use_compnum>" + use_compnum + "</use_compnum>");
                sbSubMain.append("<fax_title>" + fax_title + "</fax_title>");
                sbSubMain.append("<from_phone>" + from_phone + "</from_phone>");
                sbSubMain.append("<to_phone>" + to_phone + "</to_phone>");
                sbSubMain.append("<snd_dttm>" + snd_dttm + "</snd_dttm>");
                sbSubMain.append("<fax_groupid>" + fax_groupid + "</fax_groupid>");                
                sbSubMain.append("<zip_file_yn>" + "N" + "</zip_file_yn>");

                // docType and submitType are set on the utility before sending, the same way the
                // search path does.
                sEdiUtil.docType = "FAX";
                sEdiUtil.submitType = submit_type;

                
                sEdiUtil.setServer(edi_server, socket_port);

                // file_path is not placed in the body; it goes to sendToServer as its own
                // argument, and the returned flag alone decides success.
                bSendDataFile = sEdiUtil.sendToServer(iTimeOut, iMainTimeOut,
                                        sEdiUtil._SEND_FAX_FILE_, 
                                        sbSubHead.toString(), 
                                        sbSubMain.toString(), 
                                        file_path, 
                                        true);
                
                // The reply text and message are read whether or not the send succeeded.
                taxResult = sEdiUtil.agentResult;
                taxMessage = sEdiUtil.agentMessage;

                // Takes each char as one ISO-8859-1 byte and decodes the bytes as KSC5601, turning
                // byte-per-char text into Korean text; a null value here would throw and land in
                // the catch below.
                taxResult = new String(taxResult.getBytes("8859_1"), "KSC5601");
                taxMessage = new String(taxMessage.getBytes("8859_1"), "KSC5601");
                         
                // 수신메세지
                if (bSendDataFile) {
                    
                    bResult = true;
                    // On success the server message is replaced by fixed text; the decoded reply
                    // remains in taxResult.
                    taxMessage = "전송완료";
                    
                    taxTotCount = sEdiUtil.totCount;
                    taxOkCount = sEdiUtil.okCount;
                    // For example, a total of 5 with 4 OK gives 1 failure.
                    taxErrCount = taxTotCount - taxOkCount;
                    
                }
                else {

                    sbValue = new StringBuffer();
                    // On failure taxMessage keeps the decoded server message; the prefixed copy is
                    // only printed.
                    sbValue.append("전송실패 : ").append(taxMessage);

                    System.out.println(sbValue.toString());

                }
                
            } 
            catch (Exception e) {
                // getMessage may be null, so callers can see a null message after an exception.
                taxMessage = e.getMessage();
                System.out.println(e);
            }

            // False on failure or exception; in those cases the counts keep whatever values they
            // held before.
            return bResult;

        }


    
    // 공통 조회 요청 (FAX_SEND 는 팩스 전송으로 처리)
    public boolean smGetCommSearch(String submit_type, String document) {

            // Returns true only when the reply's Request.Result is exactly OK; the message and
            // counts are still filled from any reply that arrives.
            boolean bResult = false;

            int iTimeOut = 10 * 1000;
            int iMainTimeOut = 120 * 1000;

            StringBuffer sbSubHead = null;
            
            arrResultList = null; // 새 요청의 결과행은 새로 나눔
            
            // The fax branch runs after the row cache is cleared, so later smGetCommValueIdx calls
            // split the fax reply.
            if ("FAX_SEND".equals(submit_type)) {
                
                return this.sendFax(submit_type,
                        document);
                
            }

            PrineZa_Util sEdiUtil = new PrineZa_Util();
            
 
            try {

                sbSubHead = new StringBuffer();
                
                sbSubHead.append("<channel>" + main_channel + "</channel>");
                sbSubHead.append("<gate>" + main_channel + "</gate>");
                sbSubHead.append("<type>" + sEdiUtil._REQUST_COMM_SEARCH_ + "</type>");
                sbSubHead.append("<compnum>" + main_compnum + "</compnum>");
                
                sbSubHead.append("<userid>" + smile_id + "</userid>");
                sbSubHead.append("<passwd>" + smile_pw + "</passwd>");
                sbSubHead.append("<agent_version>" + _PRINEZA_VERSION_ + "</agent_version>");
                sbSubHead.append("<submit_type>" + submit_type + "</submit_type>");
                
                sEdiUtil.docType = "COMM";
                sEdiUtil.submitType = submit_type;

                sEdiUtil.setServer(edi_server, socket_port);
                
                // The caller's document is sent unchanged after the header; the raw reply becomes
                // taxResult.
                taxResult = sEdiUtil.GetSocketValueTime(iTimeOut, iMainTimeOut, sbSubHead.toString(), document);
                
                taxResult = new String(taxResult.getBytes("8859_1"), "KSC5601");
                
                // The dotted tag names are read through the utility's own getXMLValue and
                // getXMLValueN, not this class's method.
                taxMessage = sEdiUtil.getXMLValue(taxResult, "Request.Message");
                taxTotCount = sEdiUtil.getXMLValueN(taxResult, "Request.TotCount");
                taxOkCount = sEdiUtil.getXMLValueN(taxResult, "Request.OkCount");
                taxErrCount = sEdiUtil.getXMLValueN(taxResult, "Request.ErrCount");
                                                
                String sResult = sEdiUtil.getXMLValue(taxResult, "Request.Result");
                if (sResult.equals("OK")) {
                    // 수신결과코드
                    bResult = true;
                }
                
            } 
            catch (Exception e) {
                taxMessage = e.getMessage();
                System.out.println(e);
            }

            return bResult;

        }
    
    
    /**
     * Splits on a literal string, not a pattern, and always adds the text after the last match, so
     * n matches give n+1 items: "a</T>b</T>" with "</T>" gives "a", "b" and "". Null input gives
     * an empty list.
     */
    public ArrayList split(String intext, String delimit) {
        ArrayList list = new ArrayList();

        if (intext == null)
            return list;

        int lastMatchEnd = 0;
        int startIdx = 0;

        int matchIdx = intext.indexOf(delimit, startIdx);

        int delimitLength = delimit.length();

        while ((matchIdx != -1)) {
            list.add(intext.substring(lastMatchEnd, matchIdx));
            lastMatchEnd = matchIdx + delimitLength;

            startIdx = matchIdx + delimitLength;
            matchIdx = intext.indexOf(delimit, startIdx);
        }

        list.add(intext.substring(lastMatchEnd));
        return list;
    }
        
    /**
     * Returns the text between the first opening tag and the next matching close; it handles no
     * attributes or nesting. For "<a>1</a><a>2</a>" and tag "a" the result is "1"; any missing tag
     * gives "".
     */
    public String getXMLValue(String document, String tag) {
        
        String value = "";

        if(document == null) 
            return "";

        int startPos = document.indexOf("<" + tag + ">");
        if (startPos == -1)
            return ""; // The tag is not exist, so the returned value is blank

        int endPos = document.indexOf("</" + tag + ">", startPos
                + ("<" + tag + ">").length());
        if (endPos == -1)
            return ""; // The tag is not exist, so the returned value is blank

        value = document.substring(startPos + ("<" + tag + ">").length(), endPos);
        
        return value;
    }
    
    /**
     * Rows are numbered from 1, and tag is prefixed with "TaxResult." before lookup; a row number
     * below 1, an empty tag or any exception yields "".
     */
    public String smGetCommValueIdx(int nRowNum, String tag) {
        
        String value = "";
        
        if (nRowNum < 1 || isNullString(tag)) {
            return value;
        }
        
        try {
            
            if (arrResultList == null) {
               
                // The result list is built once, lazily, by splitting on the closing TaxResult
                // tag. Each piece keeps its own opening tag, and the last piece is whatever
                // follows the final close. It is cleared by each smGetCommSearch and by initVar.
                arrResultList = split(taxResult, "</TaxResult>");
                System.out.println("RowCnt : " + arrResultList.size());
                
            }
            
            // With k closing tags the list has k+1 items, so row k+1 passes this check and reads
            // the text after the last close, which usually yields "".
            if (arrResultList.size() < nRowNum) {                
                return value;
            }

            value = this.getXMLValue((String)arrResultList.get(nRowNum-1), "TaxResult." + tag);
            
        } catch(Exception e) {
        }
        
        return value;
    }
    
    /**
     * Left-pads sValue with copies of sAddChr until it reaches iSize; values already that long are
     * returned as is. Each copy counts as one step, so ("7", 3, "ab") gives "abab7".
     */
    public String addString(String sValue, int iSize, String sAddChr) {
        
        StringBuffer sbBuf = new StringBuffer();
        
        String sTmp = sValue;
        
        if (sTmp == null) {
            sTmp = "";
        }
        
        if (sTmp.length() >= iSize) {
            return sTmp;
        }
        
        int iAddCnt = 0;
        
        iAddCnt = iSize - sTmp.length();
        
        sbBuf = new StringBuffer();
        
        for (int i = 0; i < iAddCnt; i++) {
            
            sbBuf.append(sAddChr);
        }
        
        sbBuf.append(sTmp);
        
        sTmp = sbBuf.toString();
        
        return sTmp;

    }
    
    /**
     * Pads the decimal form of the number, e.g. (42, 5, "0") gives "00042".
     */
    public String addString(int iValue, int iSize, String sAddChr) {
        
        String sTmp = String.valueOf(iValue);
        
        return addString(sTmp, iSize, sAddChr);

    }
    
    /**
     * Returns 14 digits, year through seconds, in the default time zone.
     */
    public String getCurrentDateTime() {
        
        Date d = new Date() ; // 현재 날자/시간
        Locale locale = new Locale("KOREAN", "KOREA");
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", locale);
        
        return sdf.format(d);
        
    }

    public String makeRandomId()  {
        
        Random randNum = new Random();
        
        // nextInt(99999) returns 0 to 99998, so the padded part always starts with at least five
        // zeros.
        int iTmp = randNum.nextInt(99999);            
        
        // The id is 24 characters: the 14-digit timestamp followed by ten digits such as
        // 0000000042 when the random value is 42.
        return getCurrentDateTime() + addString(iTmp, 10, "0");
        
    }
    
}
