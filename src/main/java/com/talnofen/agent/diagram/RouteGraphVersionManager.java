/*
 * Keeps a numbered history of route graphs on disk and an index of the newest ones.
 * writeVersionedGraph hashes the graph with its timestamp and version left out and compares that
 * with the newest stored file, re-read from disk. It writes v<N+1>.json only when they differ,
 * then prunes old versions by retention. writeManifest scans every route folder and records the
 * newest version of each. Version numbers come only from file names, so the folder contents are
 * the sole state, and the manifest reflects only writes made before it runs.
 */
package com.talnofen.agent.diagram;

import com.talnofen.common.graph.RouteEdge;
import com.talnofen.common.graph.RouteGraph;
import com.talnofen.common.graph.RouteNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stores route graphs as {@code <outputDir>/<routeId>/v<N>.json} and lists the newest version of
 * each route in {@code <outputDir>/manifest.json}. A new version is written only when the graph's
 * content changed.
 */
public class RouteGraphVersionManager {

    /**
     * Map entries are sorted so that the hash does not depend on map order.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .findAndRegisterModules()
            .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
            .enable(SerializationFeature.INDENT_OUTPUT);
    /**
     * matches() must cover the whole file name, so v12.json gives 12 while v12.svg and
     * manifest.json are skipped.
     */
    private static final Pattern VERSION_FILE = Pattern.compile("v(\\d+)\\.json");

    private final boolean debugSvg;

    /**
     * @param debugSvg also write {@code v<N>.svg} beside each new version
     */
    public RouteGraphVersionManager(boolean debugSvg) {
        this.debugSvg = debugSvg;
    }

    /**
     * Writes the graph as the route's next version, unless the newest stored version has the same
     * content. A retention above 0 keeps only that many newest versions; 0 keeps all.
     */
    public WriteResult writeVersionedGraph(RouteGraph graph, Path outputDir, int retention)
            throws IOException {
        Path routeDir = outputDir.resolve(graph.getRouteId());
        Files.createDirectories(routeDir);
        List<Integer> versions = storedVersions(routeDir);
        String hash = hash(graph);

        int newest = versions.isEmpty() ? 0 : versions.get(versions.size() - 1);
        // No hash is kept on disk: the newest file is parsed and hashed again. Since extractedAt
        // and version are left out, re-extracting an unchanged route gives an equal hash and
        // reuses its number.
        if (newest > 0 && hash.equals(hash(readVersion(routeDir, newest)))) {
            // Returning here skips pruning, so retention only takes effect when a new version is
            // written.
            graph.setVersion(newest);
            return new WriteResult(hash, false);
        }

        // Numbers continue from the highest stored one, gaps included: stored v2 and v5 give v6,
        // and an empty folder gives v1.
        graph.setVersion(newest + 1);
        Files.writeString(routeDir.resolve("v" + graph.getVersion() + ".json"), graph.toJson());
        if (debugSvg) {
            Files.writeString(routeDir.resolve("v" + graph.getVersion() + ".svg"), toSvg(graph));
        }
        versions.add(graph.getVersion());

        // Deletes the oldest (size minus retention) entries. With v1 to v4 stored and retention 2,
        // i runs over 0 and 1 and removes v1 and v2; a retention of 0 or below stops the loop from
        // running.
        for (int i = 0; retention > 0 && i < versions.size() - retention; i++) {
            deleteVersion(routeDir, versions.get(i));
        }
        return new WriteResult(hash, true);
    }

    /**
     * Lists each stored route with its newest version, its hash and its file.
     */
    public void writeManifest(Path outputDir) throws IOException {
        ObjectNode manifest = MAPPER.createObjectNode();
        ArrayNode routes = manifest.putArray("routes");
        List<Path> routeDirs;
        // Only direct subfolders are taken, sorted by path so the manifest's route order is the
        // same on every run.
        try (Stream<Path> entries = Files.list(outputDir)) {
            routeDirs = entries.filter(Files::isDirectory).sorted().toList();
        }
        for (Path routeDir : routeDirs) {
            List<Integer> versions = storedVersions(routeDir);
            if (versions.isEmpty()) {
                continue;
            }
            int newest = versions.get(versions.size() - 1);
            String routeId = routeDir.getFileName().toString();
            ObjectNode route = routes.addObject();
            route.put("routeId", routeId);
            route.put("version", newest);
            route.put("hash", hash(readVersion(routeDir, newest)));
            route.put("file", routeId + "/v" + newest + ".json");
        }
        Files.writeString(outputDir.resolve("manifest.json"), MAPPER.writeValueAsString(manifest));
    }

    /**
     * Removes every stored version of the route, and its folder.
     */
    public void deleteAllVersions(String routeId, Path outputDir) throws IOException {
        Path routeDir = outputDir.resolve(routeId);
        if (!Files.isDirectory(routeDir)) {
            return;
        }
        for (int version : storedVersions(routeDir)) {
            deleteVersion(routeDir, version);
        }
        // Only v<N>.json files and their matching .svg are removed above, so any other file left
        // in the folder makes this delete throw DirectoryNotEmptyException.
        Files.deleteIfExists(routeDir);
    }

    /**
     * SHA-256, in hex, of the graph's content without extractedAt and version.
     */
    private static String hash(RouteGraph graph) throws IOException {
        ObjectNode content = MAPPER.valueToTree(graph);
        // With these two fields gone, a new timestamp or a reassigned version number alone never
        // counts as a change.
        content.remove(List.of("extractedAt", "version"));
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(MAPPER.writeValueAsBytes(content)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RouteGraph readVersion(Path routeDir, int version) throws IOException {
        return RouteGraph.fromJson(Files.readString(routeDir.resolve("v" + version + ".json")));
    }

    /**
     * Version numbers of the route's stored files, oldest first.
     */
    private static List<Integer> storedVersions(Path routeDir) throws IOException {
        List<Integer> versions = new ArrayList<>();
        try (Stream<Path> files = Files.list(routeDir)) {
            files.forEach(file -> {
                Matcher matcher = VERSION_FILE.matcher(file.getFileName().toString());
                if (matcher.matches()) {
                    versions.add(Integer.parseInt(matcher.group(1)));
                }
            });
        }
        // Sorting the parsed integers rather than the names keeps v10 after v9, where text order
        // would put it before v2.
        versions.sort(null);
        return versions;
    }

    private static void deleteVersion(Path routeDir, int version) throws IOException {
        // The svg is removed too whether or not debugSvg is set, and deleteIfExists makes a
        // missing file harmless.
        Files.deleteIfExists(routeDir.resolve("v" + version + ".json"));
        Files.deleteIfExists(routeDir.resolve("v" + version + ".svg"));
    }

    /**
     * A box with its label for each node, top to bottom in node order, and a line for each edge,
     * bowed out to the right so that edges which skip nodes stay visible.
     */
    private static String toSvg(RouteGraph graph) {
        List<RouteNode> nodes = graph.getNodes();
        Map<String, Integer> rows = new HashMap<>();
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < nodes.size(); i++) {
            RouteNode node = nodes.get(i);
            rows.put(node.getId(), i);
            // Node i's box starts at y = 10 + 60i with its text 25 lower, so the third node (i =
            // 2) has its box at 130 and its text at 155.
            body.append(String.format("<rect x=\"10\" y=\"%d\" width=\"300\" height=\"40\" fill=\"white\""
                    + " stroke=\"black\"/><text x=\"20\" y=\"%d\" font-size=\"12\">%s</text>%n",
                    10 + i * 60, 35 + i * 60, escape(node.getId() + " " + node.getType() + " "
                    + (node.getLabel() != null ? node.getLabel() : ""))));
        }
        for (RouteEdge edge : graph.getEdges()) {
            int from = rows.getOrDefault(edge.getSource(), 0);
            int to = rows.getOrDefault(edge.getTarget(), 0);
            // Edges leave and re-enter at x = 310 on the row middle y = 30 + 60 times the row,
            // with the control points pushed 20 further right per row spanned. From row 0 to row 3
            // gives control x 370, running from y 30 to y 210.
            int bow = 310 + 20 * Math.abs(to - from);
            body.append(String.format("<path d=\"M310 %d C%d %d %d %d 310 %d\" fill=\"none\""
                    + " stroke=\"black\"/>%n", 30 + from * 60, bow, 30 + from * 60, bow,
                    30 + to * 60, 30 + to * 60));
        }
        // The width leaves room for the widest bow and the height for every row: 4 nodes give 410
        // by 260.
        return String.format("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%d\" height=\"%d\">%n%s</svg>%n",
                330 + 20 * nodes.size(), 20 + 60 * nodes.size(), body);
    }

    private static String escape(String text) {
        // The ampersand goes first so the entities added by the later replacements are not escaped
        // again; quotes are left as they are because the text only lands in element content.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * What a write did: the graph's hash, and whether a new version was written.
     */
    public static class WriteResult {
        private final String hash;
        private final boolean newVersion;

        WriteResult(String hash, boolean newVersion) {
            this.hash = hash;
            this.newVersion = newVersion;
        }

        public String getHash() {
            return hash;
        }

        public boolean isNewVersion() {
            return newVersion;
        }
    }
}
