/*
 * Stand-in for the social network's "execute" method, used for running and testing the client: a
 * small interpreter for the script forms the client builds (var, return, array and object
 * literals, API.x({…}) calls, @.field projection, [i], .field, parentheses), delegating to Api.
 */
package standin;

import java.util.*;

/**
 * Parses and evaluates the script in a single pass, reading characters straight from the code
 * string with no separate tokenizer, and returns the value of the first return statement, or null
 * when the code ends without one. It covers only var and return statements, literals, API calls
 * and field, index and @. lookups. It has no operators, conditions or loops, which the social
 * network's real execute method also accepts.
 */
final class Execute {
    private final Api api;
    private final String s;
    private final int me;
    private int p;
    private final Map<String, Object> vars = new HashMap<>();

    Execute(Api api, String code, int me) {
        this.api = api;
        this.s = code;
        this.me = me;
    }

    Object run() {
        while (true) {
            ws();
            if (p >= s.length()) return null;
            if (word("var")) {
                String name = ident();
                expect('=');
                vars.put(name, expr());
            } else if (word("return")) {
                return expr();
            } else {
                expr();
            }
            ws();
            if (p < s.length() && s.charAt(p) == ';') p++;
        }
    }

    private void ws() {
        while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
    }

    private boolean at(char c) {
        ws();
        return p < s.length() && s.charAt(p) == c;
    }

    private void expect(char c) {
        if (!at(c)) throw new Api.Error(12, "Unable to compile code: '" + c + "' expected at " + p);
        p++;
    }

    private boolean word(String w) {
        ws();
        int e = p + w.length();
        if (s.startsWith(w, p) && (e >= s.length() || !Character.isJavaIdentifierPart(s.charAt(e)))) {
            p = e;
            return true;
        }
        return false;
    }

    private String ident() {
        ws();
        int b = p;
        while (p < s.length() && Character.isJavaIdentifierPart(s.charAt(p))) p++;
        if (b == p) throw new Api.Error(12, "Unable to compile code: name expected at " + p);
        return s.substring(b, p);
    }

    private Object expr() {
        Object v = primary();
        while (true) {
            ws();
            if (s.startsWith("@.", p)) {
                p += 2;
                String f = ident();
                List<Object> out = new ArrayList<>();
                if (v instanceof List) {
                    for (Object o : (List<?>) v) if (o instanceof Map && ((Map<?, ?>) o).get(f) != null) out.add(((Map<?, ?>) o).get(f));
                }
                v = v instanceof Map ? ((Map<?, ?>) v).get(f) : out;
            } else if (at('.')) {
                p++;
                String f = ident();
                v = v instanceof Map ? ((Map<?, ?>) v).get(f) : null;
            } else if (at('[')) {
                p++;
                int i = Data.num(expr());
                expect(']');
                v = v instanceof List && i >= 0 && i < ((List<?>) v).size() ? ((List<?>) v).get(i) : null;
            } else {
                return v;
            }
        }
    }

    private Object primary() {
        ws();
        if (p >= s.length()) throw new Api.Error(12, "Unable to compile code: unexpected end");
        char c = s.charAt(p);
        if (c == '"' || c == '\'') return string(c);
        if (c == '-' || Character.isDigit(c)) {
            int b = p++;
            while (p < s.length() && Character.isDigit(s.charAt(p))) p++;
            return Integer.parseInt(s.substring(b, p));
        }
        if (c == '(') {
            p++;
            Object v = expr();
            expect(')');
            return v;
        }
        if (c == '[') {
            p++;
            List<Object> out = new ArrayList<>();
            while (!at(']')) {
                out.add(expr());
                if (at(',')) p++;
            }
            p++;
            return out;
        }
        if (c == '{') {
            p++;
            Map<String, Object> out = new LinkedHashMap<>();
            while (!at('}')) {
                ws();
                String k = s.charAt(p) == '"' || s.charAt(p) == '\'' ? string(s.charAt(p)) : ident();
                expect(':');
                out.put(k, expr());
                if (at(',')) p++;
            }
            p++;
            return out;
        }
        String name = ident();
        if (name.equals("API")) {
            StringBuilder m = new StringBuilder();
            while (at('.')) {
                p++;
                m.append(m.length() > 0 ? "." : "").append(ident());
            }
            expect('(');
            Object arg = at(')') ? Map.of() : expr();
            expect(')');
            Map<String, String> args = new HashMap<>();
            if (arg instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) arg).entrySet()) args.put(e.getKey().toString(), text(e.getValue()));
            }
            return api.call(m.toString(), args, me);
        }
        if (name.equals("true") || name.equals("false")) return name.equals("true") ? 1 : 0;
        return vars.get(name);
    }

    private String string(char q) {
        StringBuilder sb = new StringBuilder();
        p++;
        while (p < s.length() && s.charAt(p) != q) {
            char c = s.charAt(p++);
            if (c == '\\' && p < s.length()) {
                c = s.charAt(p++);
                if (c == 'n') c = '\n';
                else if (c == 't') c = '\t';
                else if (c == 'u' && p + 4 <= s.length()) {
                    c = (char) Integer.parseInt(s.substring(p, p + 4), 16);
                    p += 4;
                }
            }
            sb.append(c);
        }
        p++;
        return sb.toString();
    }

    /** An argument as the API gets it: lists are joined with commas. */
    private static String text(Object v) {
        if (v instanceof List) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (List<?>) v) sb.append(sb.length() > 0 ? "," : "").append(text(o));
            return sb.toString();
        }
        return v == null ? "" : v instanceof Map ? Data.json(v) : v.toString();
    }
}
