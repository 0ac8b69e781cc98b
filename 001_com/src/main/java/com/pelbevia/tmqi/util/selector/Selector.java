package com.pelbevia.tmqi.util.selector;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A compiled JMS 1.1 message selector: compile() checks the syntax (identifiers, string, numeric and
 * boolean literals, arithmetic, comparison, [NOT] BETWEEN, [NOT] IN, [NOT] LIKE ... ESCAPE,
 * IS [NOT] NULL, AND/OR/NOT, parentheses) and the static typing rules of the specification, and
 * keeps the expression tree it parsed. An empty selector selects every message (no tree).
 */
public class Selector
{
    /** Node kinds of the expression tree. */
    static final int OR = 1, AND = 2, NOT = 3;
    static final int EQ = 10, NE = 11, LT = 12, LE = 13, GT = 14, GE = 15;
    static final int BETWEEN = 20, NOT_BETWEEN = 21, IN = 22, NOT_IN = 23, LIKE = 24, NOT_LIKE = 25,
            IS_NULL = 26, IS_NOT_NULL = 27;
    static final int ADD = 30, SUB = 31, MUL = 32, DIV = 33, NEG = 34;
    static final int IDENTIFIER = 40, STRING = 41, LONG = 42, DOUBLE = 43, BOOLEAN = 44;

    /** Static value types used by the syntax checks. */
    private static final int T_UNKNOWN = 0, T_NUMERIC = 1, T_STRING = 2, T_BOOLEAN = 3;

    private static final String[] RESERVED = {
        "NOT", "AND", "OR", "BETWEEN", "LIKE", "IN", "IS", "ESCAPE", "NULL", "TRUE", "FALSE"
    };

    /** Header fields a selector must not name (JMS 1.1 section 3.8.1.1). */
    private static final String[] FORBIDDEN_HEADERS = {
        "JMSDestination", "JMSReplyTo", "JMSExpiration", "JMSRedelivered"
    };

    /**
     * A node of the expression tree: its kind, the literal value or identifier name of a leaf, and
     * its operands. IN holds the identifier then the string literals; LIKE the identifier, the
     * pattern and, if given, the escape literal; BETWEEN the three expressions.
     */
    static final class Node
    {
        final int op;
        final Object value;
        final Node[] args;

        Node(int op, Object value, Node[] args)
        {
            this.op = op;
            this.value = value;
            this.args = args;
        }
    }

    private final Node root;

    private Selector(Node root)
    {
        this.root = root;
    }

    /** Parses and checks a selector; null or blank gives a selector without condition. */
    public static Selector compile(String selector) throws SelectorFormatException
    {
        if (selector == null || selector.trim().length() == 0) {
            return new Selector(null);
        }
        Parser p = new Parser(selector);
        Node root = p.parseExpression();
        if (p.tok.kind != Token.END) {
            throw p.error("unexpected " + p.tok);
        }
        int t = typeOf(root);
        if (t == T_NUMERIC || t == T_STRING) {
            throw new SelectorFormatException("Selector is not a conditional expression: " + selector);
        }
        return new Selector(root);
    }

    /**
     * Evaluates the selector for one message. values holds the message's properties and header
     * fields by name (JMSDeliveryMode as "PERSISTENT" or "NON_PERSISTENT", JMSPriority, JMSMessageID,
     * JMSTimestamp, JMSCorrelationID, JMSType); a missing name is NULL. As in JMS 1.1 the logic has
     * three values and only a true result selects the message; unlike types compare as false.
     */
    public boolean match(Map values)
    {
        return root == null || Boolean.TRUE.equals(eval(root, values));
    }

    private static Object eval(Node n, Map values)
    {
        switch (n.op) {
            case IDENTIFIER:
                return values.get(n.value);
            case STRING:
            case LONG:
            case DOUBLE:
            case BOOLEAN:
                return n.value;
            case AND:
            case OR: {
                Object a = eval(n.args[0], values);
                Object b = eval(n.args[1], values);
                Boolean decisive = Boolean.valueOf(n.op == OR);
                if (decisive.equals(a) || decisive.equals(b)) {
                    return decisive;
                }
                return a instanceof Boolean && b instanceof Boolean ? Boolean.valueOf(n.op == AND) : null;
            }
            case NOT: {
                Object a = eval(n.args[0], values);
                return a instanceof Boolean ? Boolean.valueOf(!((Boolean) a).booleanValue()) : null;
            }
            case IS_NULL:
            case IS_NOT_NULL:
                return Boolean.valueOf((eval(n.args[0], values) == null) == (n.op == IS_NULL));
            case NEG: {
                Object a = eval(n.args[0], values);
                if (!(a instanceof Number)) {
                    return null;
                }
                return integral(a) ? (Object) new Long(-((Number) a).longValue())
                        : new Double(-((Number) a).doubleValue());
            }
            default:
                break;
        }
        Object a = eval(n.args[0], values);
        if (a == null) {
            return null;
        }
        if (n.op == IN || n.op == NOT_IN || n.op == LIKE || n.op == NOT_LIKE) {
            if (!(a instanceof String)) {
                return Boolean.FALSE;
            }
            boolean found = false;
            if (n.op == LIKE || n.op == NOT_LIKE) {
                found = like((String) a, (String) n.args[1].value,
                        n.args.length > 2 ? ((String) n.args[2].value).charAt(0) : (char) -1);
            } else {
                for (int i = 1; i < n.args.length && !found; i++) {
                    found = a.equals(n.args[i].value);
                }
            }
            return Boolean.valueOf(found == (n.op == IN || n.op == LIKE));
        }
        boolean between = n.op == BETWEEN || n.op == NOT_BETWEEN;
        Object b = eval(n.args[1], values);
        Object c = between ? eval(n.args[2], values) : null;
        if (b == null || (between && c == null)) {
            return null;
        }
        boolean numbers = a instanceof Number && b instanceof Number && (!between || c instanceof Number);
        switch (n.op) {
            case EQ:
            case NE:
                if (!numbers && a.getClass() != b.getClass()) {
                    return Boolean.FALSE;
                }
                return Boolean.valueOf((numbers ? compare(a, b) == 0 : a.equals(b)) == (n.op == EQ));
            case ADD:
            case SUB:
            case MUL:
            case DIV:
                return numbers ? arithmetic(n.op, (Number) a, (Number) b) : null;
            default:
                break;
        }
        if (!numbers) {
            return Boolean.FALSE;
        }
        int cmp = compare(a, b);
        switch (n.op) {
            case LT:
                return Boolean.valueOf(cmp < 0);
            case LE:
                return Boolean.valueOf(cmp <= 0);
            case GT:
                return Boolean.valueOf(cmp > 0);
            case GE:
                return Boolean.valueOf(cmp >= 0);
            default:
                boolean inRange = cmp >= 0 && compare(a, c) <= 0;
                return Boolean.valueOf(inRange == (n.op == BETWEEN));
        }
    }

    private static boolean integral(Object o)
    {
        return o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte;
    }

    private static int compare(Object a, Object b)
    {
        if (integral(a) && integral(b)) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            return x < y ? -1 : (x == y ? 0 : 1);
        }
        return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    }

    private static Object arithmetic(int op, Number a, Number b)
    {
        if (integral(a) && integral(b)) {
            long x = a.longValue();
            long y = b.longValue();
            if (op == DIV && y == 0) {
                return null;
            }
            return new Long(op == ADD ? x + y : op == SUB ? x - y : op == MUL ? x * y : x / y);
        }
        double x = a.doubleValue();
        double y = b.doubleValue();
        return new Double(op == ADD ? x + y : op == SUB ? x - y : op == MUL ? x * y : x / y);
    }

    /** LIKE: '_' stands for one character, '%' for any number, escape makes the next one literal. */
    private static boolean like(String value, String pattern, char escape)
    {
        StringBuffer regex = new StringBuffer();
        for (int i = 0; i < pattern.length(); i++) {
            char ch = pattern.charAt(i);
            if (ch == escape && i + 1 < pattern.length()) {
                regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else if (ch == '%') {
                regex.append(".*");
            } else if (ch == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value).matches();
    }

    private static int typeOf(Node n)
    {
        switch (n.op) {
            case IDENTIFIER:
                return T_UNKNOWN;
            case STRING:
                return T_STRING;
            case LONG:
            case DOUBLE:
            case ADD:
            case SUB:
            case MUL:
            case DIV:
            case NEG:
                return T_NUMERIC;
            default:
                return T_BOOLEAN;
        }
    }

    private static final class Token
    {
        static final int END = 0, IDENT = 1, STRING = 2, LONG = 3, DOUBLE = 4, OP = 5;

        final int kind;
        final String text;
        final Object value;
        final int pos;

        Token(int kind, String text, Object value, int pos)
        {
            this.kind = kind;
            this.text = text;
            this.value = value;
            this.pos = pos;
        }

        boolean is(String s)
        {
            return (kind == OP && text.equals(s)) || (kind == IDENT && text.equalsIgnoreCase(s));
        }

        public String toString()
        {
            return kind == END ? "end of selector" : "'" + text + "' at position " + pos;
        }
    }

    /** Recursive-descent parser over a simple tokenizer. */
    private static final class Parser
    {
        private final String s;
        private int pos = 0;
        Token tok;

        Parser(String s) throws SelectorFormatException
        {
            this.s = s;
            next();
        }

        SelectorFormatException error(String what)
        {
            return new SelectorFormatException("Invalid selector \"" + s + "\": " + what);
        }

        private void next() throws SelectorFormatException
        {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
            int start = pos;
            if (pos >= s.length()) {
                tok = new Token(Token.END, "", null, start);
                return;
            }
            char c = s.charAt(pos);
            if (Character.isJavaIdentifierStart(c)) {
                while (pos < s.length() && Character.isJavaIdentifierPart(s.charAt(pos))) {
                    pos++;
                }
                tok = new Token(Token.IDENT, s.substring(start, pos), null, start);
            } else if (c == '\'') {
                StringBuffer sb = new StringBuffer();
                pos++;
                while (true) {
                    if (pos >= s.length()) {
                        throw error("unterminated string literal at position " + start);
                    }
                    char d = s.charAt(pos++);
                    if (d == '\'') {
                        if (pos < s.length() && s.charAt(pos) == '\'') {
                            sb.append('\'');
                            pos++;
                        } else {
                            break;
                        }
                    } else {
                        sb.append(d);
                    }
                }
                tok = new Token(Token.STRING, s.substring(start, pos), sb.toString(), start);
            } else if (Character.isDigit(c) || (c == '.' && pos + 1 < s.length() && Character.isDigit(s.charAt(pos + 1)))) {
                tok = number(start);
            } else {
                String op = null;
                String[] ops = {"<>", "<=", ">=", "=", "<", ">", "+", "-", "*", "/", "(", ")", ","};
                for (int i = 0; i < ops.length; i++) {
                    if (s.startsWith(ops[i], pos)) {
                        op = ops[i];
                        break;
                    }
                }
                if (op == null) {
                    throw error("unexpected character '" + c + "' at position " + start);
                }
                pos += op.length();
                tok = new Token(Token.OP, op, null, start);
            }
        }

        /** A Java integer (decimal, hex, octal, optional L) or floating-point literal. */
        private Token number(int start) throws SelectorFormatException
        {
            boolean hex = s.startsWith("0x", pos) || s.startsWith("0X", pos);
            boolean floating = false;
            if (hex) {
                pos += 2;
                while (pos < s.length() && Character.digit(s.charAt(pos), 16) >= 0) {
                    pos++;
                }
            } else {
                while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                    pos++;
                }
                if (pos < s.length() && s.charAt(pos) == '.') {
                    floating = true;
                    pos++;
                    while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                        pos++;
                    }
                }
                if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                    floating = true;
                    pos++;
                    if (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
                        pos++;
                    }
                    int digits = pos;
                    while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                        pos++;
                    }
                    if (pos == digits) {
                        throw error("malformed exponent at position " + start);
                    }
                }
            }
            int end = pos;
            char suffix = pos < s.length() ? s.charAt(pos) : ' ';
            if (!hex && "fFdD".indexOf(suffix) >= 0) {
                floating = true;
                pos++;
            } else if (!floating && (suffix == 'l' || suffix == 'L')) {
                pos++;
            }
            if (pos < s.length() && Character.isJavaIdentifierPart(s.charAt(pos))) {
                throw error("malformed number at position " + start);
            }
            String text = s.substring(start, pos);
            String digits = s.substring(start, end);
            try {
                if (floating) {
                    return new Token(Token.DOUBLE, text, Double.valueOf(digits), start);
                }
                long v;
                if (hex) {
                    v = Long.parseLong(digits.substring(2), 16);
                } else if (digits.length() > 1 && digits.charAt(0) == '0') {
                    v = Long.parseLong(digits.substring(1), 8);
                } else {
                    v = Long.parseLong(digits);
                }
                return new Token(Token.LONG, text, new Long(v), start);
            } catch (NumberFormatException e) {
                throw error("malformed number '" + text + "' at position " + start);
            }
        }

        private boolean accept(String t) throws SelectorFormatException
        {
            if (tok.is(t)) {
                next();
                return true;
            }
            return false;
        }

        private void expect(String t) throws SelectorFormatException
        {
            if (!accept(t)) {
                throw error("expected '" + t + "' but found " + tok);
            }
        }

        Node parseExpression() throws SelectorFormatException
        {
            Node left = parseAnd();
            while (accept("OR")) {
                left = logical(OR, left, parseAnd());
            }
            return left;
        }

        private Node parseAnd() throws SelectorFormatException
        {
            Node left = parseNot();
            while (accept("AND")) {
                left = logical(AND, left, parseNot());
            }
            return left;
        }

        private Node parseNot() throws SelectorFormatException
        {
            if (accept("NOT")) {
                Node n = parseNot();
                checkBoolean(n, "NOT");
                return new Node(NOT, null, new Node[] {n});
            }
            return parseComparison();
        }

        private Node logical(int op, Node left, Node right) throws SelectorFormatException
        {
            String name = op == OR ? "OR" : "AND";
            checkBoolean(left, name);
            checkBoolean(right, name);
            return new Node(op, null, new Node[] {left, right});
        }

        private void checkBoolean(Node n, String op) throws SelectorFormatException
        {
            int t = typeOf(n);
            if (t == T_NUMERIC || t == T_STRING) {
                throw error("operand of " + op + " is not a condition");
            }
        }

        private void checkNumeric(Node n, String op) throws SelectorFormatException
        {
            int t = typeOf(n);
            if (t == T_STRING || t == T_BOOLEAN) {
                throw error("operand of " + op + " is not numeric");
            }
        }

        private Node parseComparison() throws SelectorFormatException
        {
            Node left = parseAdditive();
            String[] cmp = {"=", "<>", "<", "<=", ">", ">="};
            int[] ops = {EQ, NE, LT, LE, GT, GE};
            for (int i = 0; i < cmp.length; i++) {
                if (accept(cmp[i])) {
                    Node right = parseAdditive();
                    if (i > 1) {
                        checkNumeric(left, cmp[i]);
                        checkNumeric(right, cmp[i]);
                    }
                    return new Node(ops[i], null, new Node[] {left, right});
                }
            }
            if (accept("IS")) {
                boolean not = accept("NOT");
                expect("NULL");
                checkIdentifier(left, "IS NULL");
                return new Node(not ? IS_NOT_NULL : IS_NULL, null, new Node[] {left});
            }
            boolean not = accept("NOT");
            if (accept("BETWEEN")) {
                Node low = parseAdditive();
                expect("AND");
                Node high = parseAdditive();
                checkNumeric(left, "BETWEEN");
                checkNumeric(low, "BETWEEN");
                checkNumeric(high, "BETWEEN");
                return new Node(not ? NOT_BETWEEN : BETWEEN, null, new Node[] {left, low, high});
            }
            if (accept("IN")) {
                checkIdentifier(left, "IN");
                ArrayList args = new ArrayList();
                args.add(left);
                expect("(");
                do {
                    args.add(stringLiteral("IN"));
                } while (accept(","));
                expect(")");
                return new Node(not ? NOT_IN : IN, null, (Node[]) args.toArray(new Node[args.size()]));
            }
            if (accept("LIKE")) {
                checkIdentifier(left, "LIKE");
                Node pattern = stringLiteral("LIKE");
                if (accept("ESCAPE")) {
                    Node escape = stringLiteral("ESCAPE");
                    if (((String) escape.value).length() != 1) {
                        throw error("ESCAPE must be a single character");
                    }
                    return new Node(not ? NOT_LIKE : LIKE, null, new Node[] {left, pattern, escape});
                }
                return new Node(not ? NOT_LIKE : LIKE, null, new Node[] {left, pattern});
            }
            if (not) {
                throw error("expected BETWEEN, IN or LIKE after NOT but found " + tok);
            }
            return left;
        }

        private void checkIdentifier(Node n, String op) throws SelectorFormatException
        {
            if (n.op != IDENTIFIER) {
                throw error(op + " needs an identifier on its left");
            }
        }

        private Node stringLiteral(String op) throws SelectorFormatException
        {
            if (tok.kind != Token.STRING) {
                throw error(op + " expects a string literal but found " + tok);
            }
            Node n = new Node(STRING, tok.value, null);
            next();
            return n;
        }

        private Node parseAdditive() throws SelectorFormatException
        {
            Node left = parseMultiplicative();
            while (tok.is("+") || tok.is("-")) {
                String op = tok.text;
                next();
                Node right = parseMultiplicative();
                checkNumeric(left, op);
                checkNumeric(right, op);
                left = new Node(op.equals("+") ? ADD : SUB, null, new Node[] {left, right});
            }
            return left;
        }

        private Node parseMultiplicative() throws SelectorFormatException
        {
            Node left = parseUnary();
            while (tok.is("*") || tok.is("/")) {
                String op = tok.text;
                next();
                Node right = parseUnary();
                checkNumeric(left, op);
                checkNumeric(right, op);
                left = new Node(op.equals("*") ? MUL : DIV, null, new Node[] {left, right});
            }
            return left;
        }

        private Node parseUnary() throws SelectorFormatException
        {
            if (accept("+")) {
                Node n = parseUnary();
                checkNumeric(n, "+");
                return n;
            }
            if (accept("-")) {
                Node n = parseUnary();
                checkNumeric(n, "-");
                return new Node(NEG, null, new Node[] {n});
            }
            return parsePrimary();
        }

        private Node parsePrimary() throws SelectorFormatException
        {
            Token t = tok;
            switch (t.kind) {
                case Token.STRING:
                    next();
                    return new Node(STRING, t.value, null);
                case Token.LONG:
                    next();
                    return new Node(LONG, t.value, null);
                case Token.DOUBLE:
                    next();
                    return new Node(DOUBLE, t.value, null);
                case Token.IDENT:
                    if (t.is("TRUE") || t.is("FALSE")) {
                        next();
                        return new Node(BOOLEAN, Boolean.valueOf(t.is("TRUE")), null);
                    }
                    for (int i = 0; i < RESERVED.length; i++) {
                        if (t.is(RESERVED[i])) {
                            throw error("unexpected " + t);
                        }
                    }
                    for (int i = 0; i < FORBIDDEN_HEADERS.length; i++) {
                        if (t.text.equals(FORBIDDEN_HEADERS[i])) {
                            throw error("header field " + t.text + " cannot be used in a selector");
                        }
                    }
                    next();
                    return new Node(IDENTIFIER, t.text, null);
                case Token.OP:
                    if (t.is("(")) {
                        next();
                        Node n = parseExpression();
                        expect(")");
                        return n;
                    }
                    break;
                default:
                    break;
            }
            throw error("unexpected " + t);
        }
    }
}
