/*
 * Exchanges data with a remote server over short-lived TCP connections using a line-based
 * handshake. Each exchange sends a command line, waits for the receive-OK marker, then sends an
 * XML parameter block closed by the send-OK marker and reads the reply. GetSocketValueTime returns
 * the reply text it collects. sendToServer also streams a local file and, in synchronous mode,
 * asks for an insert and parses the result XML into the public result and count fields. Those
 * fields persist between calls until initVar resets them, and the constructors and setServer call
 * it.
 */
package prineza.msg;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import prineza.msg.exception.MyException;

public class PrineZa_Util {
	//환경속성
	public String edi_server; //아그젠트 서버	
	public int socket_port; //소켓통신 포트번호 	
	public String edi_channel=""; //전송채널  
	public String edi_compnum="";//가맹점 사업자번호 
	public String edi_userid=""; //가맹점 아이디
	public String edi_passwd="";//가맹점 패스워드  			
	/**
	 * Filled only by sendToServer. Its asynchronous success path leaves both fields unchanged, so
	 * they may still hold an earlier call's values.
	 */
	public String agentMessage; //아그젠트 응답메세지
	public String agentResult; //아그젠트 응답결과 XML
	public String docType; //문서유형
	public String submitType; //승인전송여부
	/**
	 * totCount and okCount are set only when requestType equals _SEND_FAX_FILE_, while errCount is
	 * set whenever a result block ends with the send-OK marker.
	 */
	public int totCount; // 총문서개수
	public int okCount; // 성공문서개수
	public int errCount; // 오류문서개수
	

	/**
	 * Each marker travels as a whole line, and every comparison uses equals, so a reply line must
	 * match exactly, with no extra spaces.
	 */
	String _REQUST_TAX_INSERT_= "{PRINEZA_REQUST_TAX_INSERT_PRINEZA}"; 
	String _REQUST_TAX_INSERT_RESULT_= "{PRINEZA_REQUST_TAX_INSERT_RESULT_PRINEZA}";
	String _SEND_FAX_FILE_= "{PRINEZA_SEND_FAX_FILE_PRINEZA}";
	
	/**
	 * Any of these markers ends the reply-reading loops in both socket methods.
	 */
	String _REQUEST_TYPE_ERROR_ = "{PRINEZA_REQUEST_TYPE_ERROR_PRINEZA}";
	String _CHANNEL_ERROR_ = "{PRINEZA_CHANNEL_ERROR_PRINEZA}";
	String _FILENAME_ERROR_ = "{PRINEZA_FILENAME_ERROR_PRINEZA}";
	String _FILE_DOWNLOAD_ERROR_ = "{PRINEZA_FILE_DOWNLOAD_ERROR_PRINEZA}";
	String _FILE_UPLOAD_ERROR_ = "{PRINEZA_FILE_UPLOAD_ERROR_PRINEZA}";

	String _RECV_OK_ = "{PRINEZA_RECV_OK_PRINEZA}";
	String _SEND_OK_ = "{PRINEZA_SEND_OK_PRINEZA}";	
	
	String _COMM_ERROR_ = "{PRINEZA_COMM_ERROR_PRINEZA}";
	String _MESSGE_ERROR_ = "{PRINEZA_MESSGE_ERROR_PRINEZA}";	
	String _RECV_ERROR_ = "{PRINEZA_RECV_ERROR_PRINEZA}";
	String _SEND_ERROR_ = "{PRINEZA_SEND_ERROR_PRINEZA}";
	
	String _REQUST_COMM_STATE_= "{PRINEZA_REQUST_COMM_STATE_PRINEZA}"; 
	String _REQUST_COMM_CANCEL_= "{PRINEZA_REQUST_COMM_CANCEL_PRINEZA}";
	String _REQUST_COMM_SEARCH_= "{PRINEZA_REQUST_COMM_SEARCH_PRINEZA}";
	 
	/**
	 * Leaves edi_server null and socket_port 0, so setServer must be called before either socket
	 * method.
	 */
	public PrineZa_Util(){
		initVar();	
	}
	
	public PrineZa_Util(String edi_server, int socket_port){
		this.edi_server=edi_server;
		this.socket_port=socket_port;				
		initVar();
	}
	
	public void setServer(String edi_server, int socket_port){
		this.edi_server=edi_server;
		this.socket_port=socket_port;
		initVar();
	}

	public void initVar(){
		agentMessage="";
		agentResult="";
		docType="";
		submitType="";		
		totCount=0;okCount=0;errCount=0;	
	}
		
	/**
	 * connectTIMEOUT and readTIMEOUT are milliseconds passed to Socket.connect and setSoTimeout,
	 * where 0 means wait indefinitely. The method returns "" unless the server answers receive-OK
	 * after both the command and the XML.
	 */
	public String GetSocketValueTime(int connectTIMEOUT, int readTIMEOUT,String cmdstring,String paraXML)throws Exception{
		Socket socket=null;	    
	    InputStream in=null;
	    OutputStream out=null;
	    DataInputStream dis=null;
	    String returnValue="";
	    
	    try { 	    	
	    	socket = new Socket();
			socket.connect(new InetSocketAddress(edi_server, socket_port),connectTIMEOUT);
			socket.setSoTimeout(readTIMEOUT);

	        out=socket.getOutputStream();
	        in=socket.getInputStream();
	        dis=new DataInputStream(in);

	        // Each message is the String's default-charset bytes followed by CRLF.
	        out.write(cmdstring.getBytes());
	        out.write("\r\n".getBytes());
	        out.flush();
	        
	        // readLine returns null at end of stream, and null fails every equals check below.
	        String sRtn = dis.readLine();	        
	        
	        if (_RECV_OK_.equals(sRtn)){	
	        	out.write(paraXML.getBytes());
	        	out.write("\r\n".getBytes());
	        	out.write(_SEND_OK_.getBytes());
	        	out.write("\r\n".getBytes());
	        	out.flush();	        	
	        	
	        	sRtn = dis.readLine();
	        	
	        	if (_RECV_OK_.equals(sRtn)){
					StringBuffer sb = new StringBuffer();
					
					// Joins reply lines with CRLF until end of stream, either OK marker, or any
					// error marker, then trims the trailing CRLF. For example, lines "<a>1</a>",
					// "<b>2</b>" and then the send-OK marker give "<a>1</a>\r\n<b>2</b>". An error
					// marker also returns the text collected so far.
					while (true)
					{
						sRtn = dis.readLine();									
						
					    if (sRtn == null){//연결 종료
					        returnValue=sb.toString().trim();
					        break;
					    }else if (_SEND_OK_.equals(sRtn))	{
					        returnValue=sb.toString().trim();
					        break;
					    }else if (_RECV_OK_.equals(sRtn)){
					        returnValue=sb.toString().trim();
					        break;					        	
					    }else if (_REQUEST_TYPE_ERROR_.equals(sRtn)||
						_CHANNEL_ERROR_.equals(sRtn)||
						_FILENAME_ERROR_.equals(sRtn)||
						_FILE_DOWNLOAD_ERROR_.equals(sRtn)||
						_FILE_UPLOAD_ERROR_.equals(sRtn)||
						_COMM_ERROR_.equals(sRtn)||
						_MESSGE_ERROR_.equals(sRtn)||
						_RECV_ERROR_.equals(sRtn)||
						_SEND_ERROR_.equals(sRtn) ){
					        returnValue=sb.toString().trim();
					        break;
					    }				
	
					    sb.append(sRtn);
					    sb.append("\r\n");
					}
	        	}else{
	        		returnValue = "";
	        	}
	        		
	        }else if (_RECV_ERROR_.equals(sRtn)){//수신 오류	        	
	        	returnValue = "";
	        }else if (_REQUEST_TYPE_ERROR_.equals(sRtn)){//전자세금계사사,계산서 요청구분 오류	        	
	        	returnValue = "";
	        }else{
	        	returnValue = "";
	        }
	        

	    } catch (IOException err) {
	    	// Every IOException lands here, including read timeouts and failures after connecting.
	    	// The new message names only the server and port.
	    	throw new IOException("Cannot connect the server : "+edi_server+":"+socket_port+"!!");
	    } catch (Exception err) {
	    	throw err;
	    }finally{
	    	// Failures while closing are ignored so that the return value or the original
	    	// exception still wins.
	    	if (out != null) try {out.close();} catch(Exception e) {}
	        if (in != null) try {in.close();} catch(Exception e) {}
	        if (socket != null) try {socket.close();} catch(Exception ex) {}
	    }
	    
	    return returnValue;
	}

//아그젠트로 전자세금계산서 데이터 파일 전송을 요청함
//아그젠트로 전자세금계산서 데이터 파일 XML전송을 요청함
	
	public boolean sendToServer(int connectTIMEOUT,int readTIMEOUT,String requestType,String cmdstring,String paraXML,String fileNAME,boolean fileConfirm)throws Exception{
		// Returns true only after the file upload is acknowledged and, in synchronous mode, after
		// the insert result reports OK. Every other path returns false or throws.
		Socket socket=null;	    
	    InputStream in=null;
	    OutputStream out=null;
	    DataInputStream dis=null;
	    BufferedInputStream bis=null;
	    int bufReadCount=0;
	    byte[] buf=null;
	    boolean returnValue=false;
	    
	    try { 	    	
	    	socket = new Socket();
			socket.connect(new InetSocketAddress(edi_server, socket_port),connectTIMEOUT);
			socket.setSoTimeout(readTIMEOUT);

	        out=socket.getOutputStream();
	        in=socket.getInputStream();
	        dis=new DataInputStream(in);
	        
	        File fileName = new File(fileNAME);
	    	// Checked after connecting, so a missing file still opens a connection. MyException
	    	// passes through the second catch unchanged.
	    	if (!fileName.exists()) throw new MyException("File not found.");
	        
	    	String sFileName=fileName.getName();
	    	long sFileSize=fileName.length();
	    	// Appends the file length in bytes and the bare file name, plus <sync_yn>Y</sync_yn>
	    	// when fileConfirm is set. For example, a 1200-byte "/tmp/a.xml" adds
	    	// "<file_size>1200</file_size><file_name>a.xml</file_name>".
	    	paraXML = paraXML+"<file_size>"+sFileSize+"</file_size>";
	    	paraXML = paraXML+"<file_name>"+sFileName+"</file_name>";
	    	
	    	//동기식 출력
	    	if(fileConfirm) paraXML = paraXML+"<sync_yn>Y</sync_yn>";	    	

	        out.write(cmdstring.getBytes());
	        out.write("\r\n".getBytes());
	        out.flush();	        
	        
	        System.out.println("헤더출력"); //확인용

	        String sRtn = dis.readLine();
	        // There is no else branch here: any other first reply leaves returnValue false.
	        if (_RECV_OK_.equals(sRtn)){	
	        	out.write(paraXML.getBytes());
	        	out.write("\r\n".getBytes());
	        	out.flush();
	        	
	        	out.write(_SEND_OK_.getBytes());
	        	out.write("\r\n".getBytes());
	        	out.flush();	        	
	        	
	        	System.out.println("파라미터 출력"); //확인용

	        	sRtn = dis.readLine();
			    if (_RECV_OK_.equals(sRtn)){		        
        			// The file goes out as raw bytes in 4096-byte chunks; read returns -1 at end
        			// of file, which ends the loop. The server can only tell where the data ends
        			// from the declared file_size, and after the bytes comes the send-OK marker
        			// line.
        			bis=new BufferedInputStream(new FileInputStream(fileName));
			        buf = new byte[4096];
			        System.out.println("파일전송 Start");
			        while ((bufReadCount = bis.read(buf)) > 0){
			            out.write(buf, 0, bufReadCount);
			            out.flush();
			        }
			        out.flush();
			        System.out.println("파일전송 End");	
			        // Nulled after closing so the finally block does not close it again.
			        bis.close();
			        bis =null;			
		        
					out.write(_SEND_OK_.getBytes());
					out.write("\r\n".getBytes());
					out.flush();
					
					System.out.println("파일전송완료");
					
					sRtn = dis.readLine();
					
			    	if (_RECV_OK_.equals(sRtn)){
			    		

			    		//파일 전송대기온 동기식일 경우만 대기함
			    		if(fileConfirm){
          			
			    			// Synchronous mode only: asks the server to insert the uploaded data,
			    			// then waits for the result marker.
			    			out.write(_REQUST_TAX_INSERT_.getBytes());
			    			out.write("\r\n".getBytes());
			    			out.flush();
			    			
			    			sRtn = dis.readLine();
							if (_REQUST_TAX_INSERT_RESULT_.equals(sRtn)){
							    returnValue=true;
							    StringBuffer sb = new StringBuffer();
							    // Lines are appended without separators, unlike in
							    // GetSocketValueTime, so the tags of a multi-line result end up
							    // adjacent.
							    while (true)
							    {
							    	sRtn = dis.readLine();
									
								    if (_SEND_OK_.equals(sRtn))	{
								        agentResult=sb.toString().trim();
								        agentMessage =getXMLValue(agentResult, "Request.Message");
								        errCount=getXMLValueN(agentResult,"Request.ErrCount");
								        
								        // Tag names are matched literally, dots included. For
								        // example,
								        // "<Request.Result>OK</Request.Result><Request.ErrCount>0</Request.ErrCount>"
								        // keeps true and sets errCount to 0.
								        if(!"OK".equals(getXMLValue(agentResult, "Request.Result"))) returnValue=false;
								        
										//전송 결과 개수를 XML에서 파싱함
										if (_SEND_FAX_FILE_.equals(requestType)){ 
											totCount=getXMLValueN(agentResult, "Request.TotCount");
											okCount=getXMLValueN(agentResult, "Request.OkCount");
										}
								        
								        break;
								    }else if (sRtn == null||
									_REQUEST_TYPE_ERROR_.equals(sRtn)||
									_CHANNEL_ERROR_.equals(sRtn)||
									_FILENAME_ERROR_.equals(sRtn)||
									_FILE_DOWNLOAD_ERROR_.equals(sRtn)||
									_FILE_UPLOAD_ERROR_.equals(sRtn)||
									_COMM_ERROR_.equals(sRtn)||
									_MESSGE_ERROR_.equals(sRtn)||
									_RECV_ERROR_.equals(sRtn)||
									_SEND_ERROR_.equals(sRtn) ){
								    	// End of stream and error markers both yield false,
								    	// keeping whatever partial result text was collected.
								    	agentResult=sb.toString().trim();
								    	agentMessage=getXMLValue(agentResult, "Request.Message");
								        returnValue=false;
								        break;
								    }else{
								    	sb.append(sRtn);
								    }
							    }//while
												        								
							}else{
								returnValue=false;
								agentResult="";
								// The unexpected reply line itself becomes the message.
								agentMessage=sRtn;
							}
					    
			    		}else{
			    			
			    			// Asynchronous mode counts an acknowledged upload as success without
			    			// reading any result.
			    			returnValue=true;
			    		}
			    	
			    	}else{//파일업로드 결과		    		
						returnValue=false;
						// A non-OK reply after the upload is kept as the raw result line.
						agentResult=sRtn;
						agentMessage=getXMLValue(agentResult, "Request.Message");			    		
			    	}		
			    } else if (_RECV_ERROR_.equals(sRtn)){//파일명,파일크기,파일이름 에러	        	
			    	returnValue=false;
			    }else if (_REQUEST_TYPE_ERROR_.equals(sRtn)){//전자세금계사사,계산서 요청구분 오류	        	
			    	returnValue=false;
			    }else{
			    	returnValue=false;
			    }        	
	        }	        

	    }catch (IOException err) {
	    	// The exception is printed before being replaced by one that names only the server and
	    	// port.
	    	System.out.println(err); // 소켓관련 에러 처리
	    	throw new IOException("Cannot connect the server : "+edi_server+":"+socket_port+"!!");
	    }catch (Exception err) {
	    	System.out.println(err); // 그외 에러 처리
	    	throw err;
	    }finally{
	    	if (bis != null) try {bis.close();} catch(Exception e) {}
	    	if (out != null) try {out.close();} catch(Exception e) {}
	        if (in != null) try {in.close();} catch(Exception e) {}
	        if (socket != null) try {socket.close();} catch(Exception ex) {}
	    }
	    
	    return returnValue;
	}
		
	/**
	 * Keeps only ASCII '0' to '9' (codes 48 to 57), so "12-3a4" becomes "1234"; null gives "".
	 */
	public String getNumber(String srcString){
		if(srcString==null) return "";		
		StringBuffer retBuffer = new StringBuffer();
		
		char cTemp = 0;
		for(int i=0;i<srcString.length();i++){
			cTemp=srcString.charAt(i);			
			if(48<=cTemp&&cTemp<=57) retBuffer.append(cTemp);			
		}		
		return retBuffer.toString();
	}
	
	public String getXMLValue(String returnXML, String fieldName){

		if(returnXML==null) return "";
		
		// Finds the first opening tag, then the first closing tag after it, and returns the text
		// between them. There is no handling of nesting or attributes: for "a" in
		// "<a>x</a><a>y</a>" the result is "x". A missing tag at either end gives "".
		int fromIndex=returnXML.indexOf(new StringBuffer().append("<").append(fieldName).append(">").toString());
		if(fromIndex==-1) return "";
		int toIndex=returnXML.indexOf(new StringBuffer().append("</").append(fieldName).append(">").toString(),(fromIndex+new StringBuffer().append("<").append(fieldName).append(">").toString().length()));
		if(toIndex==-1) return "";
		return returnXML.substring(fromIndex+new StringBuffer().append("<").append(fieldName).append(">").toString().length(),toIndex);			
		
	}
		
	public int getXMLValueN(String returnXML,String fieldName){
		int returnValue=0;		
		String sTemp =getXMLValue(returnXML,fieldName);

		// Only non-empty, all-digit values are parsed, so "-3" or " 5" give 0. An overflowing
		// value such as "99999999999" fails in parseInt and also gives 0.
		if(sTemp.length()>0&&sTemp.equals(getNumber(sTemp))){
			try{returnValue=Integer.parseInt(sTemp);}catch(Exception e){returnValue=0;}
		}
		
		return returnValue;		
	}	
	
	
	
	/**
	 * Left-pads by repeating addToken once per missing character, so addString("7",3,"0") gives
	 * "007". A two-character token overshoots: with "ab" the result is "abab7". Null counts as "",
	 * and input already charMax long or longer comes back unchanged.
	 */
	public String addString(String srcString,int charMax,String addToken){
		String returnString=srcString;

		if(returnString==null) returnString="";
		if(returnString.length()>=charMax) return returnString;

		int addStringLength=charMax-returnString.length();
		StringBuffer addBuffer = new StringBuffer();

		for(int i=0;i<addStringLength;i++){
			addBuffer.append(addToken);
		}
		returnString=new StringBuffer().append(addBuffer.toString()).append(returnString).toString();

		return returnString;
	}
	
	public String addString(int srcInt,int charMax,String addToken){	
		return addString(String.valueOf(srcInt),charMax,addToken);
	}

	/**
	 * Returns 14 digits, year through second, in the JVM default time zone. A new formatter is
	 * built on each call.
	 */
	public String getCurrentDateTime(){
		Date today = new Date();
		Locale currentLocale = new Locale("KOREAN","KOREA");
		String pattern = "yyyyMMddHHmmss";
		SimpleDateFormat formatter = new SimpleDateFormat(pattern,currentLocale);
		return formatter.format(today);
	}
	
}
