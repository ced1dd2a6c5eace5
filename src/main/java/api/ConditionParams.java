/*
 * Collects named string parameters and evaluates a condition expression against them as variables.
 * Any failure while parsing or evaluating gives false.
 */
package api;

import eval.EvaluationContext;
import eval.EvaluationContextFactory;
import eval.Expression;
import eval.ExpressionParser;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ConditionParams {
    /**
     * TreeMap keeps the names sorted, so toString lists them alphabetically. Putting a name that
     * already exists replaces its value.
     */
    private final SortedMap values = new TreeMap();

    public void put(String paramName, String value) {
        values.put(paramName, value);
    }

    /**
     * Any exception gives false. That covers a parse error, an evaluation error, a non-Boolean
     * result (ClassCastException) and a null result (NullPointerException on unboxing).
     */
    public boolean evaluate(String condition) {
        try {
            Expression expression = ExpressionParser.parse(condition);
            EvaluationContext context = EvaluationContextFactory.create();
            context.setVariables(values);
            return (Boolean) expression.evaluate(context);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes one "name<TAB>value" line per parameter in sorted order, with no trailing newline. It
     * returns an empty string when no parameters have been set.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Object o : values.entrySet()) {
            Map.Entry mapEntry = (Map.Entry) o;
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(mapEntry.getKey());
            builder.append("\t");
            builder.append(mapEntry.getValue());
        }
        return builder.toString();
    }
}
