// A plain stand-in for Line Rider's track server (www.tracks.example): keeps tracks, authors, user ids and ratings in memory while it runs.
// Uses only the JDK. The game reaches it as an HTTP proxy, so paths are read from absolute or relative URIs alike.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackServer implements HttpHandler {

	static class Track {
		String name;
		String author;
		byte[] data;
		int votes;
		int ratingTotal;
		long order;
	}

	private final List<Track> tracks = new ArrayList<Track>();
	private final Map<String, String> nickOfUser = new HashMap<String, String>();
	private final Map<String, String> userOfNick = new HashMap<String, String>();
	private long nextUser = 1000001;
	private long nextOrder = 1;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new TrackServer());
		server.setExecutor(null);
		server.start();
		System.out.println("TrackServer listening on " + port);
	}

	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
			byte[] body = readAll(ex.getRequestBody());
			String reply;
			byte[] out;
			if ("/linerider/tracks.aspx".equals(path)) {
				reply = list(q);
			} else if ("/linerider/track.aspx".equals(path)) {
				Track t = find(q.get("name"));
				if (t == null) {
					reply = "ER|0|";
				} else {
					out = new byte[3 + t.data.length];
					out[0] = 'O';
					out[1] = 'K';
					out[2] = '\n';
					System.arraycopy(t.data, 0, out, 3, t.data.length);
					send(ex, 200, out);
					return;
				}
			} else if ("/linerider/rate.aspx".equals(path)) {
				reply = rate(q);
			} else if ("/linerider/upload.aspx".equals(path)) {
				reply = upload(q, body);
			} else {
				send(ex, 404, "Not found".getBytes("ISO-8859-1"));
				return;
			}
			send(ex, 200, reply.getBytes("ISO-8859-1"));
		} finally {
			ex.close();
		}
	}

	private String list(Map<String, String> q) {
		int sort = parseInt(q.get("sort"), 1);
		int page = Math.max(1, parseInt(q.get("p"), 1));
		int count = Math.max(1, parseInt(q.get("c"), 10));
		List<Track> found = new ArrayList<Track>();
		String name = lower(q.get("name"));
		String nick = lower(q.get("nick"));
		for (int i = 0; i < tracks.size(); i++) {
			Track t = tracks.get(i);
			if (sort == 2) {
				if (name.length() > 0 && t.name.toLowerCase().indexOf(name) < 0) {
					continue;
				}
				if (nick.length() > 0 && t.author.toLowerCase().indexOf(nick) < 0) {
					continue;
				}
			}
			found.add(t);
		}
		if (sort == 0) {
			Collections.sort(found, new Comparator<Track>() {
				public int compare(Track a, Track b) {
					if (a.votes > 0 && b.votes > 0) {
						long x = (long) a.ratingTotal * b.votes;
						long y = (long) b.ratingTotal * a.votes;
						if (x != y) {
							return x > y ? -1 : 1;
						}
					} else if (a.votes > 0 || b.votes > 0) {
						return a.votes > 0 ? -1 : 1;
					}
					return newestFirst(a, b);
				}
			});
		} else {
			Collections.sort(found, new Comparator<Track>() {
				public int compare(Track a, Track b) {
					return newestFirst(a, b);
				}
			});
		}
		StringBuilder sb = new StringBuilder();
		sb.append("OK|").append(found.size()).append("|\n");
		int end = Math.min(found.size(), page * count);
		for (int i = (page - 1) * count; i < end; i++) {
			Track t = found.get(i);
			sb.append(t.name).append('|').append(t.author).append('|').append(t.votes).append('|');
			if (t.votes > 0) {
				sb.append(t.ratingTotal).append('|');
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	private static int newestFirst(Track a, Track b) {
		return a.order == b.order ? 0 : (a.order > b.order ? -1 : 1);
	}

	private String rate(Map<String, String> q) {
		Track t = find(q.get("name"));
		if (t == null) {
			return "ER|0|";
		}
		int r = Math.max(0, Math.min(5, parseInt(q.get("rt"), 0)));
		t.ratingTotal += r;
		t.votes++;
		String id = q.get("id");
		if (id == null || id.length() == 0) {
			id = newUser(null);
		}
		return "OK|" + id;
	}

	private String upload(Map<String, String> q, byte[] body) {
		String name = q.get("name");
		String nick = q.get("nick");
		String id = q.get("id");
		if (name == null) {
			name = "";
		}
		if (nick == null) {
			nick = "";
		}
		if (id == null || !nickOfUser.containsKey(id)) {
			if (userOfNick.containsKey(nick)) {
				return "ER|2|";
			}
			id = newUser(nick);
		} else if (!nick.equals(nickOfUser.get(id))) {
			if (userOfNick.containsKey(nick)) {
				return "ER|2|";
			}
			userOfNick.remove(nickOfUser.get(id));
			nickOfUser.put(id, nick);
			userOfNick.put(nick, id);
		}
		if (find(name) != null) {
			return "ER|" + id + "|1|";
		}
		Track t = new Track();
		t.name = name;
		t.author = nick;
		t.data = body;
		t.order = nextOrder++;
		tracks.add(t);
		return "OK|" + id + "|";
	}

	private String newUser(String nick) {
		String id = "U" + (nextUser++);
		nickOfUser.put(id, nick);
		if (nick != null) {
			userOfNick.put(nick, id);
		}
		return id;
	}

	private Track find(String name) {
		for (int i = 0; name != null && i < tracks.size(); i++) {
			if (tracks.get(i).name.equalsIgnoreCase(name)) {
				return tracks.get(i);
			}
		}
		return null;
	}

	private static Map<String, String> parseQuery(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null) {
			return q;
		}
		String[] parts = raw.split("&");
		for (int i = 0; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq < 0) {
				q.put(parts[i], "");
			} else {
				q.put(parts[i].substring(0, eq), URLDecoder.decode(parts[i].substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}

	private static int parseInt(String s, int def) {
		try {
			return s == null ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static String lower(String s) {
		return s == null ? "" : s.toLowerCase();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}

	private static void send(HttpExchange ex, int code, byte[] out) throws IOException {
		ex.sendResponseHeaders(code, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}
}
