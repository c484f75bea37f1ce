// Stand-in for the in-house framework's filter language (fr.valnoren.boot).
package fr.valnoren.boot.data.filtering.dsl;

import java.util.List;

import lombok.Value;

/** Conditions combined by AND or OR. */
@Value
public class LogicalExpression implements BooleanExpression {

    LogicalOperator operator;
    List<BooleanExpression> operands;

    /** The operands combined: null for none, the operand itself for one. */
    public static BooleanExpression combine(LogicalOperator operator, List<? extends BooleanExpression> operands) {
        return switch (operands.size()) {
            case 0 -> null;
            case 1 -> operands.get(0);
            default -> new LogicalExpression(operator, List.copyOf(operands));
        };
    }
}
