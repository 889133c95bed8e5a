/*
 * SurveyServer: a stand-in for the survey server that the app synchronises with. It is not the real
 * server: it implements only the requests that the app sends, in the formats that the app parses, and
 * keeps its state in a data folder. Plain JDK (com.sun.net.httpserver), http, bound to localhost only.
 * Uploaded answer files are read with the app's own ArchiveCryptInputStream (from target/classes) and the
 * key that AnswersStorage writes them with; the upload reply names the interview's status (r14), and the
 * quota and address "completed" counts add the effective interviews uploaded so far to the seed counts.
 *
 * Run: java -cp target/classes stubs/server/SurveyServer.java <port> <datafolder>
 *
 * Data folder (read):
 *   users/<user>.properties             password, projects (comma-separated ids), user details (realname, mail, ...)
 *   projects/<id>/<id>.apa              project package (zip with project.properties and <id>.jar); version and
 *                                       title come from project.properties inside it, the status letters
 *                                       (effective, ineffective, interrupted) from conf/status_def.xml if it has one
 *   projects/<id>/synchro.properties    project switches sent as attributes (isShowNext=true, ...)
 *   projects/<id>/quota.txt             quota cells, '|'-separated, header: quotaId|show_quota|filtered|ans_id|filter|target|completed|quest|code
 *                                       (quest, code: the question ids and answer codes of the cell's ans_id, space-
 *                                       separated pairs; an effective upload that holds them all counts in the cell)
 *   projects/<id>/addresses.txt         address list, '|'-separated, header: addressId|target|completed|<field names>
 *                                       (an effective upload counts for its address: r2c, or r2 when it has no r2c;
 *                                       an address whose completed count reaches its target is no longer served)
 *   uploads/<projectId>/<user>/<file>   the answer files uploaded so far (see below)
 * Data folder (written):
 *   synchro/<synchroId>.properties      one record per synchro_start, completed by synchro_stop
 *   uploads/<projectId>/<user>/<file>   uploaded files (projectId "_none" for uploads without a project)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ims.mobile.common.archive.ArchiveCryptInputStream;

public class SurveyServer {

	static final String VERSION = "5.10";
	static final String HEX32 = "[0-9a-f]{32}";
	static final String[] DETAILS = {"realname", "firstName", "lastName", "mail", "phone", "mobile", "city", "mailCode",
			"street", "houseNumber", "localNumber", "workrange", "nip", "bankaccount", "comments"};
	static final Pattern APA = Pattern.compile("/projects/(" + HEX32 + ")/_android_classes/(" + HEX32 + ")\\.apa");
	/** The key that AnswersStorage writes .dats answer files with. */
	static final String ARCHIVE_KEY = "ARCHIVE_KEY_PLACEHOLDER";
	static Path data;

	/** An error that goes back to the app as an <error> document. */
	static class Fault extends Exception {
		final String code;
		Fault(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java -cp target/classes stubs/server/SurveyServer.java <port> <datafolder>");
			System.exit(2);
		}
		data = Paths.get(args[1]).toAbsolutePath();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", SurveyServer::handle);
		server.start();
		log("listening on http://localhost:" + server.getAddress().getPort() + ", data " + data);
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String type = "text/xml; charset=UTF-8", reply;
		byte[] body = null;
		int code = 200;
		try {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			Matcher m = APA.matcher(path);
			if (path.equals("/login.xml")) reply = login(q);
			else if (path.equals("/mobi/synchro_date.xml")) reply = date(q);
			else if (path.equals("/mobi/synchro_projects.xml")) reply = projects(q);
			else if (path.equals("/mobi/synchro_start.xml")) reply = start(q);
			else if (path.equals("/mobi/synchro_stop.xml")) reply = stop(q);
			else if (path.equals("/mobi/synchro_quota.xml")) reply = quota(q);
			else if (path.equals("/mobi/synchro_target.xml")) reply = target(q);
			else if (path.equals("/_execute/ims.execute.MobiSynchro") && ex.getRequestMethod().equals("POST")) {
				type = "text/plain; charset=UTF-8";
				reply = upload(q, ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
			} else if (m.matches() && m.group(1).equals(m.group(2)) && Files.isRegularFile(apa(m.group(1)))) {
				type = "application/octet-stream";
				body = Files.readAllBytes(apa(m.group(1)));
				reply = body.length + " bytes";
			} else {
				type = "text/plain; charset=UTF-8";
				code = 404;
				reply = "Not found: " + path;
			}
		} catch (Fault f) {
			reply = error(f.code, f.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			reply = error(e.getClass().getSimpleName(), String.valueOf(e.getMessage()));
		}
		log(ex.getRequestMethod() + " " + path + " -> " + code + " " + (reply.length() > 300 ? reply.substring(0, 300) + "..." : reply));
		if (body == null) body = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	// ---- requests

	static String login(Map<String, String> q) throws Exception {
		String usr = user(q).getProperty("username");
		return "<login><system><version>" + VERSION + "</version><user>" + esc(usr) + "</user><date>" + now() + "</date></system></login>";
	}

	static String date(Map<String, String> q) {
		String diff = "";
		try {
			diff = ", device clock off by " + (Long.parseLong(q.get("dateLong")) - System.currentTimeMillis()) / 1000 + " s";
		} catch (Exception e) {
		}
		log("date for " + q.get("usr") + ", device " + q.get("dateStr") + " " + q.get("zoneId") + diff);
		return "<synchro><system><version>" + VERSION + "</version></system><date>" + now() + "</date></synchro>";
	}

	static String projects(Map<String, String> q) throws Exception {
		Properties u = user(q);
		StringBuilder sb = new StringBuilder("<projects>");
		for (String id : userProjects(u)) {
			Properties p;
			try {
				p = apaProperties(id);
			} catch (IOException e) {
				log("project " + id + " left out: " + e.getMessage());
				continue;
			}
			sb.append("<project id=\"").append(id).append("\" version=\"").append(esc(p.getProperty("project.version", "0"))).append('"');
			Properties s = load(data.resolve("projects").resolve(id).resolve("synchro.properties"));
			for (String k : s == null ? new TreeSet<String>() : new TreeSet<>(s.stringPropertyNames()))
				if (k.matches("[A-Za-z_][A-Za-z0-9_]*") && !k.equals("id") && !k.equals("version"))
					sb.append(' ').append(k).append("=\"").append(esc(s.getProperty(k))).append('"');
			sb.append("><title>").append(esc(p.getProperty("project.title", id))).append("</title></project>");
		}
		sb.append("<user username=\"").append(esc(u.getProperty("username"))).append("\">");
		for (String k : DETAILS)
			if (u.getProperty(k) != null)
				sb.append('<').append(k).append('>').append(esc(u.getProperty(k))).append("</").append(k).append('>');
		return sb.append("</user></projects>").toString();
	}

	static synchronized String start(Map<String, String> q) throws Exception {
		Properties u = user(q);
		String id = q.get("projectId");
		project(u, id);
		String sid = UUID.randomUUID().toString().replace("-", "");
		Properties r = new Properties();
		r.setProperty("user", u.getProperty("username"));
		r.setProperty("projectId", id);
		for (String k : new String[] {"version", "revision", "station", "projectVersion"})
			r.setProperty(k, q.getOrDefault(k, ""));
		r.setProperty("start", now());
		r.setProperty("status", "INPROGRESS");
		r.setProperty("files", "0");
		store(r, synchroFile(sid));
		return "<synchro><synchroId>" + sid + "</synchroId><status>INPROGRESS</status></synchro>";
	}

	static synchronized String stop(Map<String, String> q) throws Exception {
		Properties u = user(q), r = synchroRecord(q.get("synchroId"), u);
		if (r.getProperty("stop") != null)
			throw new Fault("SynchroException", "Synchronization " + q.get("synchroId") + " is already stopped");
		String status = "true".equals(q.get("status")) ? "FINISHED" : "INTERRUPTED";
		r.setProperty("stop", now());
		r.setProperty("status", status);
		for (String k : new String[] {"message", "extendedMessage", "uploadSize"})
			r.setProperty(k, q.getOrDefault(k, ""));
		store(r, synchroFile(q.get("synchroId")));
		return "<synchro><synchroId>" + q.get("synchroId") + "</synchroId><status>" + status + "</status><files>" + r.getProperty("files") + "</files></synchro>";
	}

	static synchronized String upload(Map<String, String> q, String contentType, byte[] body) throws Exception {
		Map<String, String> fields = new HashMap<>();
		String fileName = null;
		byte[] file = null;
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0)
			return "NO MULTIPART CONTENT";
		String boundary = "--" + contentType.substring(b + 9).replace("\"", "").trim();
		int pos = indexOf(body, boundary, 0);
		while (pos >= 0 && pos + boundary.length() + 2 <= body.length && body[pos + boundary.length()] != '-') {
			int start = pos + boundary.length() + 2, headEnd = indexOf(body, "\r\n\r\n", start), next = indexOf(body, "\r\n" + boundary, start);
			if (headEnd < 0 || next < 0)
				break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head), fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, next);
			if (fn.find()) {
				fileName = fn.group(1);
				file = content;
			} else if (name.find())
				fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
			pos = next + 2;
		}
		if (fileName == null)
			return "NO FILE IN REQUEST";
		fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		Properties u;
		try {
			u = user(q);
		} catch (Fault f) {
			return fileName + " " + f.getMessage();
		}
		String pid = fields.getOrDefault("projectId", "").trim();
		if (!pid.isEmpty() && !pid.matches(HEX32) || fileName.isEmpty() || fileName.startsWith("."))
			return fileName + " BAD PROJECT OR FILE NAME";
		Path dir = data.resolve("uploads").resolve(pid.isEmpty() ? "_none" : pid).resolve(u.getProperty("username"));
		Files.createDirectories(dir);
		Files.write(dir.resolve(fileName), file);
		String sid = fields.get("synchroId");
		if (sid != null) {
			try {
				Properties r = synchroRecord(sid, u);
				r.setProperty("files", String.valueOf(Integer.parseInt(r.getProperty("files", "0")) + 1));
				store(r, synchroFile(sid));
			} catch (Fault f) {
				log("upload " + fileName + ": " + f.getMessage());
			}
		}
		String status = pid.isEmpty() ? null : statuses(pid).get(value(lines(dir.resolve(fileName)), "r14"));
		return fileName + (status == null ? "" : " " + status) + " OK";
	}

	static String quota(Map<String, String> q) throws Exception {
		Path f = project(user(q), q.get("projectId")).resolve("quota.txt");
		if (!Files.isRegularFile(f))
			throw new Fault("NoQuotaDefException", "Quota not defined");
		List<List<String[]>> effective = effective(q.get("projectId"));
		Map<String, StringBuilder> quotas = new LinkedHashMap<>();
		for (Map<String, String> c : table(f)) {
			int completed = Integer.parseInt(c.get("completed"));
			for (List<String[]> lines : effective)
				if (inCell(lines, c.getOrDefault("quest", "").trim().split("\\s+"), c.getOrDefault("code", "").trim().split("\\s+")))
					completed++;
			StringBuilder sb = quotas.computeIfAbsent(c.get("quotaId"), id -> new StringBuilder("<QUOTA id=\"" + esc(id)
					+ "\" show_quota=\"" + esc(c.get("show_quota")) + "\" filtered=\"" + esc(c.get("filtered")) + "\"><DEFS>"));
			sb.append("<DEF ans_id=\"").append(esc(String.join(";", c.get("ans_id").trim().split("\\s+")))).append("\" filter=\"").append(esc(c.get("filter")))
					.append("\" target=\"").append(Integer.parseInt(c.get("target"))).append("\" completed=\"").append(completed).append("\"/>");
		}
		if (quotas.isEmpty())
			throw new Fault("NoQuotaDefException", "Quota not defined");
		StringBuilder sb = new StringBuilder("<QUOTAS>");
		for (StringBuilder s : quotas.values())
			sb.append(s).append("</DEFS></QUOTA>");
		return sb.append("</QUOTAS>").toString();
	}

	static String target(Map<String, String> q) throws Exception {
		Path f = project(user(q), q.get("projectId")).resolve("addresses.txt");
		List<Map<String, String>> rows = Files.isRegularFile(f) ? table(f) : Collections.emptyList();
		if (rows.isEmpty())
			throw new Fault("NoTargetDefException", "Target not defined");
		List<List<String[]>> effective = effective(q.get("projectId"));
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (Map<String, String> r : rows) {
			int completed = Integer.parseInt(r.get("completed"));
			for (List<String[]> lines : effective)
				if (r.get("addressId").equals(value(lines, "r2c") != null ? value(lines, "r2c") : value(lines, "r2")))
					completed++;
			if (completed >= Integer.parseInt(r.get("target")))
				continue;
			count++;
			sb.append("<target addressId=\"").append(esc(r.get("addressId"))).append("\" target=\"").append(Integer.parseInt(r.get("target")))
					.append("\" completed=\"").append(completed).append("\">");
			for (Map.Entry<String, String> e : r.entrySet())
				if (!e.getKey().equals("addressId") && !e.getKey().equals("target") && !e.getKey().equals("completed"))
					sb.append("<field name=\"").append(esc(e.getKey())).append("\">").append(esc(e.getValue())).append("</field>");
			sb.append("</target>");
		}
		return "<targets count=\"" + count + "\">" + sb + "</targets>";
	}

	// ---- data folder

	/** The user whose name and DES-encrypted password (EncryptAuth) are in the query. */
	static Properties user(Map<String, String> q) throws Fault {
		String usr = q.get("usr"), pwd = q.get("pwd");
		Properties u = null;
		if (usr != null && usr.matches("[A-Za-z0-9._@-]+") && !usr.startsWith("."))
			u = load(data.resolve("users").resolve(usr + ".properties"));
		if (u == null || u.getProperty("password") == null || pwd == null || !u.getProperty("password").equals(decrypt(usr, pwd)))
			throw new Fault("InvalidUserOrPassword", "Invalid user name or password");
		u.setProperty("username", usr);
		return u;
	}

	static List<String> userProjects(Properties u) {
		List<String> ids = new ArrayList<>();
		for (String id : u.getProperty("projects", "").split("[,\\s]+"))
			if (id.matches(HEX32) && Files.isDirectory(data.resolve("projects").resolve(id)))
				ids.add(id);
		return ids;
	}

	static Path project(Properties u, String id) throws Fault {
		if (id == null || !userProjects(u).contains(id))
			throw new Fault("UnknownProjectException", "Project " + id + " not found");
		return data.resolve("projects").resolve(id);
	}

	static Path apa(String id) {
		return data.resolve("projects").resolve(id).resolve(id + ".apa");
	}

	static Properties apaProperties(String id) throws IOException {
		try (ZipInputStream z = new ZipInputStream(Files.newInputStream(apa(id)))) {
			for (ZipEntry e; (e = z.getNextEntry()) != null;)
				if (e.getName().equals("project.properties")) {
					Properties p = new Properties();
					p.load(new InputStreamReader(z, StandardCharsets.UTF_8));
					return p;
				}
		} catch (NoSuchFileException e) {
			throw new IOException("no " + apa(id));
		}
		throw new IOException("no project.properties in " + apa(id));
	}

	static Path synchroFile(String sid) {
		return data.resolve("synchro").resolve(sid + ".properties");
	}

	static Properties synchroRecord(String sid, Properties u) throws Fault {
		Properties r = sid != null && sid.matches(HEX32) ? load(synchroFile(sid)) : null;
		if (r == null || !u.getProperty("username").equals(r.getProperty("user")))
			throw new Fault("SynchroException", "Unknown synchronization " + sid);
		return r;
	}

	/**
	 * Status letter -> "effective", "ineffective" or "interrupted", as the app reads the project's conf/status_def.xml
	 * (IMSXmlStatusDef: returns="effective" effective, "true" interrupted, else ineffective; E always effective), or
	 * the app's default set (E; I, R, Q; M) when the project has no such file or it cannot be read.
	 */
	static Map<String, String> statuses(String id) {
		Map<String, String> s = new HashMap<>();
		try (ZipInputStream z = new ZipInputStream(Files.newInputStream(apa(id)))) {
			for (ZipEntry e; (e = z.getNextEntry()) != null;)
				if (e.getName().equals("conf/status_def.xml")) {
					NodeList n = (NodeList) XPathFactory.newInstance().newXPath().evaluate("/settings/statuses/status",
							DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(z.readAllBytes())), XPathConstants.NODESET);
					for (int i = 0; i < n.getLength(); i++) {
						String returns = ((Element) n.item(i)).getAttribute("returns");
						s.put(((Element) n.item(i)).getAttribute("status").substring(0, 1),
								returns.equals("effective") ? "effective" : returns.equals("true") ? "interrupted" : "ineffective");
					}
				}
		} catch (Exception e) {
			log("status_def.xml of " + id + ": " + e);
			s.clear();
		}
		if (s.isEmpty()) {
			for (String c : new String[] {"I", "R", "Q"})
				s.put(c, "ineffective");
			s.put("M", "interrupted");
		}
		s.put("E", "effective");
		return s;
	}

	/**
	 * The answer lines of an uploaded answer file (AnswersStorage.saveAll: ArchiveCrypt for .dats; one line per answer,
	 * interactionId TAB sqId TAB time TAB latency TAB code TAB response, CRLF; attachments inline, skipped here).
	 */
	static List<String[]> lines(Path f) {
		List<String[]> lines = new ArrayList<>();
		try (InputStream in = f.toString().endsWith(".dats") ? new ArchiveCryptInputStream(ARCHIVE_KEY, Files.newInputStream(f)) : Files.newInputStream(f)) {
			byte[] b = in.readAllBytes();
			for (int i = 0, end; i < b.length; i = end + 2) {
				end = indexOf(b, "\r\n", i);
				if (end < 0)
					end = b.length;
				String line = new String(b, i, end - i, StandardCharsets.UTF_8);
				if (line.startsWith("binary/file BEGIN; size="))
					end += Integer.parseInt(line.substring(24).split(";")[0]);
				else
					lines.add(line.split("\t", 6));
			}
		} catch (Exception e) {
			log("answers of " + f.getFileName() + ": " + e);
		}
		return lines;
	}

	/** The response of an interview's value without sub id (r2, r14, ...), or null. */
	static String value(List<String[]> lines, String id) {
		for (String[] l : lines)
			if (l.length == 6 && l[0].equals(id) && l[1].isEmpty())
				return l[5];
		return null;
	}

	/** Whether the interview holds each question's answer code (quest[i] answered code[i]). */
	static boolean inCell(List<String[]> lines, String[] quest, String[] code) {
		if (quest[0].isEmpty() || quest.length != code.length)
			return false;
		outer: for (int i = 0; i < quest.length; i++) {
			for (String[] l : lines)
				if (l.length == 6 && l[0].equals(quest[i]) && l[1].isEmpty() && l[4].equals(code[i]))
					continue outer;
			return false;
		}
		return true;
	}

	/** The answer lines of each effective interview uploaded for the project, by any user. */
	static List<List<String[]>> effective(String id) throws IOException {
		List<List<String[]>> found = new ArrayList<>();
		Path dir = data.resolve("uploads").resolve(id);
		if (!Files.isDirectory(dir))
			return found;
		Map<String, String> statuses = statuses(id);
		try (Stream<Path> files = Files.walk(dir)) {
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				List<String[]> lines = lines(f);
				if ("effective".equals(statuses.get(value(lines, "r14"))))
					found.add(lines);
			}
		}
		return found;
	}

	/** Lines of a '|'-separated file; the first line that is not empty or a '#' comment names the columns. */
	static List<Map<String, String>> table(Path f) throws IOException {
		List<Map<String, String>> rows = new ArrayList<>();
		String[] head = null;
		for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.trim().startsWith("#"))
				continue;
			String[] c = line.split("\\|", -1);
			if (head == null) {
				head = c;
				continue;
			}
			Map<String, String> row = new LinkedHashMap<>();
			for (int i = 0; i < head.length; i++)
				row.put(head[i].trim(), i < c.length ? c[i].trim() : "");
			rows.add(row);
		}
		return rows;
	}

	static Properties load(Path f) {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
			p.load(r);
			return p;
		} catch (IOException e) {
			return null;
		}
	}

	static void store(Properties p, Path f) throws IOException {
		Files.createDirectories(f.getParent());
		try (Writer w = Files.newBufferedWriter(f, StandardCharsets.UTF_8)) {
			p.store(w, null);
		}
	}

	// ---- helpers

	/** DesEncrypter(key).decrypt: PBEWithMD5AndDES, salt = first 8 bytes of MD5(key), 19 iterations, Base64. */
	static String decrypt(String key, String base64) {
		try {
			byte[] salt = Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), 8);
			Cipher c = Cipher.getInstance("PBEWithMD5AndDES");
			c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(key.toCharArray())),
					new PBEParameterSpec(salt, 19));
			return new String(c.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	static int indexOf(byte[] a, String s, int from) {
		byte[] p = s.getBytes(StandardCharsets.ISO_8859_1);
		outer: for (int i = from; i <= a.length - p.length; i++) {
			for (int j = 0; j < p.length; j++)
				if (a[i + j] != p[j])
					continue outer;
			return i;
		}
		return -1;
	}

	static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd HH:mm");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date());
	}

	static String error(String code, String message) {
		return "<error><code>" + esc(code) + "</code><message>" + esc(message) + "</message></error>";
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void log(String s) {
		System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + s);
	}
}
