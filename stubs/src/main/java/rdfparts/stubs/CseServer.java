// Stand-in for a oneM2M CSE (in-cse, named in-name): an HTTP server on 127.0.0.1 holding a resource tree under /~/in-cse.
package rdfparts.stubs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.om2m.commons.constants.ResponseStatusCode;
import org.eclipse.om2m.commons.resource.AE;
import org.eclipse.om2m.commons.resource.Container;
import org.eclipse.om2m.commons.resource.ContentInstance;
import org.eclipse.om2m.commons.resource.Resource;
import org.eclipse.om2m.commons.resource.SemanticDescriptor;
import org.eclipse.om2m.commons.resource.URIList;
import org.eclipse.om2m.datamapping.jaxb.Mapper;

/**
 * Requests: POST (create; Content-Type "application/xml;ty=N", N among 2 AE, 3 container,
 * 4 content instance, 24 semantic descriptor), GET (retrieve; with fu=1 a discovery of the
 * descendants, of type ty if given, answered as a URIList), DELETE. The status goes in the
 * X-M2M-RSC header. A resource is addressed by its names from the CSE (/~/in-cse/in-name/AE/...)
 * or by its identifier (/~/in-cse/ID/...).
 */
public class CseServer {
	private static final String CSE_ID = "in-cse";
	private static final String CSE_NAME = "in-name";
	private static final String PREFIX = "/~/" + CSE_ID;
	private static final Map<Integer, Class<?>> TYPES = Map.of(2, AE.class, 3, Container.class, 4, ContentInstance.class, 24, SemanticDescriptor.class);
	private static final Map<Integer, String> ID_PREFIXES = Map.of(2, "CAE", 3, "cnt-", 4, "cin-", 24, "smd-");

	private static class Node {
		final String id;
		final String name;
		final int type;
		final Node parent;
		final Map<String, Node> children = new LinkedHashMap<>();

		Node(String id, String name, int type, Node parent) {
			this.id = id;
			this.name = name;
			this.type = type;
			this.parent = parent;
		}

		String uri() {
			return parent == null ? "/" + CSE_ID + "/" + CSE_NAME : parent.uri() + "/" + name;
		}
	}

	private final HttpServer server;
	private final Mapper mapper = new Mapper("application/xml");
	private final Node root = new Node(CSE_ID, CSE_NAME, 5, null);
	/**
	 * The tree lives only in memory and is lost when the server stops, unlike OM2M, which keeps
	 * its resources in a database.
	 */
	private final Map<String, Node> nodes = new HashMap<>();
	private final Map<Node, String> bodies = new HashMap<>();
	private int counter;

	/** @param port port on 127.0.0.1, 0 for a free one */
	public CseServer(int port) {
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/~/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Starts the CSE stand-in; the first argument is the port (8080 by default). */
	public static void main(String[] args) {
		CseServer cse = new CseServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		cse.start();
		System.out.println("CSE stand-in at http://127.0.0.1:" + cse.getPort() + PREFIX);
	}

	/**
	 * Only POST, GET and DELETE are served. An update by PUT, which a oneM2M CSE accepts, gets
	 * OPERATION_NOT_ALLOWED here, and no X-M2M-Origin or access control policy is ever checked.
	 */
	private synchronized void handle(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String query = ex.getRequestURI().getQuery() == null ? "" : "&" + ex.getRequestURI().getQuery() + "&";
		Node node = resolve(ex.getRequestURI().getPath());
		BigInteger rsc;
		String answer = "";
		if (node == null) {
			rsc = ResponseStatusCode.NOT_FOUND;
		} else if (ex.getRequestMethod().equals("GET") && query.contains("&fu=1&")) {
			URIList l = new URIList();
			String ty = param(query, "ty");
			collect(node, ty == null ? null : Integer.valueOf(ty), l.getListOfUri());
			rsc = ResponseStatusCode.OK;
			answer = mapper.objToString(l);
		} else if (ex.getRequestMethod().equals("GET")) {
			rsc = ResponseStatusCode.OK;
			// The answer is the XML stored at creation; unlike a real CSE, no creation or
			// modification times or expiration are added.
			answer = bodies.getOrDefault(node, "");
		} else if (ex.getRequestMethod().equals("POST")) {
			String contentType = ex.getRequestHeaders().getFirst("Content-Type");
			String ty = contentType == null ? null : param("&" + contentType.replace(" ", "").replace(';', '&') + "&", "ty");
			Object o = null;
			try {
				o = mapper.stringToObj(body);
			} catch (IllegalArgumentException e) {
				// answered as a bad request below
			}
			// Types 2, 3, 4 and 24 can be created under any parent here, whereas a oneM2M CSE also
			// checks which child types a parent may take.
			if (ty == null || !ty.matches("\\d+") || TYPES.get(Integer.valueOf(ty)) == null || !TYPES.get(Integer.valueOf(ty)).isInstance(o)) {
				rsc = ResponseStatusCode.BAD_REQUEST;
			} else {
				Resource r = (Resource) o;
				int type = Integer.parseInt(ty);
				String id = ID_PREFIXES.get(type) + (++counter);
				String name = r.getName() == null ? id : r.getName();
				if (node.children.containsKey(name)) {
					rsc = ResponseStatusCode.CONFLICT;
				} else {
					r.setName(name);
					r.setResourceType(BigInteger.valueOf(type));
					r.setResourceID("/" + CSE_ID + "/" + id);
					r.setParentID("/" + CSE_ID + (node == root ? "" : "/" + node.id));
					if (r instanceof AE) {
						((AE) r).setAEID(id);
					}
					Node child = new Node(id, name, type, node);
					node.children.put(name, child);
					nodes.put(id, child);
					answer = mapper.objToString(r);
					bodies.put(child, answer);
					rsc = ResponseStatusCode.CREATED;
				}
			}
		} else if (ex.getRequestMethod().equals("DELETE") && node != root) {
			node.parent.children.remove(node.name);
			forget(node);
			rsc = ResponseStatusCode.DELETED;
		} else {
			rsc = ResponseStatusCode.OPERATION_NOT_ALLOWED;
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("X-M2M-RSC", rsc.toString());
		ex.getResponseHeaders().set("Content-Type", "application/xml");
		int status = rsc.equals(ResponseStatusCode.CREATED) ? 201 : rsc.intValue() < 3000 ? 200
				: rsc.equals(ResponseStatusCode.NOT_FOUND) ? 404 : rsc.equals(ResponseStatusCode.CONFLICT) ? 409
				: rsc.equals(ResponseStatusCode.OPERATION_NOT_ALLOWED) ? 405 : 400;
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	/** @return the node a path names, null if none */
	private Node resolve(String path) {
		if (!path.startsWith(PREFIX)) {
			return null;
		}
		String rest = path.substring(PREFIX.length());
		if (rest.isEmpty() || rest.equals("/")) {
			return root;
		}
		if (!rest.startsWith("/")) {
			return null;
		}
		String[] segments = rest.substring(1).split("/");
		Node node = segments[0].equals(CSE_NAME) ? root : nodes.get(segments[0]);
		for (int i = 1; i < segments.length && node != null; i++) {
			node = node.children.get(segments[i]);
		}
		return node;
	}

	private static String param(String query, String name) {
		int i = query.indexOf("&" + name + "=");
		return i < 0 ? null : query.substring(i + name.length() + 2, query.indexOf('&', i + 1)).trim();
	}

	private static void collect(Node node, Integer type, List<String> uris) {
		for (Node child : node.children.values()) {
			if (type == null || type == child.type) {
				uris.add(child.uri());
			}
			collect(child, type, uris);
		}
	}

	private void forget(Node node) {
		nodes.remove(node.id);
		bodies.remove(node);
		for (Node child : node.children.values()) {
			forget(child);
		}
	}
}
