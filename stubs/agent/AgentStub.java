/*
 * Stand-in for the document agent server, for the tests and the example only: not the real agent.
 * Written from what prineza.msg.PrineZa_Util sends and waits for. It listens on localhost; one
 * connection is one request; lines end in CRLF. Uploaded files are saved in FOLDER and the
 * accepted fax numbers are kept in memory for searches.
 *
 * Run: java stubs/agent/AgentStub.java PORT FOLDER
 */
package agent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AgentStub implements Runnable {

    static final String RECV_OK = "{PRINEZA_RECV_OK_PRINEZA}";
    static final String SEND_OK = "{PRINEZA_SEND_OK_PRINEZA}";
    static final String SEND_FAX_FILE = "{PRINEZA_SEND_FAX_FILE_PRINEZA}";
    static final String COMM_SEARCH = "{PRINEZA_REQUST_COMM_SEARCH_PRINEZA}";
    static final String TAX_INSERT = "{PRINEZA_REQUST_TAX_INSERT_PRINEZA}";
    static final String TAX_INSERT_RESULT = "{PRINEZA_REQUST_TAX_INSERT_RESULT_PRINEZA}";
    static final String REQUEST_TYPE_ERROR = "{PRINEZA_REQUEST_TYPE_ERROR_PRINEZA}";
    static final String FILE_UPLOAD_ERROR = "{PRINEZA_FILE_UPLOAD_ERROR_PRINEZA}";

    // 번호마다 보관하는 팩스 필드, 조회 결과 행의 태그 순서
    static final String[] FIELDS = {"to_phone", "fax_groupid", "fax_title", "from_phone", "snd_dttm", "file_name"};
    static final Pattern TAG = Pattern.compile("<([^<>/]+)>(.*?)</\\1>");

    private final ServerSocket server;
    private final File folder;
    private final List<Map<String, String>> faxes = new ArrayList<Map<String, String>>();

    public AgentStub(int port, File folder) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.folder = folder;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                handle(new BufferedInputStream(socket.getInputStream()), socket.getOutputStream());
            } catch (Exception e) {
                if (!server.isClosed()) System.out.println(e);
            }
        }
    }

    // 헤더의 <type> 으로 업로드와 조회를 나눔
    void handle(InputStream in, OutputStream out) throws IOException {
        String head = readLine(in);
        if (head == null) return;
        String type = tags(head).get("type");
        if (!SEND_FAX_FILE.equals(type) && !COMM_SEARCH.equals(type)) {
            writeLine(out, REQUEST_TYPE_ERROR);
            return;
        }
        writeLine(out, RECV_OK);
        StringBuffer body = new StringBuffer();
        for (String line = readLine(in); line != null && !SEND_OK.equals(line); line = readLine(in)) {
            body.append(line);
        }
        writeLine(out, RECV_OK);
        Map<String, String> req = tags(body.toString());
        if (COMM_SEARCH.equals(type)) search(req, out);
        else upload(req, in, out);
    }

    void upload(Map<String, String> req, InputStream in, OutputStream out) throws IOException {
        byte[] data = new byte[Integer.parseInt(req.get("file_size"))];
        int read = 0;
        int n;
        while (read < data.length && (n = in.read(data, read, data.length - read)) > 0) read += n;
        if (read < data.length || !SEND_OK.equals(readLine(in))) {
            writeLine(out, FILE_UPLOAD_ERROR);
            return;
        }
        Files.write(new File(folder, req.get("file_name")).toPath(), data);

        String[] phones = req.get("to_phone").split(",");
        int ok = 0;
        for (String phone : phones) {
            if (!phone.matches("[0-9-]+")) continue;
            Map<String, String> fax = new HashMap<String, String>();
            for (String field : FIELDS) fax.put(field, req.get(field));
            fax.put("to_phone", phone);
            faxes.add(fax);
            ok++;
        }
        writeLine(out, RECV_OK);
        if (TAX_INSERT.equals(readLine(in))) {
            writeLine(out, TAX_INSERT_RESULT);
            writeLine(out, request(ok > 0, ok > 0 ? "팩스 접수완료" : "팩스번호 오류", phones.length, ok));
            writeLine(out, SEND_OK);
        }
    }

    // 본문의 태그가 모두 같은 번호가 한 행
    void search(Map<String, String> criteria, OutputStream out) throws IOException {
        List<String> rows = new ArrayList<String>();
        for (Map<String, String> fax : faxes) {
            if (!fax.entrySet().containsAll(criteria.entrySet())) continue;
            StringBuffer row = new StringBuffer("<TaxResult>");
            for (String field : FIELDS) {
                row.append("<TaxResult." + field + ">" + fax.get(field) + "</TaxResult." + field + ">");
            }
            rows.add(row.append("</TaxResult>").toString());
        }
        boolean found = rows.size() > 0;
        writeLine(out, request(found, found ? "조회완료" : "조회된 내역이 없습니다.", rows.size(), rows.size()));
        for (String row : rows) writeLine(out, row);
        writeLine(out, SEND_OK);
    }

    static String request(boolean ok, String message, int tot, int okCount) {
        return "<Request.Result>" + (ok ? "OK" : "FAIL") + "</Request.Result>"
                + "<Request.Message>" + message + "</Request.Message>"
                + "<Request.TotCount>" + tot + "</Request.TotCount>"
                + "<Request.OkCount>" + okCount + "</Request.OkCount>"
                + "<Request.ErrCount>" + (tot - okCount) + "</Request.ErrCount>";
    }

    static Map<String, String> tags(String text) {
        Map<String, String> map = new HashMap<String, String>();
        Matcher m = TAG.matcher(text);
        while (m.find()) map.put(m.group(1), m.group(2));
        return map;
    }

    // 요청은 플랫폼 문자셋으로 읽음 (PrineZa_Util 이 getBytes() 로 씀)
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') line.write(b);
        if (b == -1 && line.size() == 0) return null;
        String s = new String(line.toByteArray(), Charset.defaultCharset());
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    // 응답은 KSC5601 바이트로 씀 (MsgEntity 가 그렇게 다시 읽음)
    static void writeLine(OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes("KSC5601"));
        out.flush();
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        folder.mkdirs();
        AgentStub agent = new AgentStub(Integer.parseInt(args[0]), folder);
        System.out.println("agent stand-in on localhost:" + agent.getPort() + ", files to " + folder);
        agent.run();
    }
}
