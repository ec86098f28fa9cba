package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * The data set of the stand-in (stubs/data) and the query engine of the /data service:
 * records with RDF-like properties, filters (eq, like, and/or/not), order, paging and fields.
 */
final class DataSet {

	/** One record: "collection:id" and its properties; a key may carry a language, "dc:title@en". */
	static final class Rec {
		final String type, id;
		final Map<String, List<String>> props = new LinkedHashMap<>();

		Rec(String type, String id) {
			this.type = type;
			this.id = id;
		}

		String instance() {
			return type + ":" + id;
		}

		String get(String key) {
			List<String> l = props.get(key);
			return l == null || l.isEmpty() ? null : l.get(0);
		}

		void put(String key, String value) {
			props.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		}

		void set(String key, String value) {
			props.put(key, new ArrayList<>(List.of(value)));
		}

		double num(String key) {
			try {
				return Double.parseDouble(get(key));
			} catch (RuntimeException e) {
				return 0;
			}
		}
	}

	/** Document types that make up the "literatures" collection. */
	static final List<String> LITERATURE = List.of("journals", "mastertheses", "doctortheses", "conferences", "newspapers");
	/** Properties searched as text: "eq" matches a value containing the term. Others must be equal. */
	static final Set<String> TEXT = Set.of("dc:title", "dc:description", "cnki:subject", "cnki:fulltext", "dc:publisher", "dc:contributor");
	static final Set<String> RELATIONS = Set.of("and", "or", "not");
	static final int PAGE_SIZE = 10;

	final File dir;
	final List<Rec> records = new ArrayList<>();
	final Map<String, String> conf = new LinkedHashMap<>();
	/** Word list: word -> lines "tab|book|summary". */
	final Map<String, List<String[]>> words = new LinkedHashMap<>();

	DataSet(File dir) throws IOException {
		this.dir = dir;
		Rec cur = null;
		for (String line : Files.readAllLines(new File(dir, "records.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			if (line.startsWith("@")) {
				int c = line.indexOf(':');
				cur = new Rec(line.substring(1, c).trim(), line.substring(c + 1).trim());
				records.add(cur);
			} else {
				int e = line.indexOf('=');
				cur.put(line.substring(0, e).trim(), line.substring(e + 1).trim());
			}
		}
		for (String line : Files.readAllLines(new File(dir, "conf.txt").toPath(), StandardCharsets.UTF_8)) {
			int e = line.indexOf('=');
			if (!line.startsWith("#") && e > 0)
				conf.put(line.substring(0, e).trim(), line.substring(e + 1).trim());
		}
		for (String line : Files.readAllLines(new File(dir, "words.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", 4);
			List<String[]> l = words.computeIfAbsent(f[0], k -> new ArrayList<>());
			if (f.length == 4)
				l.add(new String[] { f[1], f[2], f[3] });
		}
		derive();
	}

	/**
	 * Journal articles get cnki:yearissue; each journal's issues become journalsyearinfo records;
	 * a journal gets its newest issue and the download/cited sums of its articles.
	 */
	private void derive() {
		Map<String, Rec> issues = new TreeMap<>(Comparator.reverseOrder());
		for (Rec r : records) {
			if (!r.type.equals("journals"))
				continue;
			String yi = r.get("cnki:year") + r.get("cnki:issue");
			if (r.get("cnki:yearissue") == null)
				r.set("cnki:yearissue", yi);
			String code = r.get("dc:source@py");
			Rec j = find("journalinfo", code);
			Rec is = issues.get(code + "_" + yi);
			if (is == null) {
				is = new Rec("journalsyearinfo", code + "_" + yi);
				is.set("dc:title", j != null ? j.get("dc:title") : r.get("dc:source"));
				is.set("dc:title@py", code);
				is.set("cnki:journalsyearinfoyear", r.get("cnki:year"));
				is.set("cnki:journalsyearinfoissue", r.get("cnki:issue"));
				is.set("cnki:journalsyearinfoyearissue", yi);
				issues.put(code + "_" + yi, is);
			}
			if (j != null) {
				String newest = j.get("cnki:journalinfonewyearissue");
				if (newest == null || newest.compareTo(yi) < 0)
					j.set("cnki:journalinfonewyearissue", yi);
				for (String k : new String[] { "cnki:downloadedtime", "cnki:citedtime" })
					j.set(k, String.valueOf((long) (j.num(k) + r.num(k))));
			}
		}
		records.addAll(issues.values());
	}

	Rec find(String type, String id) {
		for (Rec r : records)
			if (r.type.equals(type) && r.id.equalsIgnoreCase(id))
				return r;
		return null;
	}

	/** Finds by "type:id"; "literatures:id" finds the id in any literature type. */
	Rec find(String instance) {
		int c = instance.indexOf(':');
		if (c < 0)
			return null;
		String t = instance.substring(0, c), id = instance.substring(c + 1);
		for (Rec r : collection(t))
			if (r.id.equalsIgnoreCase(id))
				return r;
		return null;
	}

	List<Rec> collection(String name) {
		List<Rec> l = new ArrayList<>();
		for (Rec r : records)
			if (r.type.equals(name) || (name.equals("literatures") && LITERATURE.contains(r.type)))
				l.add(r);
		return l;
	}

	/** The downloadable document of a record (UTF-8 text, form feed between pages), or null. */
	String document(Rec r) {
		File f = new File(dir, "docs/" + r.type + "_" + r.id + ".txt");
		try {
			return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
		} catch (IOException e) {
			return null;
		}
	}

	static int pageCount(String doc) {
		return doc.split("\f", -1).length;
	}

	/** Values a filter sees: "cnki:subject" (title, keywords, abstract) and "cnki:fulltext" (with the document) included. */
	private List<String> values(Rec r, String p) {
		List<String> l = new ArrayList<>();
		switch (p) {
		case "cnki:subject":
			for (String k : new String[] { "dc:title", "dc:subject", "dc:description" })
				l.addAll(r.props.getOrDefault(k, List.of()));
			break;
		case "cnki:fulltext":
			for (String v : r.props.getOrDefault(p, List.of()))
				l.add(v.replaceAll("<[^>]*>", ""));
			String doc = document(r);
			if (doc != null)
				l.add(doc);
			break;
		default:
			l.addAll(r.props.getOrDefault(p, List.of()));
		}
		return l;
	}

	private boolean term(Rec r, String p, String op, String v) {
		String lv = v.toLowerCase(Locale.ROOT);
		Pattern like = null;
		if (op.equals("like") && lv.contains("%")) {
			StringBuilder re = new StringBuilder("(?s)");
			for (String part : lv.split("%", -1))
				re.append(Pattern.quote(part)).append(".*");
			like = Pattern.compile(re.substring(0, re.length() - 2));
		}
		for (String x : values(r, p)) {
			String lx = x.toLowerCase(Locale.ROOT);
			boolean hit = like != null ? like.matcher(lx).matches()
					: op.equals("like") || TEXT.contains(p) ? lx.contains(lv) : lx.equals(lv);
			if (hit)
				return true;
		}
		return false;
	}

	/**
	 * Parses "p1 eq v1 and p2 like v2 or ..." into terms {relation, property, op, value}. A value
	 * may hold spaces; it ends where "relation property op" follows. Null if malformed.
	 */
	static List<String[]> parseFilter(String filter) {
		String[] t = filter.trim().split(" +");
		List<String[]> terms = new ArrayList<>();
		String rel = "and";
		int k = 0;
		while (k < t.length) {
			if (k + 1 >= t.length || !isOp(t[k + 1]))
				return null;
			int j = k + 2;
			List<String> v = new ArrayList<>();
			while (j < t.length && !(j + 2 < t.length && RELATIONS.contains(t[j].toLowerCase(Locale.ROOT)) && isOp(t[j + 2])))
				v.add(t[j++]);
			terms.add(new String[] { rel, t[k], t[k + 1].toLowerCase(Locale.ROOT), String.join(" ", v) });
			if (j < t.length)
				rel = t[j].toLowerCase(Locale.ROOT);
			k = j + 1;
		}
		return terms;
	}

	private static boolean isOp(String s) {
		return s.equalsIgnoreCase("eq") || s.equalsIgnoreCase("like");
	}

	/** "and" binds tighter than "or"; "not" is "and not". */
	boolean matches(Rec r, List<String[]> terms) {
		boolean any = false, group = true;
		for (String[] t : terms) {
			if (t[0].equals("or")) {
				any |= group;
				group = true;
			}
			boolean hit = term(r, t[1], t[2], t[3]);
			group &= t[0].equals("not") ? !hit : hit;
		}
		return any || group;
	}

	/**
	 * Relevance to the filter's terms: how often their values occur in the title (counted twice),
	 * keywords and abstract.
	 */
	private static int relevance(Rec r, List<String[]> terms) {
		int n = 0;
		for (String[] t : terms)
			for (String k : new String[] { "dc:title", "dc:title", "dc:subject", "dc:description" })
				for (String v : r.props.getOrDefault(k, List.of()))
					if (!t[0].equals("not") && !t[3].isEmpty())
						n += v.toLowerCase(Locale.ROOT).split(Pattern.quote(t[3].toLowerCase(Locale.ROOT)), -1).length - 1;
		return n;
	}

	/**
	 * Order "p [asc|desc][, ...]": numbers numerically, records lacking the property last;
	 * "cnki:subject" orders by relevance to the filter.
	 */
	static Comparator<Rec> order(String order, List<String[]> terms) {
		Comparator<Rec> c = (a, b) -> 0;
		for (String part : order.split(",")) {
			String[] o = part.trim().split(" +");
			if (o[0].isEmpty())
				continue;
			boolean desc = o.length > 1 && o[1].equalsIgnoreCase("desc");
			String p = o[0];
			c = c.thenComparing((a, b) -> {
				String x = p.equals("cnki:subject") ? String.valueOf(relevance(a, terms)) : a.get(p);
				String y = p.equals("cnki:subject") ? String.valueOf(relevance(b, terms)) : b.get(p);
				if (x == null || y == null)
					return x == null ? (y == null ? 0 : 1) : -1;
				int r;
				try {
					r = Double.compare(Double.parseDouble(x), Double.parseDouble(y));
				} catch (NumberFormatException e) {
					r = x.compareTo(y);
				}
				return desc ? -r : r;
			});
		}
		return c;
	}

	/**
	 * Runs a query on a collection (or one record by id) and builds the reply
	 * {"recordCount":"n","store":[{"instance":..,"data":[{rdfProperty,value,lang}]}]}; null when
	 * the filter is malformed.
	 */
	Map<String, Object> query(String coll, String id, Map<String, String> q) {
		List<Rec> hits = new ArrayList<>();
		List<String[]> terms = q.get("filter") == null ? List.of() : parseFilter(q.get("filter"));
		if (terms == null)
			return null;
		for (Rec r : collection(coll))
			if ((id == null || r.id.equalsIgnoreCase(id)) && matches(r, terms))
				hits.add(r);
		if (q.get("order") != null)
			hits.sort(order(q.get("order"), terms));
		int size = parseInt(q.get("size"), PAGE_SIZE), page = Math.max(1, parseInt(q.get("page"), 1));
		List<Object> store = new ArrayList<>();
		List<String> fields = q.get("fields") == null ? null : Arrays.asList(q.get("fields").split(","));
		for (int k = (page - 1) * size; k < hits.size() && k < page * size; k++)
			store.add(out(hits.get(k), fields));
		return Json.obj("recordCount", String.valueOf(hits.size()), "store", store);
	}

	static Map<String, Object> out(Rec r, List<String> fields) {
		List<Object> data = new ArrayList<>();
		for (String f : fields != null ? fields : new ArrayList<>(r.props.keySet())) {
			f = f.trim();
			if (f.startsWith("x:"))
				continue;
			int at = f.indexOf('@');
			for (String v : r.props.getOrDefault(f, List.of()))
				data.add(Json.obj("rdfProperty", at < 0 ? f : f.substring(0, at), "value", v, "lang", at < 0 ? "cn" : f.substring(at + 1)));
		}
		return Json.obj("instance", r.instance(), "data", data);
	}

	static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	/**
	 * Forward maximum matching over the word list; characters outside it come out one by one,
	 * runs of Latin letters and digits as one word.
	 */
	List<String> segment(String text) {
		int longest = 1;
		for (String w : words.keySet())
			longest = Math.max(longest, w.length());
		List<String> out = new ArrayList<>();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c) || (!Character.isLetterOrDigit(c))) {
				i++;
				continue;
			}
			int n = 0;
			for (int len = Math.min(longest, text.length() - i); len > 0 && n == 0; len--)
				if (words.containsKey(text.substring(i, i + len)))
					n = len;
			if (n == 0) {
				n = 1;
				if (c < 128)
					while (i + n < text.length() && text.charAt(i + n) < 128 && Character.isLetterOrDigit(text.charAt(i + n)))
						n++;
			}
			out.add(text.substring(i, i + n));
			i += n;
		}
		return out;
	}
}
