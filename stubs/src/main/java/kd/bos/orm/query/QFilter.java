/*
 * Stand-in for the platform's QFilter: a condition "property op value", joined with others by
 * and/or (evaluated left to right), tested against records of the stand-in store.
 * Operators (any case): = != <> > >= < <= in, not in, like, not like, is null, is not null.
 * A path through an entry holds when any row does; a reference compares by its id; numbers
 * compare by value across Long/Integer/BigDecimal/number text; a missing value compares as 0,
 * "" or false against a number, a text or a boolean; a null in an "in" list matches nothing.
 * A property that is a number literal ("1") stands for that number.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

public class QFilter {

    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private final String property;

    private final String cp;

    private final Object value;

    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the record meets this filter and its joined ones (stand-in plumbing for the store). */
    public boolean test(DynamicObject obj) {
        boolean result = testSelf(obj);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(obj);
            result = "AND".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** Whether every filter of the array holds; null entries are skipped. */
    public static boolean testAll(QFilter[] filters, DynamicObject obj) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject obj) {
        List<Object> fieldValues = NUMBER.matcher(property).matches()
                ? Collections.singletonList(new BigDecimal(property)) : values(obj, property);
        for (Object fieldValue : fieldValues) {
            if (matches(fieldValue)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=":
                return equalsValue(v, value);
            case "!=":
            case "<>":
                return !equalsValue(v, value);
            case ">":
                return compare(v, value) > 0;
            case ">=":
                return compare(v, value) >= 0;
            case "<":
                return compare(v, value) < 0;
            case "<=":
                return compare(v, value) <= 0;
            case "in":
                return inList(v);
            case "not in":
                // A null in the list is skipped, so "not in (1, null)" still keeps a row whose
                // value is 2. A null field value that matches no element's empty form (0, "" or
                // false) also passes. In SQL, NOT IN with a NULL on either side matches no row.
                return !inList(v);
            case "like":
                return v != null && like(v);
            case "not like":
                return v != null && !like(v);
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            default:
                throw new IllegalArgumentException("QFilter operator not supported: " + cp);
        }
    }

    private boolean inList(Object v) {
        for (Object element : toList(value)) {
            if (element != null && equalsValue(v, element)) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object v) {
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(String.valueOf(v)).matches();
    }

    /** The values at a dotted path: one per entry row passed, a reference's id at its end. */
    public static List<Object> values(DynamicObject obj, String path) {
        List<Object> out = new ArrayList<>(1);
        collect(obj, path.split("\\."), 0, out);
        return out;
    }

    private static void collect(Object cur, String[] segs, int i, List<Object> out) {
        if (cur instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) cur;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                collect(row, segs, i, out);
            }
            return;
        }
        if (i == segs.length) {
            out.add(leaf(cur));
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) cur;
        String rest = String.join(".", java.util.Arrays.copyOfRange(segs, i, segs.length));
        if (obj.getDataStorage().containsKey(rest)) {
            out.add(leaf(obj.get(rest)));
            return;
        }
        Object v = obj.get(segs[i]);
        if (v != null && !(v instanceof DynamicObject) && !(v instanceof DynamicObjectCollection) && i + 1 < segs.length) {
            if ("id".equals(segs[i + 1]) && i + 2 == segs.length) {
                out.add(v);
                return;
            }
            v = obj.getDynamicObject(segs[i]);
        }
        collect(v, segs, i + 1, out);
    }

    /** A reference gives its id, a multi-language text its current text. */
    public static Object leaf(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v;
    }

    private static List<Object> toList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    public static boolean equalsValue(Object a, Object b) {
        a = leaf(a);
        b = leaf(b);
        if (a == null && b == null) {
            return true;
        }
        // A missing side is replaced by the other side's empty value: 0, false or "". So "qty = 0"
        // matches a record whose qty is null, and "name != 'a'" matches a null name. In SQL, any
        // comparison with NULL is unknown and matches no row.
        a = a == null ? emptyLike(b) : a;
        b = b == null ? emptyLike(a) : b;
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicObject.toBoolean(a) == DynamicObject.toBoolean(b);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal na = toNumber(a);
            BigDecimal nb = toNumber(b);
            if (na != null && nb != null) {
                return na.compareTo(nb) == 0;
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    /** Orders two values (numbers by value, dates by time, else as text); a missing value as empty. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = leaf(a);
        b = leaf(b);
        if (a == null && b == null) {
            return 0;
        }
        // As in equalsValue, null takes the other side's empty value, so "qty < 5" matches a null
        // qty, where SQL would match nothing.
        a = a == null ? emptyLike(b) : a;
        b = b == null ? emptyLike(a) : b;
        if (a instanceof Number || b instanceof Number) {
            BigDecimal na = toNumber(a);
            BigDecimal nb = toNumber(b);
            if (na != null && nb != null) {
                return na.compareTo(nb);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Object emptyLike(Object other) {
        if (other instanceof Number) {
            return BigDecimal.ZERO;
        }
        if (other instanceof Boolean) {
            return Boolean.FALSE;
        }
        if (other instanceof String) {
            return "";
        }
        return null;
    }

    private static BigDecimal toNumber(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && NUMBER.matcher(((String) v).trim()).matches()) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append(property).append(' ').append(cp);
        if (!cp.endsWith("null")) {
            Object shown = value instanceof Collection || (value != null && value.getClass().isArray())
                    ? toList(value) : value;
            text.append(' ').append(value instanceof String ? "'" + value + "'" : String.valueOf(shown));
        }
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
