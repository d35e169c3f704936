/*
 * Parses one condition line shaped as key{name=value;...} [true|false] [action] [variable] into a
 * lowercase key, an argument map and the trailing fields. Each typed getter takes several alias
 * names and reads the first alias present, so callers accept short and long spellings of one
 * argument.
 */
package sk.dalsalio.hud.condition;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HudLineConfig {
    /**
     * The args group is \S*, so arguments cannot contain whitespace; find() lets extra text
     * surround a match. Example: "gamemode{gm=creative,survival} true hide" gives key gamemode,
     * arg gm, match true, action hide and a null variable.
     */
    private static final Pattern CONFIG_PATTERN = Pattern.compile(
            "(?<key>\\w+) *\\{(?<args>\\S*)} *(?<match>true|false)? *(?<action>\\S+)? *(?<variable>\\S+)?"
    );

    private final String key;

    private final Map<String, String> args;

    private final boolean match;

    private final String action;
    private final String variable;

    private HudLineConfig(String key, Map<String, String> args, boolean match, String action, String variable) {
        this.key = key.toLowerCase(Locale.ROOT);
        this.args = args;
        this.match = match;

        this.action = action;
        this.variable = variable;
    }

    public static HudLineConfig of(String text) {
        Matcher matcher = CONFIG_PATTERN.matcher(text);
        if (matcher.find()) {
            String key = matcher.group("key");
            Map<String, String> args = new HashMap<>();
            String rawArgs = matcher.group("args");
            if (rawArgs != null && !rawArgs.isEmpty()) {
                // Entries without '=' are dropped; the split limit of 2 keeps later '=' in the
                // value, so "v=a=b" stores "a=b"; a repeated name keeps its last value.
                for (String arg : rawArgs.split(" *; *")) {
                    String[] pair = arg.split("=", 2);
                    if (pair.length == 2)
                        args.put(pair[0], pair[1]);
                }
            }

            // An absent match flag means false, so "gamemode{gm=creative} hide" fires when the
            // player is not in creative.
            boolean match = matcher.group("match") != null && matcher.group("match").equalsIgnoreCase("true");
            String action = matcher.group("action");
            String variable = matcher.group("variable");

            return new HudLineConfig(key, args, match, action, variable);
        }

        // A line without the key{...} shape throws, which ConditionHolder logs and skips.
        throw new IllegalArgumentException("Invalid line config");
    }

    public String getKey() {
        return this.key;
    }

    public boolean isArg(String... keys) {
        for (String key : keys) {
            if(args.containsKey(key))
                return true;
        }

        return false;
    }

    public String getString(String... keys) {
        for (String key : keys) {
            if(args.containsKey(key))
                return args.get(key);
        }

        return null;
    }

    /**
     * A comma is read as the decimal point, so "2,5" gives 2.5; unlike getString, an unparseable
     * alias is skipped and the next alias tried.
     */
    public Double getDouble(String... keys) {
        for (String key : keys) {
            if(!args.containsKey(key)) continue;

            try {
                return Double.parseDouble(args.get(key).replace(",", "."));
            } catch (NumberFormatException ignored) {
            }
        }

        return null;
    }

    public String[] getStringList(String... keys) {
        for (String key : keys) {
            if (args.containsKey(key))
                return args.get(key).split(" *, *");
        }

        return null;
    }

    public ConditionOperation getOperation() {
        // Any of o, oper or operation names the operator; absent means EQUAL.
        return ConditionOperation.of(getString("o", "oper", "operation"));
    }

    public boolean getMatch() {
        return this.match;
    }

    public String getAction() {
        return this.action;
    }

    public String getVariable() {
        return this.variable;
    }
}
