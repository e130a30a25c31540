//
//  STAND-IN for the published REST-XML web service API that the gateway talks to. It is not that
//  service: it keeps records in memory, per API name, for as long as it runs, and does only what
//  the gateway sends and reads. Listens on 127.0.0.1 only.
//
//  start:  java stubs/RestXmlStub.java [port] [user:password]
//
//  - .../api/restxml/{ApiName}/?_method={VERB}&...  a record's first field is its key
//      PUT create, PATCH update, POST with a body createorupdate, DELETE delete,
//      POST with no body trigger (counts one event), GET read (narrowed by name=value params)
//  - .../api/logout/  ends the session named by the session cookie
//
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RestXmlStub {

	private static final String SESSION_COOKIE = "STUBSESSION";
	private static final Pattern API_PATH = Pattern.compile(".*/api/restxml/([^/]+)/?");
	private static final Pattern LOGOUT_PATH = Pattern.compile(".*/api/logout/?");

	// a stored record: the id given when first stored, and its fields in order
	private static class StoredRecord {
		long internalId;
		LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
	}

	private final Map<String, LinkedHashMap<String, StoredRecord>> records = new HashMap<String, LinkedHashMap<String, StoredRecord>>();
	private final Map<String, Integer> events = new HashMap<String, Integer>();
	private final Set<String> sessions = new HashSet<String>();
	private final String expectedAuth;
	private long nextInternalId = 1;

	public RestXmlStub(String credentials) {
		expectedAuth = (null == credentials ? null
				: "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
	}

	public static void main(String[] args) throws Exception {
		int port = (args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		RestXmlStub stub = new RestXmlStub(args.length > 1 ? args[1] : null);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				stub.handle(exchange);
			} catch (Exception e) {
				System.out.println("ERROR " + e);
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("REST-XML stand-in listening on 127.0.0.1:" + port
				+ (null == stub.expectedAuth ? ", accepting any credentials" : ", with credentials"));
	}

	private synchronized void handle(HttpExchange exchange) throws Exception {
		long startNanos = System.nanoTime();
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		long startCpuNanos = threads.getCurrentThreadCpuTime();
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();

		if (null != expectedAuth && !expectedAuth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			System.out.println(exchange.getRequestMethod() + " " + path + ": refused, 401");
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"REST-XML stand-in\"");
			send(exchange, 401, "Unauthorized: user name or password not valid".getBytes(StandardCharsets.UTF_8));
			return;
		}

		// find the caller's session, or start one
		String session = null;
		String cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
		if (null != cookieHeader) {
			for (String cookie : cookieHeader.split(";")) {
				String[] nameVal = cookie.trim().split("=", 2);
				if (nameVal.length == 2 && nameVal[0].equals(SESSION_COOKIE) && sessions.contains(nameVal[1])) {
					session = nameVal[1];
				}
			}
		}

		if (LOGOUT_PATH.matcher(path).matches()) {
			sessions.remove(session);
			System.out.println("LOGOUT: session " + (null == session ? "none" : "ended"));
			send(exchange, 200, "<LogoutResponse successFlag=\"true\"/>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Matcher apiMatcher = API_PATH.matcher(path);
		if (!apiMatcher.matches()) {
			System.out.println(exchange.getRequestMethod() + " " + path + ": not found, 404");
			send(exchange, 404, ("No API at [" + path + "]").getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (null == session) {
			session = UUID.randomUUID().toString();
			sessions.add(session);
			exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
		}
		String apiName = apiMatcher.group(1);

		// split the query into the real verb, the logout option and the filters
		String verb = exchange.getRequestMethod();
		boolean logoutAfter = false;
		LinkedHashMap<String, String> filters = new LinkedHashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String param : (null == query ? new String[0] : query.split("&"))) {
			String[] nameVal = param.split("=", 2);
			String name = URLDecoder.decode(nameVal[0], StandardCharsets.UTF_8);
			String val = (nameVal.length > 1 ? URLDecoder.decode(nameVal[1], StandardCharsets.UTF_8) : "");
			if (name.equals("_method")) {
				verb = val.toUpperCase(Locale.ROOT);
			} else if (name.equals("_logoutSession")) {
				logoutAfter = val.equals("true");
			} else if (!name.startsWith("_")) {
				filters.put(name, val);
			}
		}

		Document response = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = response.createElement(apiName + "Response");
		response.appendChild(root);
		long storeNanos = 0;
		String outcome;

		if (verb.equals("GET")) {
			long storeStart = System.nanoTime();
			int count = 0;
			for (StoredRecord rec : recordsOf(apiName).values()) {
				if (!matchesFilters(rec, filters)) {
					continue;
				}
				Element recEle = response.createElement(apiName);
				for (Map.Entry<String, String> field : rec.fields.entrySet()) {
					appendText(response, recEle, field.getKey(), field.getValue());
				}
				root.appendChild(recEle);
				count++;
			}
			storeNanos += System.nanoTime() - storeStart;
			root.setAttribute("successFlag", "true");
			outcome = count + " records: read";
		} else if (verb.equals("POST") && body.length == 0) {
			int count = events.getOrDefault(apiName, 0) + 1;
			events.put(apiName, count);
			root.setAttribute("successFlag", "true");
			outcome = "0 records: event " + count + " triggered";
		} else {
			Element request = null;
			try {
				request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(body)).getDocumentElement();
			} catch (Exception e) {
				// not well-formed, refused below
			}
			if (null == request || !request.getNodeName().equals(apiName + "Request")) {
				String reason = (null == request ? "body is not well-formed XML"
						: "root is <" + request.getNodeName() + ">, not <" + apiName + "Request>");
				root.setAttribute("successFlag", "false");
				appendResultMessage(response, root, "INVALID_REQUEST", apiName + "Request", reason);
				outcome = "0 records: request refused, " + reason;
			} else {
				int index = 0;
				int stored = 0;
				for (Node recNode = request.getFirstChild(); null != recNode; recNode = recNode.getNextSibling()) {
					if (Node.ELEMENT_NODE != recNode.getNodeType() || !recNode.getNodeName().equals(apiName)) {
						continue;
					}
					long storeStart = System.nanoTime();
					Element result = write(response, apiName, verb, recNode, index++);
					storeNanos += System.nanoTime() - storeStart;
					root.appendChild(result);
					if (result.getAttribute("successFlag").equals("true")) {
						stored++;
					}
				}
				root.setAttribute("successFlag", "true");
				outcome = index + " records: " + stored + " done, " + (index - stored) + " refused";
			}
		}

		Element perf = response.createElement("Performance");
		appendText(response, perf, "ElapsedSeconds", seconds(System.nanoTime() - startNanos));
		appendText(response, perf, "CPUSeconds", seconds(threads.getCurrentThreadCpuTime() - startCpuNanos));
		appendText(response, perf, "DatabaseSeconds", seconds(storeNanos));
		root.appendChild(perf);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(response), new StreamResult(out));
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		send(exchange, 200, out.toByteArray());
		if (logoutAfter) {
			sessions.remove(session);
		}
		System.out.println(verb + " " + apiName + " " + outcome + (logoutAfter ? ", session ended" : ""));
	}

	// applies one record of a write request to the store, and answers its ObjectResult
	private Element write(Document response, String apiName, String verb, Node recNode, int index) {
		LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
		for (Node field = recNode.getFirstChild(); null != field; field = field.getNextSibling()) {
			if (Node.ELEMENT_NODE == field.getNodeType()) {
				fields.put(field.getNodeName(), field.getTextContent());
			}
		}
		String key = (fields.isEmpty() ? "" : fields.values().iterator().next());
		LinkedHashMap<String, StoredRecord> store = recordsOf(apiName);
		StoredRecord rec = store.get(key);

		String reasonCode = null;
		String message = null;
		if (fields.isEmpty()) {
			reasonCode = "MISSING_KEY";
			message = "record has no fields";
		} else if (verb.equals("PUT") && null != rec) {
			reasonCode = "DUPLICATE_KEY";
			message = "a record with key [" + key + "] already exists";
		} else if ((verb.equals("PATCH") || verb.equals("DELETE")) && null == rec) {
			reasonCode = "KEY_NOT_FOUND";
			message = "no record with key [" + key + "] exists";
		} else if (!verb.equals("PUT") && !verb.equals("PATCH") && !verb.equals("DELETE") && !verb.equals("POST")) {
			reasonCode = "INVALID_METHOD";
			message = "method [" + verb + "] not supported";
		} else if (verb.equals("DELETE")) {
			store.remove(key);
		} else {
			if (null == rec) {
				rec = new StoredRecord();
				rec.internalId = nextInternalId++;
				store.put(key, rec);
			}
			rec.fields.putAll(fields);
		}

		Element result = response.createElement("ObjectResult");
		result.setAttribute("successFlag", Boolean.toString(null == reasonCode));
		result.setAttribute("index", Integer.toString(index));
		result.setAttribute("internalId", (null == rec ? "" : Long.toString(rec.internalId)));
		result.setAttribute("externalId", key);
		if (null != reasonCode) {
			appendResultMessage(response, result, reasonCode, fields.isEmpty() ? "" : fields.keySet().iterator().next(), message);
		}
		return result;
	}

	private LinkedHashMap<String, StoredRecord> recordsOf(String apiName) {
		return records.computeIfAbsent(apiName, name -> new LinkedHashMap<String, StoredRecord>());
	}

	private static boolean matchesFilters(StoredRecord rec, Map<String, String> filters) {
		for (Map.Entry<String, String> filter : filters.entrySet()) {
			if (!filter.getValue().equals(rec.fields.get(filter.getKey()))) {
				return false;
			}
		}
		return true;
	}

	private static void appendResultMessage(Document doc, Element parent, String reasonCode, String keyName, String message) {
		Element msg = doc.createElement("ResultMessage");
		msg.setAttribute("level", "ERROR");
		msg.setAttribute("reasonCode", reasonCode);
		appendText(doc, msg, "KeyName", keyName);
		appendText(doc, msg, "Message", message);
		parent.appendChild(msg);
	}

	private static void appendText(Document doc, Element parent, String name, String value) {
		Element ele = doc.createElement(name);
		ele.appendChild(doc.createTextNode(value));
		parent.appendChild(ele);
	}

	private static String seconds(long nanos) {
		return String.format(Locale.ROOT, "%.6f", nanos / 1e9);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
