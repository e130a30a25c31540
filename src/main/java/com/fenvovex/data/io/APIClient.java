package com.fenvovex.data.io;

import com.fenvovex.data.util.Base64;
import com.fenvovex.data.util.HandledException;
import com.fenvovex.data.util.Logger;
import com.fenvovex.data.util.PerfMonitor;
import com.fenvovex.data.util.XmlUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

//
//  executes a REST-XML API operation and returns an XML response
//
public class APIClient {
	
	// settings
	private String httpMethod;							// 'GET', 'POST', 'PUT', 'PATCH', 'DELETE' (set internally) 
	private String url;									// full REST-XMl API URL (set on command line)
	private String username;
	private String password;
	private String userAuthString = null;				// base 64 encoded username/password (set internally)
	private LinkedHashMap<String,String> runtimeParams	// command line params
		= new LinkedHashMap<String,String>();
	private String apiName;								// API name, parsed from URL (set internally)
	
	// other stuff
	protected Logger logger;
	private List<String> httpCookies 
		= new ArrayList<String>();
	/**
	 * -1 means keep the connection default; zero or more replaces the read timeout.
	 */
	private long timeoutSeconds = -1;					// if not -1, overrides the connection's read timeout
	private boolean logOutFlag = false;					// log out at end of session?
	
	// constants
	private static final String LOGOUT_TOKEN = "_logoutSession";
	private static final String LOGOUT_OPTION_TRUE = "true";
	private static final String LOGOUT_OPTION_FALSE = "false";
	private static final String INCLUDE_METADATA_TOKEN = "_includeMetaData";

	// ------------------------------------------------------------------------------
	// >>>>>>>>>> GETTERS / SETTERS
	// ------------------------------------------------------------------------------
	public String getApiName() {
		return apiName;
	}

	public String getHttpMethod() {
		return httpMethod;
	}
	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserAuthString() {
		return userAuthString;
	}
	public void setUserAuthString(String userAuthString) {
		this.userAuthString = userAuthString;
	}

	public LinkedHashMap<String, String> getRuntimeParams() {
		return runtimeParams;
	}
	public void setRuntimeParams(LinkedHashMap<String, String> runtimeParams) {
		this.runtimeParams = runtimeParams;
	}

	/**
	 * Zero counts as an override, which sets an infinite read timeout.
	 */
	public boolean isOverrideTimeoutSeconds() {
		return timeoutSeconds > -1;
	}
	public long getTimeoutSeconds() {
		return timeoutSeconds;
	}
	public void setTimeoutSeconds(long timeoutSeconds) {
		this.timeoutSeconds = timeoutSeconds;
	}
	
	
	// ------------------------------------------------------------------------------
	// called once after setting settings above to initialize object state
	//
	public void initializeHttpClient(String method) throws HandledException {
		
		if (null == url) {
			throw new HandledException("Missing URL from command line");
		}
		
		// get API name from URL
		Pattern p = Pattern.compile(".*/api/restxml/([^/]+)/.*");
		Matcher m = p.matcher(url);
		if (!m.matches()) {
			throw new HandledException("Could not parse API name from given REST-XML URL [" + url + "]");
		}
		apiName = m.group(1);
		
		// set HTTP Verb
		if (method.equals("update")) {
			httpMethod = "PATCH";
		} else if (method.equals("create")) {
			httpMethod = "PUT";
		} else if (method.equals("createorupdate")) {
			httpMethod = "POST";
		} else if (method.equals("delete")) {
			httpMethod = "DELETE";
		} else if (method.equals("trigger")) {
			httpMethod = "POST";
		} else if (method.equals("read")) {
			httpMethod = "GET";
		}
		// httpMethod is only checked for null, so a value left from an earlier call or setter lets
		// an unknown method through.
		if (null == httpMethod) {
			throw new HandledException("Unrecognized method [" + method + "]");
		}
		
		// encode username/password into authentication string
		if (null != username && username.length() > 0) {
		    // A null password becomes empty, so "user" is encoded as "user:". Credentials are only
		    // encoded when a username is given.
		    String userpass = username + ":" + (null == password ? "" : password);
			// Uses the platform default charset for the bytes.
			userAuthString = Base64.encodeBytes(userpass.getBytes());			
		}
	}
	
	// ------------------------------------------------------------------------------
	// >>>>>>>>>> TRANSACTION EXECUTION
	// ------------------------------------------------------------------------------
    // send a synchronous message using HTTP
    //
	public Document sendMessage(Document outboundDoc, long inputLineNumberStartMessage) throws Exception {
		
		// Only the first '?' splits base from query, so a '?' inside the query is kept as text; a
		// URL with no '?' gets an empty query.
		String[] parts = url.split("\\?", 2);
		String baseUrl = parts[0];
		String query = "";
		if (parts.length > 1) {
			query = parts[1];
		}
		// The metadata token is always sent first, with a leading '&' only when the URL already
		// had a query; e.g. "a=1" becomes "a=1&_includeMetaData".
		query = query + (query.length() > 0 ? "&" : "") + INCLUDE_METADATA_TOKEN;
		// The real verb travels as a parameter because the connection itself only ever uses GET or
		// POST.
		query = query + "&_method=" + httpMethod;
		
		// append additional runtime params
		for (Map.Entry<String, String> param : runtimeParams.entrySet()) {
			// Keys and values are encoded with the one-argument encoder, which uses the platform
			// default charset, so non-ASCII params depend on the JVM setting.
			query = query + "&" + URLEncoder.encode(param.getKey()) + "=" + URLEncoder.encode(param.getValue());
		}
		
		// specify logout option
		if ( logOutFlag ) {
			// Exactly one logout option is always appended, so the server gets an explicit true or
			// false on every request.
			query = query + "&" + LOGOUT_TOKEN + "=" + LOGOUT_OPTION_TRUE;
		} else {
			query = query + "&" + LOGOUT_TOKEN + "=" + LOGOUT_OPTION_FALSE;
		}

		String fullUrl = baseUrl + "?" + query;
		
		// open the HTTP connection
		URL urlObj = null;
		HttpURLConnection conn = null;
		PerfMonitor.SampleHandle perfHandle = (logger.isDebugPerf() ? PerfMonitor.monitor().beginSample("openHttpConnection") : null);
		try {
		    urlObj = new URL(fullUrl);
		    conn = (HttpURLConnection) urlObj.openConnection();
		} catch (Exception e) {
			throw new Exception("Failed to connect via HTTP to [" + fullUrl + "], " + e.getClass().getSimpleName() + ": " + e.toString());
		} finally {
			if (logger.isDebugPerf()) { perfHandle.endSample(); }
		}

		// apply the configured read timeout, if any
		if ( isOverrideTimeoutSeconds() ) {
			// Seconds become milliseconds for the connection; e.g. 30 gives 30000. The int cast
			// wraps for values past about 24 days.
			conn.setReadTimeout((int)(1000L * timeoutSeconds)); 
		}
				
		// All stored cookies go in one Cookie header, separated by "; ".
		if (!httpCookies.isEmpty()) {
			conn.setRequestProperty("Cookie", String.join("; ", httpCookies));
		}
		 
		// specify settings
		conn.setUseCaches(false);
		// Every non-GET verb goes out as POST; the real verb is the _method query parameter.
		conn.setRequestMethod(httpMethod.equals("GET") ? "GET" : "POST");
		conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		if (null != userAuthString) {
			conn.setRequestProperty("Authorization", "Basic " + userAuthString);
		}
		conn.setDoInput(true);
		conn.setDoOutput(true);
        
		// A null document means no body is written, as for a read.
		if (null != outboundDoc) {   // for REST GET there is no outbound document specified
	        // send the document using POST
			perfHandle = (logger.isDebugPerf() ? PerfMonitor.monitor().beginSample("sendViaHttp") : null);
	        try {
	            DataOutputStream out = new DataOutputStream( conn.getOutputStream() );
	            writeDOMToStream(outboundDoc, out);
	        	out.flush();
	            out.close();            
			} catch (Exception e) {
				throw new HandledException("Failed while sending request XML to server via HTTP, " + e.toString());
			} finally {
				if (logger.isDebugPerf()) { perfHandle.endSample(); }
			}
	        if (logger.isDebugXml()) {
				logger.logSummary("DEBUG", " >>>> outbound xml:\n" + XmlUtil.domToString(outboundDoc));
			}
		}
		
		// make sure a 200 response was received
		perfHandle = (logger.isDebugPerf() ? PerfMonitor.monitor().beginSample("waitForServerResponse") : null);
        try {
    	    int httpResponseCode = conn.getResponseCode();
    	    // Any status other than exactly 200, including other 2xx codes, is treated as failure.
    	    if (200 != httpResponseCode) {
    	    	InputStream errStream = null;
    	    	// getErrorStream may be null or throw; both just leave the error text out of the
    	    	// message.
    	    	try { errStream = conn.getErrorStream(); } catch (Exception e) {
    	    		// no error stream available
    	    	}
    	    	String responseText = "";
    	    	if (null != errStream) {
    	    		try {
	    	    		responseText = "\n" + readStreamToString(errStream);
	    	    	} catch (Exception e) {
	    	    		// if we can't get the text of the error, then don't show it
	    	    	}
    	    	}
    	    	// The server's error body, when readable, is added after a newline to help
    	    	// diagnosis.
    	    	throw new HandledException("Server returned response code \"" + httpResponseCode + ": " + conn.getResponseMessage() + "\"" + responseText);
    	    }
		} finally {
			if (logger.isDebugPerf()) { perfHandle.endSample(); }
		}

        // store all cookies (session cookie needed for subsequent requests)
        int i = 1;
        // Header indexes start at 1 because index 0 is the status line, which has no key; the
        // first null key ends the scan.
        while (true) {
		    String headerKey = conn.getHeaderFieldKey(i);
		    if (null == headerKey) { break; }
		    if (headerKey.equalsIgnoreCase("Set-Cookie")) {	
			    String cookie = conn.getHeaderField(i);	
			    // Cookies accumulate across calls; one set again replaces the stored one of the same name.
			    httpCookies.removeIf(stored -> stored.split("=", 2)[0].equals(cookie.split("=", 2)[0]));
			    httpCookies.add(cookie);
		    }
		    ++i;
        }

        Document responseDoc = null;
	    try {  			
    	    DocumentBuilder documentBuilder = null;
    	    InputSource inputSource = null;
			perfHandle = (logger.isDebugPerf() ? PerfMonitor.monitor().beginSample("receiveViaHttp") : null);
			try {
				BufferedInputStream bis = new BufferedInputStream( conn.getInputStream() );
	    	    documentBuilder = XmlUtil.getDocumentBuilder();
	    	    inputSource = new InputSource ( bis );
			} finally {
				if (logger.isDebugPerf()) { perfHandle.endSample(); }
			}
			perfHandle = (logger.isDebugPerf() ? PerfMonitor.monitor().beginSample("parseResponseXML") : null);
			try {
                // Parsing reads the response stream directly; a body that is not XML ends up as
                // the wrapped exception below.
                responseDoc = documentBuilder.parse(inputSource);
			} finally {
				if (logger.isDebugPerf()) { perfHandle.endSample(); }
			}
		} catch (Exception e) {
			// The original exception is kept as the cause so the parse or I/O detail survives.
			throw new Exception("Failed while receiving/parsing server response, " + e.getClass().getSimpleName() + ": " + e.toString(), e);
		}
		if (logger.isDebugXml()) {
			logger.logSummary("DEBUG", " <<<< inbound xml:\n" + XmlUtil.domToString(responseDoc));
		}

		return responseDoc;
	}
	
	// ------------------------------------------------------------------------------
	// performance tracking and debug logging
	//
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	// ------------------------------------------------------------------------------
	// read the given input stream and append bytes into a string, which is returned
	//
	private String readStreamToString(InputStream inputStream) {
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		try {
		    	BufferedInputStream bis = new BufferedInputStream(inputStream);
		    	byte[] buffer = new byte[1024];
		    	while (true) {
			    	int size = bis.read(buffer);
			    	if (size < 0) { break; }
			    	// Bytes are kept and decoded once, so multi-byte characters at chunk edges stay whole.
			    	response.write(buffer, 0, size);
			}
		} catch (Exception e) {
			// if we can't read the input, then just output what was read so far
		}
		return response.toString();
	}
	
	// ------------------------------------------------------------------------------
	// converter for XML document objects into text
	//
	private void writeDOMToStream(Document doc, OutputStream outputStream) throws TransformerException, IOException {
		
		// Prepare the DOM document for writing
		TransformerFactory transFactory = TransformerFactory.newInstance();
		Source xmlSource = new DOMSource(doc);
		Result result = new StreamResult(outputStream);

		// don't include pretty-printing / formatting whitespace
		Transformer xslTransform = transFactory.newTransformer();
		// No indentation, so the request carries no added whitespace.
		xslTransform.setOutputProperty(OutputKeys.INDENT, "no");
		// The XML declaration is left out; the charset comes from the Content-Type header instead.
		xslTransform.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		
		// generate the outbound XML
		xslTransform.transform(xmlSource, result);
	}
	
	public void logout() throws Exception {
		PerfMonitor.SampleHandle perfHandle = (logger.isDebugPerf() ? PerfMonitor.monitor().beginSample("logout") : null);
		try {
			
			Pattern p = Pattern.compile("^(.*)restxml.*");
			Matcher m = p.matcher(url);
			if (!m.matches()) {
				throw new Exception("Could not parse URL for logout, did not log out");
			}
			String fullUrl = m.group(1) + "logout/";
			
			// open the HTTP connection
			URL urlObj = null;
			HttpURLConnection conn = null;
			try {
			    urlObj = new URL(fullUrl);
			    conn = (HttpURLConnection) urlObj.openConnection();
			} catch (Exception e) {
				throw new Exception("Failed to connect via HTTP to [" + fullUrl + "], " + e.getClass().getSimpleName() + ": " + e.toString());
			}
					
			// Sends the session cookies gathered by sendMessage, in one Cookie header, so the server
			// can find the session to end.
			if (!httpCookies.isEmpty()) {
				conn.setRequestProperty("Cookie", String.join("; ", httpCookies));
			}
			 
			// specify settings
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			if (null != userAuthString) {
				conn.setRequestProperty("Authorization", "Basic " + userAuthString);
			}
			conn.setDoInput(true);
			conn.setDoOutput(true);
			        
			// make sure a 200 response was received
			int httpResponseCode = conn.getResponseCode();
			// A non-200 logout fails without reading the body.
			if (200 != httpResponseCode) {
				throw new HandledException("Server returned response code \"" + httpResponseCode + ": " + conn.getResponseMessage() + "\"");
			}
			
			// read the response into textual form for logging
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			try {
		    		BufferedInputStream bis = new BufferedInputStream( conn.getInputStream() );
				int size;
				while (true) {
		    		size = bis.read(buffer);
		    		if (size < 0) {
		    			break;
		    		}
		    		// Bytes are kept and decoded once with the default charset when logged, so a
		    		// multi-byte character split across 1024-byte reads stays whole.
		    		output.write(buffer, 0, size);
				}				
			} catch (Exception e) {
				throw new Exception("Failed while receiving/parsing server response, " + e.getClass().getSimpleName() + ": " + e.toString());
			}
				if (logger.isDebugXml()) {
					logger.logSummary("DEBUG", " <<<< inbound logout response:\n" + output);
				}
		} finally {
			if (logger.isDebugPerf()) { perfHandle.endSample(); }
		}
	}
	
	public void setLogOutFlag() {
		
	        logOutFlag = true;		

	}

	public void unsetLogOutFlag() {
		
	        logOutFlag = false;		

	}

}
