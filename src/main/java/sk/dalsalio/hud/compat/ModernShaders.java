/*
 * Rewrites a pack's text and entity core shaders into versions built on bundled native shaders.
 * Custom varyings are packed into explicitly located carrier vectors, the pack's GUI code is
 * spliced into the native text shader, and every shader file has its import syntax converted. Each
 * stage's main is renamed ehMain and wrapped by a new main that calls a generated ehTransfer
 * function. The text shader uses locations 0 to 3 for native varyings, 4 to 8 for minimap data and
 * 9 to 21 for GUI data; the entity shaders put minimap data at 8 to 12.
 */
package sk.dalsalio.hud.compat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class ModernShaders {
    /**
     * Each spec is a carrier type followed by name:swizzle pairs. An empty swizzle, as in
     * gpsActive:, maps the whole carrier.
     */
    private static final List<String> MAP = List.of("vec4 texCoord1:xy texCoord2:zw",
            "vec3 minimapCarrierPosition:xyz", "vec4 minimap:x minimapShape:y keepEdges:z frameStyle:w",
            "vec4 frameThickness:x colorProfile:y transition:z fullscreenMinimap:w", "vec2 sx:x sy:y");
    /**
     * A leading flat carries over onto the carrier declaration.
     */
    private static final List<String> GUI = List.of(
            "flat ivec4 egKind:x egVariant:y egAlias:z egBundleLength:w", "flat vec4 egColor:xyzw",
            "flat vec4 egCellMin:xy egCellMax:zw", "flat vec4 egCanvas:xyzw",
            "flat ivec4 egSettings:xyzw", "flat vec2 egFade:x gpsClock:y", "flat ivec4 egSprite:xyzw",
            "flat vec4 egMotion:xyzw", "flat vec4 egColor2:xyzw", "flat vec4 egColor3:xyzw",
            "flat int gpsActive:", "flat vec4 gpsAngles:xyzw", "vec2 gpsLocal:xy");

    private ModernShaders() {}

    static void apply(Path pack) throws IOException {
        Path shaders = pack.resolve("assets/minecraft/shaders"), core = shaders.resolve("core");
        for (String stage : List.of("vsh", "fsh")) {
            String source = Files.readString(core.resolve("text." + stage));
            source = guiBranch(source);
            // Offsets 4 and 9 fix where each list starts and name the transfer functions
            // ehTransfer4 and ehTransfer9, which the prologue below must match.
            source = locations(source, stage.equals("vsh") ? "out" : "in", MAP, 4);
            source = locations(source, stage.equals("vsh") ? "out" : "in", GUI, 9);
            source = entryPoint(nativeLocations(source, stage), stage.equals("vsh"),
                    "ehTransfer4(); ehTransfer9();");
            // This header replaces the native file's own preamble, which is cut up to and
            // including its first #extension line.
            String header = "#version 330\n#extension GL_ARB_separate_shader_objects : require\n";
            String nativeText = nativeSource("text." + stage);
            // Non-GUI builds get the bundled native shader body, while GUI builds get the
            // converted pack code with the includes it needs.
            source = header + "#ifndef IS_GUI\n" + nativeText.substring(
                    nativeText.indexOf('\n', nativeText.indexOf("#extension")) + 1) + "\n#else\n"
                    + "#include <minecraft:dynamictransforms.glsl>\n"
                    + (stage.equals("vsh") ? "#include <minecraft:projection.glsl>\n" : "")
                    + source + "\n#endif\n";
            Files.writeString(core.resolve("text." + stage), imports(source));
        }
        entity(core);
        // Finally, every .vsh, .fsh and .glsl file under shaders gets the import rewrite. Files
        // already converted above come out equal and are not written again.
        try (Stream<Path> files = Files.walk(shaders)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                String name = file.getFileName().toString();
                if (!name.endsWith(".vsh") && !name.endsWith(".fsh") && !name.endsWith(".glsl")) continue;
                String source = Files.readString(file), converted = imports(source);
                if (!source.equals(converted)) Files.writeString(file, converted);
            }
        }
    }

    private static void entity(Path core) throws IOException {
        String source = Files.readString(core.resolve("entity.vsh"));
        // Takes the pack's declarations from the globals import up to main; both markers must be
        // present.
        String globals = source.substring(source.indexOf("#moj_import <minecraft:globals.glsl>"),
                source.indexOf("void main()"));
        String vertex = imports(locations(globals, "out", MAP, 8));
        String nativeVertex = nativeSource("entity.vsh");
        nativeVertex = nativeVertex.replace("void main()", vertex + "\nvoid main()");
        int end = nativeVertex.lastIndexOf('}');
        // The code is inserted before the last closing brace, so it runs after the rest of native
        // main. Builds with PER_FACE_LIGHTING only zero the two minimap flags.
        nativeVertex = nativeVertex.substring(0, end)
                + "#ifndef PER_FACE_LIGHTING\n    vec4 vcolor = vertexColor;\n"
                + "    #include <minecraft:minimap/vertex_main.glsl>\n"
                + "    minimapCarrierPosition = Position;\n#else\n"
                + "    minimap = 0.0; fullscreenMinimap = 0.0;\n#endif\n" + nativeVertex.substring(end);
        Files.writeString(core.resolve("entity.vsh"), entryPoint(nativeVertex, true, "ehTransfer8();"));

        source = Files.readString(core.resolve("entity.fsh"));
        String fragment = source.substring(source.indexOf("in vec2 texCoord1;"), source.indexOf("void main()"));
        fragment = imports(locations(fragment, "in", MAP, 8));
        String nativeFragment = nativeSource("entity.fsh");
        // The pack's minimap fragment body is wrapped in ehDrawMap with fragColor redefined to
        // ehMapColor, so its writes land in a separate variable.
        fragment += "#ifndef PER_FACE_LIGHTING\nvec4 ehMapColor;\n"
                + "#define fragColor ehMapColor\n"
                + "void ehDrawMap() {\n    #include <minecraft:minimap/fragment_main.glsl>\n}\n"
                + "#undef fragColor\n#endif\n";
        // Minimap pixels return early from native main, passing ehMapColor through the alpha-only
        // or accumulation step when those are defined.
        nativeFragment = nativeFragment.replace("void main() {", fragment + "void main() {\n"
                + "#ifndef PER_FACE_LIGHTING\n"
                + "    if(minimap>0.0 || fullscreenMinimap>0.0) {\n"
                + "        ehDrawMap();\n"
                + "        #ifdef OIT_ALPHA_ONLY\n"
                + "        executeAlphaOnlyPhase(gl_FragCoord.z,ehMapColor.a);\n"
                + "        #else\n"
                + "            #ifdef OIT_ACCUMULATE\n"
                + "            ehMapColor=sampleColorForAccumulation(ehMapColor);\n"
                + "            #endif\n"
                + "        fragColor=ehMapColor;\n        #endif\n        return;\n    }\n#endif\n");
        Files.writeString(core.resolve("entity.fsh"), entryPoint(nativeFragment, false, "ehTransfer8();"));
    }

    /**
     * Native vertex inputs take locations 0 to 3 in order and the fragment output takes 0. The
     * four shared varyings take 0 to 3 in both stages so the stages match.
     */
    private static String nativeLocations(String source, String stage) {
        if (stage.equals("vsh")) {
            String[] names = {"Position", "Color", "UV0", "UV2"};
            for (int i = 0; i < names.length; i++) source = location(source, "in", names[i], i);
        } else source = location(source, "out", "fragColor", 0);
        String[] varyings = {"sphericalVertexDistance", "cylindricalVertexDistance", "vertexColor", "texCoord0"};
        for (int i = 0; i < varyings.length; i++) source = location(source, stage.equals("vsh") ? "out" : "in", varyings[i], i);
        return source;
    }

    private static String location(String source, String qualifier, String name, int index) {
        // Only whole lines of the form qualifier type name; get a layout prefix; other spellings
        // are left alone.
        return source.replaceAll("(?m)^(" + qualifier + " \\w+ " + name + ";)$",
                "layout(location = " + index + ") $1");
    }

    // Packs the listed varyings into located carrier vectors and generates a transfer function between them
    private static String locations(String source, String qualifier, List<String> specs, int offset) throws IOException {
        StringBuilder declarations = new StringBuilder(), assignments = new StringBuilder("\nvoid ehTransfer" + offset + "() {\n");
        for (int index = 0; index < specs.size(); index++) {
            String[] parts = specs.get(index).split(" ");
            boolean flat = parts[0].equals("flat");
            int type = flat ? 1 : 0;
            String carrier = "ehVarying" + (offset + index);
            declarations.append("layout(location = ").append(offset + index).append(") ")
                    .append(flat ? "flat " : "").append(qualifier).append(' ')
                    .append(parts[type]).append(' ').append(carrier).append(";\n");
            for (int j = type + 1; j < parts.length; j++) {
                String[] split = parts[j].split(":", -1);
                String name = split[0];
                // The qualifier is stripped from the pack's declaration, turning it into a plain
                // global that ehMain keeps using. A missing declaration is an error.
                Matcher declaration = Pattern.compile("(?m)^(?:flat )?" + qualifier + " (\\w+ " + name + ";)\\r?\\n")
                        .matcher(source);
                if (!declaration.find()) throw new IOException("Missing 26.3 shader varying: " + name);
                source = declaration.replaceAll("$1\n");
                // For spec vec2 sx:x sy:y at offset 4 the carrier is ehVarying8, so the vertex
                // side writes ehVarying8.x = sx; and the fragment side reads sx = ehVarying8.x;.
                String expression = carrier + (split[1].isEmpty() ? "" : "." + split[1]);
                assignments.append("    ").append(qualifier.equals("out") ? expression : name)
                        .append(" = ").append(qualifier.equals("out") ? name : expression).append(";\n");
            }
        }
        // Carrier declarations go before the source and the transfer function after it, so the
        // function can see both the carriers and the globals.
        return declarations + source + assignments.append("}\n");
    }

    private static String entryPoint(String source, boolean vertex, String prologue) {
        return source.replace("void main()", "void ehMain()") + "\n"
                + "void main() { " + (vertex ? "ehMain(); " + prologue : prologue + " ehMain();") + " }\n";
    }

    // Extracts the #else part of the top-level #ifndef IS_GUI block
    private static String guiBranch(String source) throws IOException {
        source = source.replace("\r\n", "\n");
        int start = source.indexOf("#ifndef IS_GUI\n");
        if (start < 0) throw new IOException("Missing native/GUI shader split");
        int depth = 0, branchStart = -1, branchEnd = -1, offset = start;
        // Splitting after each newline keeps line lengths exact, so offset tracks positions in
        // source.
        for (String line : source.substring(start).split("(?<=\\n)")) {
            String trimmed = line.strip();
            // #if, #ifdef and #ifndef all raise depth, and only an #else at depth 1 marks the GUI
            // branch.
            if (trimmed.startsWith("#if")) depth++;
            else if (trimmed.equals("#else") && depth == 1) branchStart = offset + line.length();
            else if (trimmed.equals("#endif") && --depth == 0) { branchEnd = offset; break; }
            offset += line.length();
        }
        if (branchStart < 0 || branchEnd < branchStart) throw new IOException("Unbalanced native/GUI shader split");
        return source.substring(branchStart, branchEnd);
    }

    private static String imports(String source) {
        // Backslash line continuations are joined into one line, with the CRLF form replaced
        // first.
        return source.replace("#moj_import ", "#include ")
                .replace("gl_VertexID", "gl_VertexIndex")
                .replace("\\\r\n", " ").replace("\\\n", " ");
    }

    private static String nativeSource(String name) throws IOException {
        try (InputStream stream = ModernShaders.class.getResourceAsStream("/compat/26.3/" + name)) {
            if (stream == null) throw new IOException("Missing 26.3 shader: " + name);
            // Line endings are normalised to \n because later searches look for \n-terminated
            // markers.
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8).replace("\r\n", "\n");
        }
    }
}
